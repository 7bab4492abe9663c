package com.norsarix.securesend.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards a button press to openFifthMessage; the event is ignored.
 */
final class OpenFifthMessageListener implements ActionListener {
    private MainFrame window;

    OpenFifthMessageListener(MainFrame w) {
        window = w;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        window.openFifthMessage();
    }
}
