package com.norsarix.securesend.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards a button press to openFourthMessage; the event is ignored.
 */
final class OpenFourthMessageListener implements ActionListener {
    private MainFrame window;

    OpenFourthMessageListener(MainFrame w) {
        window = w;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        window.openFourthMessage();
    }
}
