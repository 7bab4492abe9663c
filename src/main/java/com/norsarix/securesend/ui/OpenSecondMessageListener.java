package com.norsarix.securesend.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards a button press to openSecondMessage; the event is ignored.
 */
final class OpenSecondMessageListener implements ActionListener {
    private MainFrame window;

    OpenSecondMessageListener(MainFrame w) {
        window = w;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        window.openSecondMessage();
    }
}
