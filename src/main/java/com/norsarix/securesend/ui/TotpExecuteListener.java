package com.norsarix.securesend.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards a button press to totpExecuteHandler; the event is ignored.
 */
final class TotpExecuteListener implements ActionListener {
    private MainFrame window;

    TotpExecuteListener(MainFrame w) {
        window = w;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        window.totpExecuteHandler();
    }
}
