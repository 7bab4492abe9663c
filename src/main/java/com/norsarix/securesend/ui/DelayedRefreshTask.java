/*
 * Runnable that later asks the given window to check for incoming messages, forwarding the refresh
 * and notify flags captured at construction.
 */
package com.norsarix.securesend.ui;

final class DelayedRefreshTask implements Runnable {
    private MainFrame window;
    private boolean refresh, notify;

    DelayedRefreshTask(MainFrame w, boolean r, boolean n) {
        window = w;
        refresh = r;
        notify = n;
    }

    @Override
    public final void run() {
        window.checkForIncomingMessages(refresh,notify);
    }
}
