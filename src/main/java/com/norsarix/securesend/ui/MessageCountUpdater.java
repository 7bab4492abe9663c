/*
 * Runnable that redraws the transporter tab from MainFrame.messages: it first calls
 * hideTransporterButtons, shows the count in the status label and the title of tab 2, then labels,
 * shows and enables one button per counted message.
 */
package com.norsarix.securesend.ui;

import com.norsarix.securesend.SecureSend;

import java.util.LinkedHashMap;

import javax.swing.JButton;

final class MessageCountUpdater implements Runnable {
    private MainFrame window;
    private boolean notify;

    MessageCountUpdater(MainFrame w, boolean n) {
        window = w;
        notify = n;
    }

    @Override
    public final void run() {
        window.hideTransporterButtons();
        Integer count = MainFrame.messages.size();
        // The count is capped at six, so with 9 stored messages the label and title read 6 and
        // only buttons 0 to 5 are set.
        if (count > 6) {
            count = 6;
        }
        window.transporterStatusLabel.setText(count + " new messages");
        MainFrame.tabbedPane.setTitleAt(2, "Transporter (" + count + ")");
        // With no messages the login button becomes an enabled check-for-messages button;
        // otherwise a notification starts only when notify is set, worded in the singular for one
        // message.
        if (count == 0) {
            window.loginButton.setText("Check For New Messages");
            window.loginButton.setEnabled(true);
        } else if (notify) {
            if (count == 1) {
                SecureSend.logAndStart("Fetched " + count + " New Message");
            } else {
                SecureSend.logAndStart("Fetched " + count + " New Messages");
            }
        }
        for (int i = 0; i < count; i++) {
            LinkedHashMap m = (LinkedHashMap) MainFrame.messages.get(i);
            ((JButton) MainFrame.transporterButtons.get(i)).setText("Message from " + (String) m.get("from"));
            ((JButton) MainFrame.transporterButtons.get(i)).setVisible(true);
            ((JButton) MainFrame.transporterButtons.get(i)).setEnabled(true);
        }
    }
}
