/*
 * Drives the MainFrame window through its static Swing components and checks what each user path
 * produces: text that encrypts to one line and decrypts back, wrong or empty passwords falling
 * back to the start view, files loaded by menu, drop or openFile and restored byte for byte, the
 * light choice above 5 MiB, legacy and credit-card modes, copy, save and the main menu. Each step
 * queues a click with Gui.later, then calls answer and choose for the prompts that follow, then
 * waits on a title or button text before reading a result. MainFrame's components are static, so
 * setup resets both tabs, and tests that switch a mode switch it back before ending. encryptText,
 * decryptText and decryptArea are package-visible static helpers that TransporterTest reuses.
 */
package com.norsarix.securesend.ui;

import static com.norsarix.securesend.Gui.answer;
import static com.norsarix.securesend.Gui.onEdt;
import static com.norsarix.securesend.Gui.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsarix.securesend.Gui;

import com.norsarix.securesend.job.CipherJob;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import javax.swing.TransferHandler;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainFrameTest {
    private MainFrame window;

    /**
     * JUnit gives each test a fresh temporary folder; every input, encrypted and decrypted file of
     * these tests is written there.
     */
    @TempDir
    File folder;

    @BeforeEach
    void startAtTheStartView() throws Exception {
        window = Gui.start();
        // clearInput runs once with each tab selected, Decrypt first, so each test starts on the
        // Encrypt tab.
        home(1);
        home(0);
    }

    private void home(int tab) {
        onEdt(() -> {
            MainFrame.tabbedPane.setSelectedIndex(tab);
            window.clearInput();
            return null;
        });
    }

    /**
     * Takes the first JScrollPane among decryptPanel's direct children and casts its viewport
     * view; no scroll pane gives IllegalStateException, and a view that is not a JTextArea gives
     * ClassCastException.
     */
    static JTextArea decryptArea(MainFrame window) {
        for (Component c : window.decryptPanel.getComponents()) {
            if (c instanceof JScrollPane) {
                return (JTextArea) ((JScrollPane) c).getViewport().getView();
            }
        }
        throw new IllegalStateException("no text area");
    }

    /** Encrypts the text in the Encrypt tab with the password, as the Encrypt button does. */
    static String encryptText(String text, String password) {
        // The text goes into the Encrypt area before the click is queued, so the encryption sees
        // it.
        onEdt(() -> {
            MainFrame.tabbedPane.setSelectedIndex(0);
            MainFrame.encryptTextArea.setText(text);
            return null;
        });
        Gui.later(() -> MainFrame.encryptButton.doClick());
        answer(password, "Continue");
        // The result is read only after the title changes; reading earlier could return the plain
        // text still in the area.
        waitFor(() -> "SecureSend Encrypted Text".equals(MainFrame.encryptTitleLabel.getText()));
        return onEdt(() -> MainFrame.encryptTextArea.getText());
    }

    /** Decrypts the text pasted in the Decrypt tab; null when the job went back to the start view. */
    static String decryptText(MainFrame window, String text, String password) {
        onEdt(() -> {
            MainFrame.tabbedPane.setSelectedIndex(1);
            decryptArea(window).setText(text);
            return null;
        });
        Gui.later(() -> MainFrame.decryptButton.doClick());
        answer(password, "Continue");
        // Two waits: first until the title leaves "Decrypting...", then until it shows the
        // decrypted title or the button reads "Decrypt" again, which is how a failed decryption
        // shows after returning to the start view; the final read turns that second case into
        // null.
        waitFor(() -> !"Decrypting...".equals(MainFrame.decryptTitleLabel.getText()));
        waitFor(() -> "SecureSend Decrypted Text".equals(MainFrame.decryptTitleLabel.getText())
            || "Decrypt".equals(MainFrame.decryptButton.getText()));
        return onEdt(() -> "Decrypt".equals(MainFrame.decryptButton.getText()) ? null : decryptArea(window).getText());
    }

    @Test
    void textEncryptsToOneLineAndDecryptsBackWithThePassword() {
        // Builds 200 lines, each with an accented letter and an emoji outside the Basic
        // Multilingual Plane, so multi-byte and surrogate-pair text is covered; trim drops the
        // final newline.
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            longText.append("line ").append(i).append(" é 😀\n");
        }
        for (String text : new String[] { "Meet me at noon", longText.toString().trim() }) {
            String encrypted = encryptText(text, "secret");
            // The ciphertext must be one token with no newline and no space, even for the 200-line
            // input.
            assertFalse(encrypted.contains("\n"));
            assertFalse(encrypted.contains(" "));
            // Copy and Save must be usable once a result is shown.
            assertTrue(onEdt(() -> MainFrame.copyItem.isEnabled() && MainFrame.saveItem.isEnabled()));
            assertEquals(text, decryptText(window, encrypted, "secret"));
            // Both tabs are reset before the next text, as in setup.
            home(1);
            home(0);
        }
    }

    @Test
    void aWrongOrEmptyPasswordReturnsToTheStartView() {
        String encrypted = encryptText("top secret", "right");
        // A wrong password and then an empty one must each end on the start view, seen through the
        // button text and the welcome title.
        assertEquals(null, decryptText(window, encrypted, "wrong"));
        assertEquals("Welcome To SecureSend", onEdt(() -> MainFrame.decryptTitleLabel.getText()));
        assertEquals(null, decryptText(window, encrypted, ""));
        assertEquals("Welcome To SecureSend", onEdt(() -> MainFrame.decryptTitleLabel.getText()));
    }

    /** Encrypts the loaded file and saves it as the given file; returns the result shown. */
    static String encryptLoadedFile(String password, File saveAs) {
        // Order matters: the click, the password, the save-as file, then the confirmation, whose
        // text must begin "Result Has Been Saved To"; the returned area text is the saved path
        // between << and >>.
        Gui.later(() -> MainFrame.encryptButton.doClick());
        answer(password, "Continue");
        Gui.choose(saveAs);
        assertTrue(answer(null, "OK").startsWith("Result Has Been Saved To"));
        waitFor(() -> "SecureSend Encrypted Data".equals(MainFrame.encryptTitleLabel.getText()));
        return onEdt(() -> MainFrame.encryptTextArea.getText());
    }

    /** From the start view, opens the .securesend file, decrypts it and saves the original bytes again. */
    void assertDecryptsBackTo(File original, File encrypted) throws Exception {
        home(0);
        // The decrypted copy goes into an out subfolder under the original's name, so it cannot
        // overwrite the original it is compared with; mkdirs creates that subfolder.
        File saveAs = new File(folder, "out/" + original.getName());
        saveAs.getParentFile().mkdirs();
        Gui.later(() -> window.openFile(encrypted));
        // Opening an encrypted file must switch to the Decrypt tab (index 1) before the button is
        // clicked.
        waitFor(() -> MainFrame.tabbedPane.getSelectedIndex() == 1);
        Gui.later(() -> MainFrame.decryptButton.doClick());
        // The password is fixed to pw, so only files encrypted with pw can be checked here.
        answer("pw", "Continue");
        Gui.choose(saveAs);
        assertTrue(answer(null, "OK").startsWith("Result Has Been Saved To"));
        waitFor(() -> "SecureSend Decrypted Data".equals(MainFrame.decryptTitleLabel.getText()));
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(original.toPath()), Files.readAllBytes(saveAs.toPath())));
    }

    private File binaryFile(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding Random with the size makes the bytes repeatable: a given size gives the same
        // content on every run.
        new Random(size).nextBytes(bytes);
        File file = new File(folder, name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    void aFileOpenedWithFileOpenIsEncryptedToASecureSendFileAndDecryptedBackByteForByte() throws Exception {
        File original = binaryFile("photo.bin", 70000);
        Gui.later(() -> window.openItem.doClick());
        Gui.choose(original);
        // A loaded file is shown in the Encrypt area as its path between << and >>, not as its
        // contents.
        waitFor(() -> MainFrame.encryptTextArea.getText().equals("<<" + original + ">>"));
        File encrypted = new File(folder, "photo.securesend");
        assertEquals("<<" + encrypted + ">>", encryptLoadedFile("pw", encrypted));
        // The first line of the saved file is the header carrying the original extension, here bin
        // from photo.bin.
        assertTrue(Files.readAllLines(encrypted.toPath()).get(0).equals("<<SECURESEND_ENCRYPTED_DATA[bin]"));
        assertDecryptsBackTo(original, encrypted);
    }

    @Test
    void aDroppedFileIsLoadedForEncryption() throws Exception {
        File original = binaryFile("notes.pdf", 300);
        // A minimal drag source offering only the Java file-list flavor; getTransferData ignores
        // the flavor it is asked for and returns the one file.
        Transferable files = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { DataFlavor.javaFileListFlavor };
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }

            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                return List.of(original);
            }
        };
        // Calls the frame's TransferHandler directly, as a drop onto the Encrypt area would;
        // importData must report success.
        assertTrue(onEdt(() -> window.transferHandler.importData(
            new TransferHandler.TransferSupport(MainFrame.encryptTextArea, files))));
        assertEquals("<<" + original + ">>", onEdt(() -> MainFrame.encryptTextArea.getText()));
        File encrypted = new File(folder, "notes.securesend");
        encryptLoadedFile("pw", encrypted);
        // Element 0 of readEncryptedFile is the stored extension, so the pdf of notes.pdf must
        // survive encryption.
        assertEquals("pdf", CipherJob.readEncryptedFile(encrypted)[0]);
    }

    @Test
    void aFileOverFiveMebibytesOffersLightEncryptionWhichDecrypts() throws Exception {
        // 5 * 1024 * 1024 + 10 = 5,242,890 bytes, ten bytes over 5 MiB, which must bring up the
        // light/full choice.
        File original = binaryFile("video.mov", 5 * 1024 * 1024 + 10);
        Gui.later(() -> window.openFile(original));
        answer(null, "Light Encryption");
        File encrypted = new File(folder, "video.securesend");
        encryptLoadedFile("pw", encrypted);
        // Light encryption stores the extension as mov-securesendlight, while the full choice
        // below keeps plain mov.
        assertEquals("mov-securesendlight", CipherJob.readEncryptedFile(encrypted)[0]);
        assertDecryptsBackTo(original, encrypted);

        // The same file is loaded again from a reset start view and encrypted in full.
        home(0);
        Gui.later(() -> window.openFile(original));
        answer(null, "Full Encryption");
        File full = new File(folder, "video-full.securesend");
        encryptLoadedFile("pw", full);
        assertEquals("mov", CipherJob.readEncryptedFile(full)[0]);
    }

    @Test
    void legacyModeShowsInTheTitleAndItsCiphertextOpensOnlyInLegacyMode() throws Exception {
        // legacyItem toggles the mode: the first click adds "(Legacy)" to the title, the second
        // removes it.
        Gui.later(() -> window.legacyItem.doClick());
        waitFor(() -> window.getTitle().equals("SecureSend Text Mode (Legacy)"));
        String legacy = encryptText("old style", "pw");
        assertEquals("old style", decryptText(window, legacy, "pw"));
        home(1);
        Gui.later(() -> window.legacyItem.doClick());
        waitFor(() -> window.getTitle().equals("SecureSend Text Mode"));
        // Ciphertext made in legacy mode must fail in normal mode and end on the start view.
        assertEquals(null, decryptText(window, legacy, "pw"));

        File file = new File(folder, "old.securesend");
        // A hand-written file whose header extension ends in -securesendlegacy; opening it must
        // report the legacy file and turn legacy mode on by itself.
        Files.write(file.toPath(), List.of("<<SECURESEND_ENCRYPTED_DATA[doc-securesendlegacy]", "AAAA", "SECURESEND_ENCRYPTED_DATA[doc-securesendlegacy]"));
        home(1);
        Gui.later(() -> window.openFile(file));
        assertEquals("File With Legacy Encryption Detected. Legacy Mode Has Been Enabled.", answer(null, "OK"));
        assertEquals("SecureSend Text Mode (Legacy)", onEdt(() -> window.getTitle()));
        // Clicks the toggle once more to leave legacy mode.
        Gui.later(() -> window.legacyItem.doClick());
    }

    @Test
    void copyPutsTheResultOnTheClipboardAndSaveWritesItWithItsHeader() throws Exception {
        String encrypted = encryptText("copy me", "pw");
        Gui.later(() -> MainFrame.copyItem.doClick());
        assertEquals("Result Has Been Copied To Clipboard.", answer(null, "OK"));
        // The system clipboard must hold exactly the ciphertext.
        assertEquals(encrypted, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

        File saved = new File(folder, "text.securesend");
        Gui.later(() -> MainFrame.saveItem.doClick());
        Gui.choose(saved);
        answer(null, "OK");
        // readEncryptedFile splits the saved file into extension (txt for saved text) and body;
        // the body is trimmed before it is compared with the ciphertext, and the file must end
        // with the program's footer sentence.
        String[] contents = CipherJob.readEncryptedFile(saved);
        assertEquals("txt", contents[0]);
        assertEquals(encrypted, contents[1].trim());
        assertTrue(Files.readString(saved.toPath()).endsWith("This file was generated by SecureSend: The Easiest Way To Send Confidential Information Online (http://www.app.example/)."));
    }

    @Test
    void mainMenuReturnsToTheStartViewAndEachTabKeepsItsResult() {
        String encrypted = encryptText("kept", "pw");
        // Switching to Decrypt and back must not clear the Encrypt tab, whose button reads Main
        // while a result is shown.
        onEdt(() -> {
            MainFrame.tabbedPane.setSelectedIndex(1);
            MainFrame.tabbedPane.setSelectedIndex(0);
            return null;
        });
        assertEquals(encrypted, onEdt(() -> MainFrame.encryptTextArea.getText()));
        assertEquals("Main", onEdt(() -> MainFrame.encryptButton.getText()));
        onEdt(() -> {
            // The main menu item must empty the area and restore the welcome title and the Encrypt
            // label.
            MainFrame.mainMenuItem.doClick();
            return null;
        });
        assertEquals("", onEdt(() -> MainFrame.encryptTextArea.getText()));
        assertEquals("Welcome To SecureSend", onEdt(() -> MainFrame.encryptTitleLabel.getText()));
        assertEquals("Encrypt", onEdt(() -> MainFrame.encryptButton.getText()));
    }

    @Test
    void creditCardModeEncryptsTheCardAndDecryptsEachFieldAsNameValue() {
        onEdt(() -> {
            // In credit-card mode the password is asked first, then the four card fields: name,
            // number, expiry date and security code.
            MainFrame.creditCardItem.doClick();
            return null;
        });
        Gui.later(() -> MainFrame.encryptButton.doClick());
        answer("pw", "Continue");
        for (String field : new String[] { "Ann Lee", "4111 1111 1111 1112", "12/29", "123" }) {
            answer(field, "Continue");
        }
        // The entered card data must bring this warning; after Correct Entry, four prompts are
        // answered with Continue and a last one with Ignore.
        assertEquals("Warning: Your Card Data Appears To Be Innacurate", answer(null, "Correct Entry"));
        for (int i = 0; i < 4; i++) {
            answer(null, "Continue");
        }
        answer(null, "Ignore");
        waitFor(() -> "SecureSend Encrypted Text".equals(MainFrame.encryptTitleLabel.getText()));
        String encrypted = onEdt(() -> MainFrame.encryptTextArea.getText());
        // The card is encrypted field by field into four space-separated parts.
        assertEquals(4, encrypted.split(" ").length);

        String decrypted = decryptText(window, encrypted, "pw");
        // Decryption gives one "Label: value" line per field; containsAll checks all four without
        // fixing their order.
        List<String> lines = List.of(decrypted.split("\n"));
        assertEquals(4, lines.size());
        assertTrue(lines.containsAll(List.of("Name On Card: Ann Lee", "Card Number: 4111 1111 1111 1112", "Expiry Date: 12/29", "Security Code: 123")));
        home(1);
        // A wrong password must fail for the card ciphertext too.
        assertEquals(null, decryptText(window, encrypted, "wrong"));
        onEdt(() -> {
            // Switches back to text mode for the tests that follow.
            MainFrame.textModeItem.doClick();
            return null;
        });
    }
}
