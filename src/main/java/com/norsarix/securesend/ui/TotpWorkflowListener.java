package com.norsarix.securesend.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards a button press to totpWorkflowHandler; the event is ignored.
 */
final class TotpWorkflowListener implements ActionListener {
    private MainFrame window;

    TotpWorkflowListener(MainFrame w) {
        window = w;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        window.totpWorkflowHandler();
    }
}
