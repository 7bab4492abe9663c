package com.norsarix.securesend.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards a button press to transportReload; the event is ignored.
 */
final class TransportReloadListener implements ActionListener {
    private MainFrame window;

    TransportReloadListener(MainFrame w) {
        window = w;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        window.transportReload();
    }
}
