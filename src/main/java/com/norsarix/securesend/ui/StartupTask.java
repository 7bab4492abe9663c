/*
 * Runnable that executes MainFrame's current job.
 */
package com.norsarix.securesend.ui;

final class StartupTask implements Runnable {
    StartupTask() {
    }

    @Override
    public final void run() {
        MainFrame.getCurrentJob().execute();
    }
}
