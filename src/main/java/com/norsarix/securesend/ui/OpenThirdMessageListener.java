package com.norsarix.securesend.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards a button press to openThirdMessage; the event is ignored.
 */
final class OpenThirdMessageListener implements ActionListener {
    private MainFrame window;

    OpenThirdMessageListener(MainFrame w) {
        window = w;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        window.openThirdMessage();
    }
}
