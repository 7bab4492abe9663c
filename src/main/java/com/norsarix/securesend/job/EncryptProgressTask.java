package com.norsarix.securesend.job;

import com.norsarix.securesend.ui.MainFrame;

/**
 * Shows the encryption's percent and time remaining in the Encrypt tab, when there is a window.
 */
final class EncryptProgressTask implements Runnable {
    private final Integer percent;
    private final String timeRemaining;

    EncryptProgressTask(Integer percent, String timeRemaining) {
        this.percent = percent;
        this.timeRemaining = timeRemaining;
    }

    @Override
    public final void run() {
        if (MainFrame.encryptProgress != null) {
            MainFrame.encryptProgress.setValue(percent.intValue());
            MainFrame.encryptHintLabel.setText(timeRemaining);
        }
    }
}
