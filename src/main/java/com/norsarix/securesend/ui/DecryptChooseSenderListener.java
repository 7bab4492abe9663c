package com.norsarix.securesend.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards a button press to decryptChooseSenderHandler; the event is ignored.
 */
final class DecryptChooseSenderListener implements ActionListener {
    private MainFrame window;

    DecryptChooseSenderListener(MainFrame w) {
        window = w;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        window.decryptChooseSenderHandler();
    }
}
