/*
 * Drives the running program from tests: start builds the main window and session once, and answer
 * and choose find a showing dialog and act in it as a user would. Every look at Swing state goes
 * through onEdt. waitFor repeats such a look every 100 ms for up to 60 seconds and fails the test
 * after that. Actions that open a modal dialog must be started with later, because the event
 * thread stays blocked in the dialog until a test thread answers it. components flattens a
 * window's tree, and answer and choose depend on its order when picking a field or button.
 */
package com.norsarix.securesend;

import static org.junit.jupiter.api.Assertions.fail;

import com.apple.eawt.Application;
import com.norsarix.securesend.job.CredentialStore;
import com.norsarix.securesend.job.MessageStore;
import com.norsarix.securesend.ui.MainFrame;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Test helper: starts the program as SecureSend.main does once its licence check has passed, and
 * answers its dialogs as a user would.
 */
public final class Gui {
    /**
     * Limit for each waitFor call, in milliseconds; answer waits twice, so one answer call can
     * take up to two minutes.
     */
    private static final long TIMEOUT_MS = 60000;

    private Gui() {
    }

    /** The window, launched once per test run on a fresh install, with the macOS handlers and the Transporter session. */
    public static synchronized MainFrame start() throws Exception {
        // synchronized keeps two test classes that start at the same time from both passing this
        // check and building two frames.
        if (SecureSend.getWindow() == null) {
            // Stored credentials are cleared first so the run does not begin with data left by an
            // earlier run.
            CredentialStore.clearAllStored();
            MainFrame window = MainFrame.launch();
            // The frame and, below, the session are written into SecureSend's private static
            // fields of those names by reflection.
            setStatic("window", window);
            Application.getApplication().setOpenFileHandler(new FileOpenHandler());
            Application.getApplication().setQuitHandler(new AppQuitHandler());
            Application.getApplication().setOpenURIHandler(new UriOpenHandler());
            MessageStore session = new MessageStore();
            setStatic("session", session);
            // The logged-in state the window shows is whatever connect returns.
            window.setLoggedIn(session.connect());
        }
        return SecureSend.getWindow();
    }

    /**
     * name must match a field declared in SecureSend, or getDeclaredField throws
     * NoSuchFieldException; setAccessible lets a private field be written, and the null target
     * works only because the field is static.
     */
    private static void setStatic(String name, Object value) throws Exception {
        Field field = SecureSend.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Waits for a dialog, types text into its field (unless text is null) and presses the button;
     * returns the dialog's message.
     */
    public static String answer(String text, String button) {
        // The lambda below runs on the event thread, once per poll; these references carry the
        // message, the pressed dialog and the dialog seen on the previous poll between polls and
        // back to the test thread.
        AtomicReference<String> message = new AtomicReference<>();
        AtomicReference<JDialog> answered = new AtomicReference<>();
        AtomicReference<Window> seen = new AtomicReference<>();
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    AbstractButton press = null;
                    JTextField field = null;
                    StringBuilder shown = new StringBuilder();
                    // A button matches only by its exact text, and only the first text field in
                    // tree order is kept for typing.
                    for (Component c : components((JDialog) window)) {
                        if (c instanceof AbstractButton && button.equals(((AbstractButton) c).getText())) {
                            press = (AbstractButton) c;
                        } else if (c instanceof JTextField && field == null) {
                            field = (JTextField) c;
                        } else if (c instanceof JLabel) {
                            shown.append(((JLabel) c).getText()).append('\n');
                        } else if (c instanceof JOptionPane && ((JOptionPane) c).getMessage() instanceof String) {
                            shown.insert(0, ((JOptionPane) c).getMessage() + "\0");
                        }
                    }
                    if (press != null) {
                        // getAndSet stores this dialog; if the previous poll saw another dialog or
                        // none, the wait goes on, so a dialog is pressed only after two polls at
                        // least 100 ms apart.
                        if (seen.getAndSet(window) != window) {
                            // pressed on the next poll: a dialog resets its answer when its shown event runs
                            return false;
                        }
                        // A non-null text needs a text field in the dialog; without one, field is
                        // null here and the failure reaches the caller wrapped by onEdt.
                        if (text != null) {
                            field.setText(text);
                        }
                        // The JOptionPane's String message was put first with a NUL after it, so
                        // the split keeps only it and drops the label that renders the same text.
                        // Example: message Done, also shown in a label, gives Done, NUL, Done,
                        // newline, and Done is returned. With no such message the result is every
                        // label's text, one per line.
                        message.set(shown.toString().split("\0")[0].trim());
                        answered.set((JDialog) window);
                        press.doClick();
                        return true;
                    }
                }
            }
            return false;
        });
        // Waiting until the pressed dialog is hidden keeps the next answer call from finding this
        // dialog still showing and pressing it again.
        waitFor(() -> !answered.get().isShowing());
        return message.get();
    }

    /** Waits for a file dialog and chooses the file in it, as typed into its name field. */
    public static void choose(File file) {
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                // The first wait ends once a showing file dialog has child components to fill in.
                if (window instanceof FileDialog && window.isShowing() && window.getComponentCount() > 0) {
                    return true;
                }
            }
            return false;
        });
        pause(500);
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof FileDialog && window.isShowing()) {
                    TextField name = null;
                    Button press = null;
                    // In tree order the last text field becomes the name field and the first
                    // button is the one pressed; a dialog without either fails below with a null
                    // pointer.
                    for (Component c : components((FileDialog) window)) {
                        if (c instanceof TextField) {
                            name = (TextField) c;
                        } else if (c instanceof Button && press == null) {
                            press = (Button) c;
                        }
                    }
                    name.setText(file.getAbsolutePath());
                    // The button's listeners are called directly with an ACTION_PERFORMED event
                    // instead of a click, so the choice runs at once inside this event-thread
                    // poll.
                    for (ActionListener listener : press.getActionListeners()) {
                        listener.actionPerformed(new ActionEvent(press, ActionEvent.ACTION_PERFORMED, press.getActionCommand()));
                    }
                    return true;
                }
            }
            return false;
        });
    }

    /** Polls the condition on the event thread until it holds. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            // Boolean.TRUE.equals treats a null result as false; an exception from the condition
            // is not retried and ends the wait as onEdt's IllegalStateException.
            if (Boolean.TRUE.equals(onEdt(condition))) {
                return;
            }
            pause(100);
        }
        // fail throws, so a timeout ends the test as a failure instead of returning.
        fail("Timed out waiting");
    }

    /** Runs the action on the event thread and returns its value. */
    public static <T> T onEdt(Callable<T> action) {
        AtomicReference<T> value = new AtomicReference<>();
        try {
            // invokeAndWait throws an Error when called on the event thread itself, so onEdt and
            // waitFor must be called from a test thread.
            EventQueue.invokeAndWait(() -> {
                try {
                    value.set(action.call());
                } catch (Exception e) {
                    // A checked exception from the action is wrapped here, reaches invokeAndWait
                    // as the cause of an InvocationTargetException and is wrapped again below.
                    throw new IllegalStateException(e);
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return value.get();
    }

    /** Starts the action on the event thread without waiting for it, as a click does. */
    public static void later(Runnable action) {
        // Returns at once, so an action that shows a modal dialog does not hold the test thread,
        // which can then answer that dialog.
        EventQueue.invokeLater(action);
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is set again; later pauses then return at once, because sleep
            // throws immediately on an interrupted thread.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Depth-first, with each component listed before its children; the field and button choices in
     * answer and choose rely on this order.
     */
    private static List<Component> components(Container container) {
        List<Component> all = new ArrayList<>();
        for (Component c : container.getComponents()) {
            all.add(c);
            if (c instanceof Container) {
                all.addAll(components((Container) c));
            }
        }
        return all;
    }
}
