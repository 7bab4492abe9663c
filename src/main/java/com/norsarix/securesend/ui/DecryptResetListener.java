package com.norsarix.securesend.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards a button press to decryptResetHandler; the event is ignored.
 */
final class DecryptResetListener implements ActionListener {
    private MainFrame window;

    DecryptResetListener(MainFrame w) {
        window = w;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        window.decryptResetHandler();
    }
}
