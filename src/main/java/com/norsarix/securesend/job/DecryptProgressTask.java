package com.norsarix.securesend.job;

import com.norsarix.securesend.ui.MainFrame;

/**
 * Shows the decryption's percent and time remaining in the Decrypt tab, when there is a window.
 */
final class DecryptProgressTask implements Runnable {
    private final Integer percent;
    private final String timeRemaining;

    DecryptProgressTask(Integer percent, String timeRemaining) {
        this.percent = percent;
        this.timeRemaining = timeRemaining;
    }

    @Override
    public final void run() {
        if (MainFrame.decryptProgress != null) {
            MainFrame.decryptProgress.setValue(percent.intValue());
            MainFrame.decryptHintLabel.setText(timeRemaining);
        }
    }
}
