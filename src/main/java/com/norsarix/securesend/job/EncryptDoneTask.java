package com.norsarix.securesend.job;

import com.norsarix.securesend.ui.MainFrame;

/**
 * The parallel phase of an encryption is over: the bar waits while the cipher finishes.
 */
final class EncryptDoneTask implements Runnable {
    EncryptDoneTask() {
    }

    @Override
    public final void run() {
        if (MainFrame.encryptProgress != null) {
            MainFrame.encryptProgress.setIndeterminate(true);
            MainFrame.encryptHintLabel.setText("Finishing Encryption...");
        }
    }
}
