package com.norsarix.securesend.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards a button press to decryptChooseKeyfileHandler; the event is ignored.
 */
final class DecryptChooseKeyfileListener implements ActionListener {
    private MainFrame window;

    DecryptChooseKeyfileListener(MainFrame w) {
        window = w;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        window.decryptChooseKeyfileHandler();
    }
}
