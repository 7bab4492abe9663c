package com.norsarix.securesend.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards a button press to logoutHandler; the event is ignored.
 */
final class LogoutListener implements ActionListener {
    private MainFrame window;

    LogoutListener(MainFrame w) {
        window = w;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        window.logoutHandler();
    }
}
