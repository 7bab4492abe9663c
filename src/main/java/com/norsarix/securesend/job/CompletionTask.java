package com.norsarix.securesend.job;

import com.norsarix.securesend.SecureSend;

/**
 * Shows a finished job's result in the window; run on the event thread.
 */
final class CompletionTask implements Runnable {
    private final CipherJob job;

    CompletionTask(CipherJob job) {
        this.job = job;
    }

    @Override
    public final void run() {
        SecureSend.getWindow().showResult(job.buildResult());
    }
}
