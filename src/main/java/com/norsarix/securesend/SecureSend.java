/*
 * Program entry point and holder of the shared window and message session. main runs a license
 * check, sets one font for option-pane dialogs, launches the main window, then registers macOS
 * handlers for opening files, quitting and opening URIs, and finally connects a MessageStore and
 * gives the result to the window as its logged-in state. Handlers and UI tasks reach the window
 * and session through the static getters, so these return null until main has assigned them.
 */
package com.norsarix.securesend;

import com.apple.eawt.Application;
import com.norsarix.securesend.core.CryptoConstants;
import com.norsarix.securesend.job.LicenseCheck;
import com.norsarix.securesend.job.MessageStore;
import com.norsarix.securesend.job.TerminalNotifier;
import com.norsarix.securesend.ui.MainFrame;

import java.awt.Font;
import java.io.IOException;

import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

public class SecureSend extends CryptoConstants {
    private static MainFrame window;

    private static MessageStore session;

    public static void main(String[] args) {
        LicenseCheck c = new LicenseCheck();
        // When the check fails, exitOnInvalidLicense is called before any UI is built.
        if (!LicenseCheck.isLicensed()) {
            LicenseCheck.exitOnInvalidLicense();
        }

        FontUIResource defFont = new FontUIResource(new Font("Eurostile", Font.PLAIN, 13));
        UIManager.put("OptionPane.font", defFont);
        UIManager.put("OptionPane.messageFont", defFont);
        UIManager.put("OptionPane.buttonFont", defFont);
        UIManager.put("OptionPane.showInputDialogFont", defFont);
        UIManager.put("OptionPane.TextField.font", defFont);
        UIManager.put("OptionPane.JTextField.font", defFont);
        UIManager.put("OptionPane.buttonFont", defFont);

        // The window is assigned before the handlers are registered, since the file and URI
        // handlers call getWindow on each event.
        window = MainFrame.launch();
        FileOpenHandler o = new FileOpenHandler();
        Application.getApplication().setOpenFileHandler(o);
        AppQuitHandler q = new AppQuitHandler();
        Application.getApplication().setQuitHandler(q);
        UriOpenHandler u = new UriOpenHandler();
        Application.getApplication().setOpenURIHandler(u);
        session = new MessageStore();
        // A connect failure only prints its message, and setLoggedIn is then never called.
        try {
            window.setLoggedIn(session.connect());
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Prints the message and starts the TerminalNotifier's process for it; an IOException from
     * starting the process is ignored, leaving the console line as the only output.
     */
    public static void logAndStart(String message) {
        System.out.println(message);
        TerminalNotifier n = new TerminalNotifier(message);
        try {
            n.process.start();
        } catch (IOException e) {
            // Do nothing
        }
    }

    public static MainFrame getWindow() {
        return window;
    }

    public static MessageStore getSession() {
        return session;
    }
}
