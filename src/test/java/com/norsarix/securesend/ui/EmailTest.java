/*
 * Drives the main window's email menu item and checks what a local IMAP server on port 3143
 * received. Each test starts on the first tab with cleared input and encrypts text or a file
 * through MainFrameTest's helpers. It then answers the address and hint prompts and the message
 * that follows. text flattens a received message into one entry per leaf part so the assertions
 * can search it, and addresses end in nanoTime so every test reads a mailbox of its own.
 */
package com.norsarix.securesend.ui;

import static com.norsarix.securesend.Gui.answer;
import static com.norsarix.securesend.Gui.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsarix.securesend.Gui;
import com.norsarix.securesend.job.CredentialStore;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EmailTest {
    private MainFrame window;

    @TempDir
    File folder;

    @BeforeEach
    void start() throws Exception {
        window = Gui.start();
        onEdt(() -> {
            MainFrame.tabbedPane.setSelectedIndex(0);
            window.clearInput();
            return null;
        });
    }

    /** The mail delivered to the address, read from the stand-in's mailbox. */
    private static Message[] inbox(String address) throws Exception {
        // The address is both user name and password; for an address that never received mail,
        // connecting throws AuthenticationFailedException, which the last test relies on.
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", 3143, address, address);
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        return inbox.getMessages();
    }

    private static String text(Part part) throws Exception {
        // Multipart content is walked recursively, each part followed by a newline; a leaf gives
        // its content type and either its file name or its content.
        if (part.getContent() instanceof Multipart) {
            Multipart multipart = (Multipart) part.getContent();
            String all = "";
            for (int i = 0; i < multipart.getCount(); i++) {
                all += text(multipart.getBodyPart(i)) + "\n";
            }
            return all;
        }
        return part.getContentType() + ": " + (part.getFileName() != null ? "file " + part.getFileName() : part.getContent());
    }

    private void email(String address, String hint) {
        // The click goes through later because it opens the modal address prompt; the two answers
        // then fill in the address and the hint.
        Gui.later(() -> MainFrame.emailItem.doClick());
        answer(address, "Continue");
        answer(hint, "Continue");
    }

    @Test
    void anEncryptedTextIsDeliveredWithItsHintAndTheRecipientIsKeptInHistory() throws Exception {
        String address = "friend" + System.nanoTime() + "@example.com";
        String encrypted = MainFrameTest.encryptText("see you", "pw");
        email(address, "the usual");
        assertEquals("Email Delivered To " + address, answer(null, "OK"));
        Message[] received = inbox(address);
        assertEquals(1, received.length);
        assertEquals("You Have Received An Encrypted Message", received[0].getSubject());
        String parts = text(received[0]);
        assertTrue(parts.contains("text/plain"), parts);
        assertTrue(parts.contains("text/html"), parts);
        // Splitting with limit -1 on the ciphertext gives 3 pieces only when it appears exactly
        // twice in the flattened parts; the plus sign is escaped because the ciphertext is used as
        // a regular expression.
        assertEquals(3, parts.split(encrypted.replace("+", "\\+"), -1).length, parts);
        assertTrue(parts.contains("You have been given the following password hint: \"the usual\""), parts);
        assertTrue(CredentialStore.loadHistory().contains(address));
    }

    @Test
    void anEncryptedFileIsDeliveredAsAnAttachment() throws Exception {
        String address = "files" + System.nanoTime() + "@example.com";
        File original = new File(folder, "plan.txt");
        Files.writeString(original.toPath(), "the plan");
        Gui.later(() -> window.openFile(original));
        MainFrameTest.encryptLoadedFile("pw", new File(folder, "plan.securesend"));
        // An empty hint is still answered with Continue, and the delivered message carries the
        // encrypted file under its saved name.
        email(address, "");
        answer(null, "OK");
        Message received = inbox(address)[0];
        assertTrue(received.isMimeType("multipart/mixed"), received.getContentType());
        String parts = text(received);
        assertTrue(parts.contains("file plan.securesend"), parts);
        assertTrue(parts.contains("An encrpyted file is attached."), parts);
    }

    @Test
    void aSavedFileOverNineAndAHalfMebibytesIsNotEmailed() throws Exception {
        File original = new File(folder, "big.bin");
        // 7,500,000 bytes is below 9.5 MiB, which is 9,961,472 bytes, so the refusal comes from
        // the saved encrypted file and not the original.
        Files.write(original.toPath(), new byte[7_500_000]);
        Gui.later(() -> window.openFile(original));
        // Loading this file shows a prompt, which is answered with Light Encryption.
        answer(null, "Light Encryption");
        MainFrameTest.encryptLoadedFile("pw", new File(folder, "big.securesend"));
        Gui.later(() -> MainFrame.emailItem.doClick());
        assertEquals("This File Is Too Large To Email", answer(null, "OK"));
    }

    @Test
    void anInvalidAddressIsReportedAndACancelledHintSendsNothing() throws Exception {
        MainFrameTest.encryptText("nobody", "pw");
        Gui.later(() -> MainFrame.emailItem.doClick());
        // Two messages follow in this order: the invalid address, then the send error.
        answer("not an address", "Continue");
        answer("", "Continue");
        assertEquals("Your Email Address Was Invalid.", answer(null, "OK"));
        assertEquals("There Was An Error Sending Your Message", answer(null, "OK"));

        String address = "cancelled" + System.nanoTime() + "@example.com";
        Gui.later(() -> MainFrame.emailItem.doClick());
        answer(address, "Continue");
        // Cancel on the hint prompt; after a one-second pause the address still has no mailbox, so
        // nothing was sent to it.
        answer(null, "Cancel");
        Gui.pause(1000);
        assertThrows(AuthenticationFailedException.class, () -> inbox(address), "no mailbox: nothing was delivered");
    }
}
