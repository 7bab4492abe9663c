package com.norsarix.securesend.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards a button press to acceptMessage; the event is ignored.
 */
final class AcceptMessageListener implements ActionListener {
    private MainFrame window;

    AcceptMessageListener(MainFrame w) {
        window = w;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        window.acceptMessage();
    }
}
