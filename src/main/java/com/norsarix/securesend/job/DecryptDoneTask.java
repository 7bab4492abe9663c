package com.norsarix.securesend.job;

import com.norsarix.securesend.ui.MainFrame;

/**
 * The parallel phase of a decryption is over: the bar waits while the job finishes, unless it was
 * aborted meanwhile.
 */
final class DecryptDoneTask implements Runnable {
    private final CipherJob job;

    DecryptDoneTask(CipherJob job) {
        this.job = job;
    }

    @Override
    public final void run() {
        if (MainFrame.decryptProgress != null && !job.aborted.booleanValue()) {
            MainFrame.decryptProgress.setIndeterminate(true);
            MainFrame.decryptHintLabel.setText("Finishing Decryption...");
        }
    }
}
