package com.norsarix.securesend.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards a button press to encryptChooseReceiverHandler; the event is ignored.
 */
final class EncryptChooseReceiverListener implements ActionListener {
    private MainFrame window;

    EncryptChooseReceiverListener(MainFrame w) {
        window = w;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        window.encryptChooseReceiverHandler();
    }
}
