package com.norsarix.securesend.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards a button press to totpChooseKeyfileHandler; the event is ignored.
 */
final class TotpChooseKeyfileListener implements ActionListener {
    private MainFrame window;

    TotpChooseKeyfileListener(MainFrame w) {
        window = w;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        window.totpChooseKeyfileHandler();
    }
}
