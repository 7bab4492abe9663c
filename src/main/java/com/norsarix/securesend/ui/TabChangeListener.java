/*
 * Reacts to tab switches in MainFrame's tabbed pane. The transporter tab loads messages only when
 * a session exists. The encrypt and decrypt tabs each set the matching operation and make their
 * own button the default, then either restore the result-view button label and menu state or reset
 * the label and re-enable the mode menu.
 */
package com.norsarix.securesend.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class TabChangeListener implements ChangeListener {
    private MainFrame window;

    TabChangeListener(MainFrame w) {
        window = w;
    }

    @Override
    public final void stateChanged(ChangeEvent e) {
        // Tab indices: 0 encrypt, 1 decrypt, 2 transporter
        if (MainFrame.tabbedPane.getSelectedIndex() == 2) {
            // Without a session the transporter tab is shown as it is, with no load attempted.
            if (MainFrame.session != null) {
                window.loadMessages(false);
            }
        } else if (MainFrame.tabbedPane.getSelectedIndex() == 1) {
            MainFrame.setOperation(MainFrame.DECRYPT_ACTION);
            this.window.decryptPanel.getRootPane().setDefaultButton(MainFrame.decryptButton);
            if (MainFrame.decryptShowingResult) {
                MainFrame.setMainButtonLabel(true);
                this.window.updateMenuState();
            } else {
                MainFrame.setMainButtonLabel(false);
                MainFrame.modeMenu.setEnabled(true);
            }
        } else if (MainFrame.tabbedPane.getSelectedIndex() == 0) {
            MainFrame.setOperation(MainFrame.ENCRYPT_ACTION);
            this.window.encryptPanel.getRootPane().setDefaultButton(MainFrame.encryptButton);
            if (MainFrame.encryptShowingResult) {
                MainFrame.setMainButtonLabel(true);
                this.window.updateMenuState();
            } else {
                // In card mode with no result shown, the encrypt area gets a placeholder telling
                // the user to press Encrypt to enter card data.
                if (MainFrame.getMode() == MainFrame.CARD_MODE) {
                    MainFrame.encryptTextArea.setText("<<Press Encrypt To Enter Card Data>>");
                }
                MainFrame.setMainButtonLabel(false);
                MainFrame.modeMenu.setEnabled(true);
            }
        }
    }
}
