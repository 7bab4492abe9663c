package com.norsarix.securesend.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards a button press to decryptExecuteHandler; the event is ignored.
 */
final class DecryptExecuteListener implements ActionListener {
    private MainFrame window;

    DecryptExecuteListener(MainFrame w) {
        window = w;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        window.decryptExecuteHandler();
    }
}
