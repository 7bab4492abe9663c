package com.norsarix.securesend.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards a button press to encryptChooseKeyfileHandler; the event is ignored.
 */
final class EncryptChooseKeyfileListener implements ActionListener {
    private MainFrame window;

    EncryptChooseKeyfileListener(MainFrame w) {
        window = w;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        window.encryptChooseKeyfileHandler();
    }
}
