/*
 * Runnable that restores the given window's login button to its enabled Login/Register state.
 */
package com.norsarix.securesend.ui;

final class LoginResetTask implements Runnable {
    private MainFrame window;

    LoginResetTask(MainFrame w) {
        window = w;
    }

    @Override
    public final void run() {
        window.loginButton.setText("Login/Register");
        window.loginButton.setEnabled(true);
    }
}
