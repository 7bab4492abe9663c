/*
 * Tests the Transporter messaging path of MainFrame: connecting records this machine, then a new
 * address registers, signs in again from what is stored, is refused with a wrong password, sends
 * two messages, and fetches and opens them. Database contents are checked directly through the
 * private database field of SecureSend.getSession(), which is read by reflection. login resets
 * CredentialStore secrets and the static MainFrame.session before clicking Login/Register. The
 * tests poll the static fields session, refreshing and loggedIn rather than reading results at
 * once.
 */
package com.norsarix.securesend.ui;

import static com.norsarix.securesend.Gui.answer;
import static com.norsarix.securesend.Gui.onEdt;
import static com.norsarix.securesend.Gui.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.norsarix.securesend.Gui;
import com.norsarix.securesend.SecureSend;
import com.norsarix.securesend.job.CredentialStore;

import java.lang.reflect.Field;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TransporterTest {
    private MainFrame window;

    @BeforeEach
    void start() throws Exception {
        window = Gui.start();
        // Setup is done once the login button offers Login/Register or a session is already set.
        waitFor(() -> "Login/Register".equals(window.loginButton.getText()) || MainFrame.session != null);
    }

    private DB database() throws Exception {
        // Reads the private field named database from the session's runtime class; a session type
        // without it throws NoSuchFieldException.
        Field field = SecureSend.getSession().getClass().getDeclaredField("database");
        field.setAccessible(true);
        return (DB) field.get(SecureSend.getSession());
    }

    /** Logs out as far as the stored login goes, then logs in with Login/Register. */
    private String login(String email, String password) {
        // With stored secrets and the session cleared, the next Login/Register click must ask for
        // email and password again; the wait makes sure the click happens only on an enabled
        // button with no refresh running.
        CredentialStore.clearSecrets();
        MainFrame.session = null;
        waitFor(() -> window.loginButton.isEnabled() && !MainFrame.refreshing);
        Gui.later(() -> window.loginButton.doClick());
        answer(email, "Continue");
        answer(password, "Continue");
        return email;
    }

    @Test
    void connectingWritesThisMachineToUsersAndEnablesLogin() throws Exception {
        assertTrue(MainFrame.loggedIn);
        assertNotNull(database().getCollection("users").findOne(new BasicDBObject("ip", "127.0.0.1")).get("time"));
    }

    @Test
    void registerSignInSendFetchAndOpenMessages() throws Exception {
        // nanoTime makes the address new on every run, so the first login registers it.
        String email = "reader" + System.nanoTime() + "@example.com";
        login(email, "pass1");
        assertEquals("You have sucessfully registered for SecureSend Transporter as " + email + ".", answer(null, "OK"));
        waitFor(() -> email.equals(MainFrame.session) && "Check For New Messages".equals(window.loginButton.getText()));

        // With session and lastRefresh cleared, setLoggedIn(true) must bring back the session for
        // the same email.
        MainFrame.session = null;
        MainFrame.lastRefresh = null;
        window.setLoggedIn(true);
        waitFor(() -> email.equals(MainFrame.session));

        // A wrong password must show a message and return the button to an enabled Login/Register.
        login(email, "wrong");
        assertEquals("Your Password Was Incorrect.", answer(null, "OK"));
        waitFor(() -> "Login/Register".equals(window.loginButton.getText()) && window.loginButton.isEnabled());
        login(email, "pass1");
        waitFor(() -> email.equals(MainFrame.session));
        // Leaves a decrypted text showing; after a message check, Send must stay disabled for it.
        MainFrameTest.decryptText(window, MainFrameTest.encryptText("not for sending", "pw"), "pw");
        waitFor(() -> !MainFrame.refreshing);
        window.checkForIncomingMessages(false, false);
        assertFalse(onEdt(() -> window.sendItem.isEnabled()), "a decrypted text is never sent");
        onEdt(() -> {
            MainFrame.tabbedPane.setSelectedIndex(0);
            window.clearInput();
            return null;
        });

        // Sends twice to the user's own address, once with a hint and once with an empty one; each
        // ciphertext must be stored in messages under that email, and the address must end up in
        // the history.
        for (String hint : new String[] { "our dog", "" }) {
            String encrypted = MainFrameTest.encryptText("for you " + hint, "pw");
            Gui.later(() -> window.sendItem.doClick());
            answer(email, "Continue");
            answer(hint, "Continue");
            assertEquals("Message Sucessfully Sent Via SecureSend Transporter To " + email + ".", answer(null, "OK"));
            assertNotNull(database().getCollection("messages").findOne(new BasicDBObject("email", email).append("message", encrypted)));
            onEdt(() -> {
                window.clearInput();
                return null;
            });
        }
        assertTrue(CredentialStore.loadHistory().contains(email));

        // This click must fetch: the first message appears on messageButton1 and on the login
        // button, with a count of 2.
        onEdt(() -> {
            window.loginButton.doClick();
            return null;
        });
        waitFor(() -> ("Message from " + email).equals(window.messageButton1.getText()) && window.messageButton1.isVisible());
        assertEquals("Message from " + email, onEdt(() -> window.loginButton.getText()));
        assertEquals("2 new messages", onEdt(() -> window.transporterStatusLabel.getText()));

        // Opening must show the hint of the first message sent, put its text in the Decrypt tab,
        // lower the count to 1, hide the message button and leave one document in messages.
        Gui.later(() -> window.loginButton.doClick());
        assertEquals("Password Hint: our dog", answer(null, "OK"));
        assertTrue(onEdt(() -> MainFrame.tabbedPane.getSelectedIndex() == 1 && MainFrameTest.decryptArea(window).getText().length() > 0));
        waitFor(() -> "1 new messages".equals(window.transporterStatusLabel.getText()) && !window.messageButton1.isVisible());
        assertEquals(1, database().getCollection("messages").find(new BasicDBObject("email", email)).count());

        onEdt(() -> {
            MainFrame.tabbedPane.setSelectedIndex(2);
            return null;
        });
        // The Transporter tab title must show the one message left.
        waitFor(() -> "Transporter (1)".equals(MainFrame.tabbedPane.getTitleAt(2)));
    }
}
