/*
 * Runs one encrypt or decrypt job over typed text, a file's content or card data, and then lets
 * the result be copied, saved or emailed. execute drives the job: it asks for the password and
 * calls prepareKey, then encrypt or decrypt, which split long input into chunk tasks on a thread
 * pool and post progress to the Swing event thread. Their output goes into the details map, which
 * buildResult flattens into the result string. A sticky aborted flag and a status level that only
 * rises are shared by every step; cancels, interrupts and failures set them, and execute checks
 * isAborted between steps so a job stops at the next check. Static helpers read a file as Base64
 * and parse the marker-framed format that saveToFile writes.
 */
package com.norsarix.securesend.job;

import com.norsarix.securesend.SecureSend;
import com.norsarix.securesend.ui.FocusOnShowListener;
import com.norsarix.securesend.core.CryptoConstants;
import com.norsarix.securesend.ui.MainFrame;

import java.awt.FileDialog;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.mail.Message;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;

/**
 * Extends CryptoConstants, which supplies the INT_* selectors, the SKIP_PASSWORD_PROMPT and
 * COMPACT_RESULT flags, ENCRYPTED_KEY and NULL_TEXT, the password that execute or setKey writes
 * and prepareKey reads.
 */
public final class CipherJob extends CryptoConstants {
    /**
     * Input to the job: text to encrypt or ciphertext to decrypt; for a file decrypt the decrypted
     * text is decoded as Base64 into the file's bytes.
     */
    String payload;
    /**
     * INT_ZERO treats payload as text or file content; INT_ONE collects card data through
     * CardEntry instead.
     */
    private Integer inputType;
    /**
     * Sticky: nothing resets it, so once true every later isAborted check ends the job.
     */
    Boolean aborted = false;
    private Integer operation;
    /**
     * Highest level passed to updateStatus so far; 0 means none yet.
     */
    private Integer status = 0;
    /**
     * Starts at 1 and has each password character folded in by prepareKey.
     */
    Integer checksum = 1;
    /**
     * Label to value; execute always uses the label "Text", so a later putDetail replaces the
     * earlier value.
     */
    private Map details = new HashMap<String, String>();
    /**
     * Wraps and unwraps the payload with the password once prepareKey has initialised it.
     */
    private Cipher2 cipher = new Cipher2();
    /**
     * Initialised in execute with ENCRYPTED_KEY and used in this class by randomKeyPrefix.
     */
    private Cipher2 keyGenerator = new Cipher2();
    private boolean fromFile;
    /**
     * Passed inverted as the third argument of cipher.init, added to the saved file's tag, and
     * passed to EmailSender.
     */
    private boolean legacy;
    /**
     * When set, encrypt and decrypt skip chunk processing and only apply the prefix and the
     * cipher.
     */
    private boolean light;
    /**
     * Set by setKey; makes decrypt call unwrapWithKey instead of unwrap.
     */
    boolean keySet;
    /**
     * One Integer per chunk task, averaged into the percentage shown while a job runs.
     */
    ArrayList progressParts = new ArrayList();

    /**
     * Only stores the arguments; no prompt or work happens until execute is called.
     */
    public CipherJob(int mode, int operation, String payload, boolean fromFile, boolean legacy, boolean light) {
        inputType = mode;
        this.operation = operation;
        this.payload = payload;
        this.fromFile = fromFile;
        this.legacy = legacy;
        this.light = light;
    }

    /**
     * prepareKey must run after the password is known and before encrypt or decrypt, since it
     * initialises cipher from NULL_TEXT. With SKIP_PASSWORD_PROMPT set, NULL_TEXT must already
     * hold a value, for example from setKey; a null value makes prepareKey throw, which the catch
     * turns into level 1.
     */
    public final void execute() {
        try {
            // Done first so randomKeyPrefix can derive keys when encrypt runs.
            keyGenerator.init(operation.intValue(), ENCRYPTED_KEY, true);
            // Unless SKIP_PASSWORD_PROMPT is set, the password is asked for here and stored in NULL_TEXT,
            // which prepareKey reads later. An empty or cancelled entry aborts, and the check
            // below then ends the job.
            if(!SKIP_PASSWORD_PROMPT) {
                NULL_TEXT = this.promptPassword();
                if(NULL_TEXT == null || "".equals(NULL_TEXT)) {
                    // promptPassword has already reported level 2 in these cases; this call leaves
                    // the level at 2.
                    this.updateStatus(Integer.valueOf(2));
                }
            }

            // Catches a cancelled password prompt and any abort or interrupt that came before
            // execute.
            if(this.isAborted().booleanValue()) {
                this.updateStatus(Integer.valueOf(2));
            } else {
                if(inputType == INT_ZERO) {
                    if(this.operation == INT_ZERO_B) {
                        if(this.isAborted().booleanValue()) {
                            this.updateStatus(Integer.valueOf(2));
                            return;
                        }

                        this.prepareKey();
                        // For a file the encrypted text is stored first so saveToFile can write it
                        // through buildResult, then replaced by "<<path>>", the form emailResult
                        // strips.
                        if(this.fromFile) {
                            this.putDetail(this.encrypt(this.payload), "Text");
                            if(this.isAborted().booleanValue()) {
                                this.updateStatus(Integer.valueOf(2));
                                return;
                            }

                            // A cancelled save dialog makes saveToFile return null and set
                            // aborted, so the check below ends the job with "<<null>>" left as the
                            // detail.
                            this.putDetail("<<" + this.saveToFile() + ">>", "Text");
                            if(this.isAborted().booleanValue()) {
                                this.updateStatus(Integer.valueOf(2));
                                return;
                            }
                        } else {
                            // Typed text: any newlines in the ciphertext are removed so the result
                            // is a single line.
                            this.putDetail(this.encrypt(this.payload).replaceAll("\n", ""), "Text");
                        }
                    } else if(this.operation == INT_ONE_B) {
                        if(this.isAborted().booleanValue()) {
                            this.updateStatus(Integer.valueOf(2));
                            return;
                        }

                        this.prepareKey();
                        byte[] finalBytes;
                        if(this.fromFile) {
                            // The decrypted text is Base64 of the file's bytes; decoding gives the
                            // binary content that saveBytes writes as is.
                            finalBytes = Base64.decodeBase64(this.decrypt(this.payload));
                            if(this.isAborted().booleanValue()) {
                                this.updateStatus(Integer.valueOf(2));
                                return;
                            }

                            this.putDetail("<<" + this.saveBytes(finalBytes) + ">>", "Text");
                            if(this.isAborted().booleanValue()) {
                                this.updateStatus(Integer.valueOf(2));
                                return;
                            }
                        } else {
                            this.putDetail(this.decrypt(this.payload), "Text");
                        }
                    }
                } else if(inputType == INT_ONE) {
                    // Card path: a CardEntry is built for this job for the chosen operation, then
                    // aborts are checked before it is used.
                    CardEntry entry = new CardEntry(operation, this);
                    if(this.isAborted().booleanValue()) {
                        this.updateStatus(Integer.valueOf(2));
                        return;
                    }

                    if(this.operation == INT_ZERO_B) {
                        String[] options;
                        // Repeats while the card data fails isValid: "Correct Entry" (index 0)
                        // runs editAgain and validates again, while "Ignore" or closing the dialog
                        // (-1) breaks out and encrypts the data as entered.
                        for(; !entry.isValid(); entry.editAgain()) {
                            options = new String[]{"Correct Entry", "Ignore"};
                            if(this.isAborted().booleanValue()) {
                                this.updateStatus(Integer.valueOf(2));
                                return;
                            }

                            // -1 is DEFAULT_OPTION and 2 WARNING_MESSAGE; "Ignore" is the
                            // preselected button.
                            if(JOptionPane.showOptionDialog(null, "Warning: Your Card Data Appears To Be Innacurate", "SecureSend", -1, 2, null, options, options[1]) != 0) {
                                break;
                            }
                        }

                        if(this.isAborted().booleanValue()) {
                            this.updateStatus(Integer.valueOf(2));
                            return;
                        }

                        this.prepareKey();
                        entry.encryptCard();
                        entry.finish();
                    } else if(this.operation == INT_ONE_B) {
                        if(this.isAborted().booleanValue()) {
                            this.updateStatus(Integer.valueOf(2));
                            return;
                        }

                        this.prepareKey();
                        entry.decryptCard();
                        entry.finish();
                    }
                }

                // Last check before success, so a failure inside any branch above never reports
                // completion.
                if(this.isAborted().booleanValue()) {
                    this.updateStatus(Integer.valueOf(2));
                } else {
                    if(this.operation == INT_ZERO_B) {
                        SecureSend.logAndStart("Encryption Complete!");
                    } else if(this.operation == INT_ONE_B) {
                        SecureSend.logAndStart("Decryption Complete!");
                    }

                    // Result handling runs on the Swing event thread, not on the job's thread.
                    SwingUtilities.invokeLater(new CompletionTask(this));
                }
            }
        } catch (Exception ex) {
            // Any unexpected failure is level 1, which, like level 2, clears MainFrame's operation
            // and resets the window.
            this.updateStatus(Integer.valueOf(1));
        }
    }

    /**
     * Every call marks the job aborted, even level 3, which copy, save and email failures use. The
     * stored level only rises and a lower level acts as the current one: after promptRequired
     * reports 2, emailResult's 3 raises status to 3 and refreshes the view, and a 2 arriving after
     * a 3 also refreshes instead of resetting. Other levels change nothing but the flag.
     */
    protected final void updateStatus(Integer level) {
        this.aborted = Boolean.valueOf(true);
        if(level.intValue() < this.status.intValue()) {
            level = this.status;
        } else {
            this.status = level;
        }

        switch(level.intValue()) {
            case 1:
                MainFrame.setOperation((Integer)null);
                SecureSend.getWindow().reset();
                break;
            case 2:
                MainFrame.setOperation((Integer)null);
                SecureSend.getWindow().reset();
                break;
            case 3:
                SecureSend.getWindow().refreshView();
        }

    }

    /**
     * Copies buildResult's string, which for file jobs is "<<path>>" rather than the data; a
     * failure reports level 3, which also sets aborted.
     */
    public final void copyToClipboard() {
        try {
            String result = this.buildResult();
            StringSelection selection = new StringSelection(result);
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, null);
            SecureSend.logAndStart("Result Copied");
            JOptionPane.showMessageDialog(null, "Result Has Been Copied To Clipboard.", "SecureSend", 1);
        } catch (Exception ex) {
            this.updateStatus(Integer.valueOf(3));
        }

    }

    /**
     * Blocks in a modal save dialog (mode 1 is SAVE) owned by a throwaway JFrame that is disposed
     * afterwards. Encrypting a file suggests its name with .securesend instead of its extension,
     * so report.pdf becomes report.securesend. The suffix is appended again if the user removed
     * it: .securesend for encrypt, .txt for decrypted text, the given extension for a decrypted
     * file. Returns null when the dialog is cancelled.
     */
    private File chooseOutputFile(String extension) {
        FileDialog fdSave = new FileDialog(new JFrame(), "SecureSend Output", 1);
        if(this.operation == INT_ZERO_B) {
            if(this.fromFile) {
                fdSave.setFile(FilenameUtils.removeExtension(MainFrame.encryptFileName) + ".securesend");
            } else {
                fdSave.setFile("SecureSend Encrypted Text.securesend");
            }
        } else if(this.fromFile) {
            fdSave.setFile(MainFrame.decryptFileName);
        } else {
            fdSave.setFile("SecureSend Decrypted Text.txt");
        }

        fdSave.setVisible(true);
        fdSave.getOwner().dispose();
        String filename = fdSave.getFile();
        if(filename != null) {
            if(!filename.endsWith(".securesend") && this.operation == INT_ZERO_B) {
                filename = filename + ".securesend";
            } else if(!filename.endsWith(".txt") && this.operation == INT_ONE_B && !this.fromFile) {
                filename = filename + ".txt";
            } else if(!filename.endsWith("." + extension) && this.operation == INT_ONE_B && this.fromFile) {
                filename = filename + "." + extension;
            }

            return new File(fdSave.getDirectory() + filename);
        } else {
            return null;
        }
    }

    /**
     * Writes buildResult's text, replacing the chosen file's content. Encrypt output is framed by
     * an opening "<<SECURESEND_ENCRYPTED_DATA[tag]" line and a closing line without "<<", the
     * format readEncryptedFile parses; the tag is the source extension, or txt for typed text,
     * plus any -securesendlight and -securesendlegacy suffixes, e.g. "pdf-securesendlight". A
     * cancelled dialog sets aborted and returns null; a write error also reports level 3.
     */
    public final String saveToFile() {
        String extension = null;
        // Stays null for typed text; chooseOutputFile reads it only for a file decrypt.
        if(this.operation == INT_ZERO_B && this.fromFile) {
            extension = FilenameUtils.getExtension(MainFrame.encryptFileName);
        } else if(this.operation == INT_ONE_B && this.fromFile) {
            extension = FilenameUtils.getExtension(MainFrame.decryptFileName);
        }

        File fileToSave = this.chooseOutputFile(extension);
        if(fileToSave == null) {
            this.aborted = Boolean.valueOf(true);
            return null;
        } else {
            BufferedWriter bw = null;
            try {
                if(!fileToSave.exists()) {
                    fileToSave.createNewFile();
                }

                FileWriter writer = new FileWriter(fileToSave.getAbsoluteFile(), false);
                bw = new BufferedWriter(writer);
                String hint = "";
                if(this.operation == INT_ZERO_B) {
                    if(this.light) {
                        hint = hint + "-securesendlight";
                    }

                    if(this.legacy) {
                        hint = hint + "-securesendlegacy";
                    }

                    if(this.fromFile) {
                        bw.write("<<SECURESEND_ENCRYPTED_DATA[" + extension + hint + "]\r\n" + this.buildResult() + "\r\nSECURESEND_ENCRYPTED_DATA[" + extension + hint + "]\r\n\r\n--\r\nThis file was generated by SecureSend: The Easiest Way To Send Confidential Information Online (http://www.app.example/).");
                    } else {
                        bw.write("<<SECURESEND_ENCRYPTED_DATA[txt" + hint + "]\r\n" + this.buildResult() + "\r\nSECURESEND_ENCRYPTED_DATA[txt" + hint + "]\r\n\r\n--\r\nThis file was generated by SecureSend: The Easiest Way To Send Confidential Information Online (http://www.app.example/).");
                    }
                } else if(this.fromFile) {
                    // Decrypted file content is written with no footer.
                    bw.write(this.buildResult());
                } else {
                    bw.write(this.buildResult() + "\r\n\r\n--\r\nThis file was generated by SecureSend: The Easiest Way To Send Confidential Information Online (http://www.app.example/).");
                }

                // Closed here on success; the catch closes it quietly when writing failed.
                bw.close();
                SecureSend.logAndStart("Result Saved");
                JOptionPane.showMessageDialog(null, "Result Has Been Saved To " + fileToSave.getAbsolutePath() + ".", "SecureSend", 1);
                return fileToSave.getAbsolutePath();
            } catch (Exception ex) {
                IOUtils.closeQuietly(bw);
                this.updateStatus(Integer.valueOf(3));
                this.aborted = Boolean.valueOf(true);
                return null;
            }
        }
    }

    /**
     * Binary counterpart of saveToFile for decrypted files: the bytes go to the chosen file
     * unchanged, replacing any content, with the same dialog, cancel and error handling.
     */
    private String saveBytes(byte[] bytesToSave) {
        String extension = null;
        if(this.operation == INT_ZERO_B && this.fromFile) {
            extension = FilenameUtils.getExtension(MainFrame.encryptFileName);
        } else if(this.operation == INT_ONE_B && this.fromFile) {
            extension = FilenameUtils.getExtension(MainFrame.decryptFileName);
        }

        File fileToSave = this.chooseOutputFile(extension);
        if(fileToSave == null) {
            this.aborted = Boolean.valueOf(true);
            return null;
        } else {
            try {
                if(!fileToSave.exists()) {
                    fileToSave.createNewFile();
                }

                FileUtils.writeByteArrayToFile(fileToSave, bytesToSave);
                SecureSend.logAndStart("Result Saved");
                JOptionPane.showMessageDialog(null, "Result Has Been Saved To " + fileToSave.getAbsolutePath() + ".", "SecureSend", 1);
                return fileToSave.getAbsolutePath();
            } catch (Exception ex) {
                this.updateStatus(Integer.valueOf(3));
                this.aborted = Boolean.valueOf(true);
                return null;
            }
        }
    }

    /**
     * Expects buildResult to be "<<path>>" as left by a file job; the stripped path is used only
     * when fromFile, as the attachment. Files over 9961472 bytes are refused before any prompt.
     */
    public final void emailResult() {
        try {
            // The result is "<<path>>"; strip the markers to get the saved file's path
            String path = this.buildResult().substring(2, this.buildResult().length() - 2);
            String attachmentPath = null;
            if(this.fromFile) {
                File savedFile = new File(path);
                if(Long.valueOf(savedFile.length()).longValue() > 9961472L) {
                    JOptionPane.showMessageDialog(null, "This File Is Too Large To Email", "SecureSend", 1);
                    return;
                }

                attachmentPath = path;
            }

            MainFrame.getAccount();
            // promptRequired returns null after reporting level 2 on cancel or empty input; the
            // else branch then raises status to 3, so the view is refreshed rather than reset.
            String recipientAddress = this.promptRequired("Recipient Email", CredentialStore.loadHistory());
            if(recipientAddress != null && !"".equals(recipientAddress)) {
                String hint = promptOptionalText("optional password hint");
                // Cancelling the hint dialog returns the sentinel string and stops the send; an
                // empty hint comes back as null and the email goes out without one.
                if(hint != null && hint.equals("<<$$SECURESEND$$__$$NULL_OPTION$$__$$SECURESEND$$>>")) {
                    this.updateStatus(Integer.valueOf(3));
                    return;
                }

                // The recipient is lowercased both for sending and for the history entry, so both
                // hold the same form.
                EmailSender sender = new EmailSender(this.buildResult(), recipientAddress.toLowerCase(), hint, inputType, this.legacy, attachmentPath);
                // transport is a static field of EmailSender that is connected, used and closed
                // for each send; the catch closes it again in case the failure came after connect.
                EmailSender.transport.connect();
                EmailSender.transport.sendMessage(sender.message, sender.message.getRecipients(Message.RecipientType.TO));
                EmailSender.transport.close();
                MainFrame.getAccount();
                CredentialStore.addToHistory(recipientAddress.toLowerCase());
                SecureSend.logAndStart("Email Delivered To " + recipientAddress);
                JOptionPane.showMessageDialog(null, "Email Delivered To " + recipientAddress, "SecureSend", 1);
            } else {
                this.updateStatus(Integer.valueOf(3));
            }
        } catch (Exception ex) {
            try {
                EmailSender.transport.close();
            } catch (Exception closeEx) {}
            JOptionPane.showMessageDialog(null, "There Was An Error Sending Your Message", "SecureSend", 0);
            this.updateStatus(Integer.valueOf(3));
        }

    }

    /**
     * Binds the range min to max of data and the progressParts slot index to a new
     * EncryptChunkTask for this job.
     */
    private Callable createEncryptChunk(int min, int max, String data, int index) {
        return new EncryptChunkTask(this, min, max, data, index);
    }

    /**
     * Returns cipher.wrap of a random 3-character prefix plus the data; unless light, the prefixed
     * text first passes chunk by chunk through EncryptChunkTask and the outputs are joined in
     * submit order. Returns null and reports level 2 when aborted, interrupted or on any failure,
     * including a failed chunk task, whose error future.get rethrows.
     */
    protected final String encrypt(String data) {
        if(this.isAborted().booleanValue()) {
            this.updateStatus(Integer.valueOf(2));
            return null;
        } else {
            try {
                String output;
                if(!this.light) {
                    output = "";
                    // The prefix is added before splitting, so it lands in the first chunk;
                    // decrypt removes exactly three characters after rejoining.
                    data = this.randomKeyPrefix() + data;
                    // One task per processor; the last task takes the remainder of the input
                    int nThreads = Runtime.getRuntime().availableProcessors();
                    // Core and maximum sizes match, so the pool keeps nThreads threads and queues
                    // the rest without bound.
                    ExecutorService executor = new ThreadPoolExecutor(nThreads, nThreads, 1L, TimeUnit.SECONDS, new LinkedBlockingQueue());
                    Integer dataLength = Integer.valueOf(data.length());
                    // Integer division; Math.round on the int result changes nothing. With 4
                    // processors and 103 characters, 103 > 16, so tasks cover 0-25, 25-50 and
                    // 50-75 and the last task covers 75-103.
                    Integer chunkSize = Integer.valueOf(Math.round(dataLength.intValue() / nThreads));
                    ArrayList futures = new ArrayList();
                    Integer chunkRange = Integer.valueOf(0);
                    Integer threadId;
                    // Input of at most nThreads squared characters, such as 10 characters on 4
                    // processors, goes to one task with index 0.
                    if(data.length() > nThreads * nThreads) {
                        for(threadId = Integer.valueOf(1); threadId.intValue() < nThreads; threadId = Integer.valueOf(threadId.intValue() + 1)) {
                            this.progressParts.add(Integer.valueOf(0));
                            Callable task = this.createEncryptChunk(chunkRange.intValue(), chunkRange.intValue() + chunkSize.intValue(), data, threadId.intValue() - 1);
                            chunkRange = Integer.valueOf(chunkRange.intValue() + chunkSize.intValue());
                            futures.add(executor.submit(task));
                        }
                    } else {
                        threadId = Integer.valueOf(1);
                    }

                    this.progressParts.add(Integer.valueOf(0));
                    Callable lastTask = this.createEncryptChunk(chunkRange.intValue(), dataLength.intValue(), data, threadId.intValue() - 1);
                    futures.add(executor.submit(lastTask));
                    // Accepts no more tasks but lets submitted ones finish, so isTerminated turns
                    // true once all are done.
                    executor.shutdown();
                    long startTime = System.currentTimeMillis();
                    String timeRemaining = "Calculating Time Remaining...";
                    Integer tick = Integer.valueOf(0);

                    // Polls at most once a second, since awaitTermination returns early when all
                    // tasks end, and checks for an interrupt each time so a cancel stops the
                    // workers with shutdownNow.
                    while(!executor.isTerminated()) {
                        try {
                            if(Thread.currentThread().isInterrupted()) {
                                executor.shutdownNow();
                                this.updateStatus(Integer.valueOf(2));
                                return null;
                            }

                            executor.awaitTermination(1L, TimeUnit.SECONDS);
                            tick = Integer.valueOf(tick.intValue() + 1);
                            Integer percent = Integer.valueOf(0);
                            // Progress is posted only when there is one slot per processor, as on
                            // the split path or with a single processor; the slots are averaged by
                            // integer division.
                            if(this.progressParts.size() == nThreads) {
                                Iterator parts = this.progressParts.iterator();

                                while(parts.hasNext()) {
                                    Integer part = (Integer)parts.next();
                                    percent = Integer.valueOf(percent.intValue() + part.intValue());
                                }

                                percent = Integer.valueOf(Math.round(percent.intValue() / nThreads));
                                Double elapsedMinutes;
                                Integer minutesLeft;
                                // Recomputed every tenth poll once percent exceeds 1, as elapsed /
                                // ((percent - 1) / 100) - elapsed: 5 minutes at 26 percent gives 5
                                // / 0.25 - 5 = 15, shown as "Around 15 Minutes Remaining". Values
                                // under 2 read as less than a minute, and values over 120 are
                                // shown in whole hours, so 150 becomes 2.
                                if(percent.intValue() > 1 && tick.intValue() % 10 == 0) {
                                    elapsedMinutes = Double.valueOf((System.currentTimeMillis() - startTime) / 60000.0D);
                                    minutesLeft = Integer.valueOf((int)Math.ceil(elapsedMinutes.doubleValue() / ((double)(percent.intValue() - 1) / 100.0D) - elapsedMinutes.doubleValue()));
                                    if(minutesLeft.intValue() < 2) {
                                        timeRemaining = "Less Than A Minute Remaining";
                                    } else if(minutesLeft.intValue() > 120) {
                                        timeRemaining = "Around " + Math.round(minutesLeft.intValue() / 60) + " Hours Remaining";
                                    } else {
                                        timeRemaining = "Around " + minutesLeft + " Minutes Remaining";
                                    }
                                }

                                // Progress goes to the event thread; the worker loop never touches
                                // Swing directly.
                                SwingUtilities.invokeLater(new EncryptProgressTask(percent, timeRemaining));
                            }
                        } catch (InterruptedException ex) {
                            // Interrupted while waiting: the job is marked aborted, workers are
                            // cancelled and the interrupt flag is restored so later isAborted
                            // calls still see it.
                            this.aborted = Boolean.valueOf(true);
                            executor.shutdownNow();
                            Thread.currentThread().interrupt();
                            this.updateStatus(Integer.valueOf(2));
                            return null;
                        }
                    }

                    // Futures are read in submit order, so outputs join in input order; every task
                    // has ended by now, so get does not wait.
                    for(int i = 0; i < futures.size(); ++i) {
                        String result = ((Future)futures.get(i)).get().toString();
                        output = output + result;
                    }

                    SwingUtilities.invokeLater(new EncryptDoneTask());
                } else {
                    // Light mode skips chunk processing; only the prefix and the final wrap apply.
                    output = this.randomKeyPrefix() + data;
                }

                return this.cipher.wrap(output);
            } catch (Exception ex) {
                this.updateStatus(Integer.valueOf(2));
                return null;
            }
        }
    }

    /**
     * Binds the range min to max of data and the progressParts slot index to a new
     * DecryptChunkTask for this job.
     */
    private Callable createDecryptChunk(int min, int max, String data, int index) {
        return new DecryptChunkTask(this, min, max, data, index);
    }

    /**
     * Reverses encrypt: the whole input is unwrapped first, then, unless light, split and
     * processed by DecryptChunkTask with the same split, polling and time estimate as encrypt.
     * Fails with null and level 2 like encrypt; output shorter than three characters makes
     * substring throw and ends the same way, while exactly three gives an empty string.
     */
    protected final String decrypt(String data) {
        if(this.isAborted().booleanValue()) {
            this.updateStatus(Integer.valueOf(2));
            return null;
        } else {
            try {
                String output;
                if(!this.light) {
                    output = "";
                    if(this.keySet) {
                        // unwrapWithKey is chosen when setKey supplied the key rather than the
                        // prompt.
                        data = this.cipher.unwrapWithKey(data);
                    } else {
                        data = this.cipher.unwrap(data);
                    }

                    // One task per processor; the last task takes the remainder of the input
                    int nThreads = Runtime.getRuntime().availableProcessors();
                    ExecutorService executor = new ThreadPoolExecutor(nThreads, nThreads, 1L, TimeUnit.SECONDS, new LinkedBlockingQueue());
                    Integer dataLength = Integer.valueOf(data.length());
                    Integer chunkSize = Integer.valueOf(Math.round(dataLength.intValue() / nThreads));
                    ArrayList futures = new ArrayList();
                    Integer chunkRange = Integer.valueOf(0);
                    Integer threadId;
                    // Same split rule as encrypt, applied to the unwrapped text, whose length may
                    // differ from the input's.
                    if(data.length() > nThreads * nThreads) {
                        for(threadId = Integer.valueOf(1); threadId.intValue() < nThreads; threadId = Integer.valueOf(threadId.intValue() + 1)) {
                            this.progressParts.add(Integer.valueOf(0));
                            Callable task = this.createDecryptChunk(chunkRange.intValue(), chunkRange.intValue() + chunkSize.intValue(), data, threadId.intValue() - 1);
                            chunkRange = Integer.valueOf(chunkRange.intValue() + chunkSize.intValue());
                            futures.add(executor.submit(task));
                        }
                    } else {
                        threadId = Integer.valueOf(1);
                    }

                    this.progressParts.add(Integer.valueOf(0));
                    Callable lastTask = this.createDecryptChunk(chunkRange.intValue(), dataLength.intValue(), data, threadId.intValue() - 1);
                    futures.add(executor.submit(lastTask));
                    executor.shutdown();
                    long startTime = System.currentTimeMillis();
                    String timeRemaining = "Calculating Time Remaining...";
                    Integer tick = Integer.valueOf(0);

                    while(!executor.isTerminated()) {
                        try {
                            if(Thread.currentThread().isInterrupted()) {
                                executor.shutdownNow();
                                this.updateStatus(Integer.valueOf(2));
                                return null;
                            }

                            executor.awaitTermination(1L, TimeUnit.SECONDS);
                            tick = Integer.valueOf(tick.intValue() + 1);
                            Integer percent = Integer.valueOf(0);
                            if(this.progressParts.size() == nThreads) {
                                Iterator parts = this.progressParts.iterator();

                                while(parts.hasNext()) {
                                    Integer part = (Integer)parts.next();
                                    percent = Integer.valueOf(percent.intValue() + part.intValue());
                                }

                                percent = Integer.valueOf(Math.round(percent.intValue() / nThreads));
                                Double elapsedMinutes;
                                Integer minutesLeft;
                                if(percent.intValue() > 1 && tick.intValue() % 10 == 0) {
                                    elapsedMinutes = Double.valueOf((System.currentTimeMillis() - startTime) / 60000.0D);
                                    minutesLeft = Integer.valueOf((int)Math.ceil(elapsedMinutes.doubleValue() / ((double)(percent.intValue() - 1) / 100.0D) - elapsedMinutes.doubleValue()));
                                    if(minutesLeft.intValue() < 2) {
                                        timeRemaining = "Less Than A Minute Remaining";
                                    } else if(minutesLeft.intValue() > 120) {
                                        timeRemaining = "Around " + Math.round(minutesLeft.intValue() / 60) + " Hours Remaining";
                                    } else {
                                        timeRemaining = "Around " + minutesLeft + " Minutes Remaining";
                                    }
                                }

                                SwingUtilities.invokeLater(new DecryptProgressTask(percent, timeRemaining));
                            }
                        } catch (InterruptedException ex) {
                            // aborted is set by the updateStatus call below rather than directly.
                            executor.shutdownNow();
                            Thread.currentThread().interrupt();
                            this.updateStatus(Integer.valueOf(2));
                            return null;
                        }
                    }

                    for(int i = 0; i < futures.size(); ++i) {
                        String result = ((Future)futures.get(i)).get().toString();
                        output = output + result;
                    }

                    SwingUtilities.invokeLater(new DecryptDoneTask(this));
                } else if(this.keySet) {
                    output = this.cipher.unwrapWithKey(data);
                } else {
                    output = this.cipher.unwrap(data);
                }

                // Drop the three-character random prefix added on encryption
                return output.substring(3);
            } catch (Exception ex) {
                this.updateStatus(Integer.valueOf(2));
                return null;
            }
        }
    }

    /**
     * Folds each password character into checksum, adding its code and then multiplying by it,
     * with int overflow wrapping: from 1 with "A" (65), 1 + 65 = 66 and 66 * 65 = 4290. A second
     * call on the same job keeps accumulating. cipher is then initialised for the operation with
     * the password, with true as the third argument unless legacy is set.
     */
    protected final void prepareKey() {
        int l;
        for(l = 0; l < NULL_TEXT.length(); ++l) {
            char i = NULL_TEXT.charAt(l);
            this.checksum = checksum+(int)i;
            checksum = checksum*(int)i;
        }
        cipher.init(this.operation.intValue(), NULL_TEXT, !this.legacy);
    }

    /**
     * Takes the first 3 Base64 characters of a key derived from a fresh random UUID, giving a
     * random prefix for each encryption; needs keyGenerator initialised, as execute does first.
     */
    private String randomKeyPrefix() {
        String prefix = Base64.encodeBase64String(this.keyGenerator.deriveKey(UUID.randomUUID().toString()).getEncoded()).substring(0, 3);
        return prefix;
    }

    /**
     * Takes the value before the key; putting the same key again replaces the earlier value.
     */
    protected final void putDetail(String value, String key) {
        this.details.put(key, value);
    }

    /**
     * HashMap iteration order is unspecified, so with several entries their order in the result is
     * not fixed. A "key: " label appears when COMPACT_RESULT is false or when decrypting card data.
     * Entries are separated by a space when COMPACT_RESULT is set and encrypting, otherwise by
     * newlines, and trim removes the trailing separator.
     */
    final String buildResult() {
        Iterator entries = this.details.entrySet().iterator();
        String result = "";

        while(entries.hasNext()) {
            Map.Entry pairs = (Map.Entry)entries.next();
            if(!COMPACT_RESULT || this.operation == INT_ONE_B && this.inputType == INT_ONE) {
                result = result + pairs.getKey().toString() + ": ";
            }

            result = result + pairs.getValue().toString();
            if(COMPACT_RESULT && this.operation == INT_ZERO_B) {
                result = result + " ";
            } else {
                result = result + "\n";
            }
        }

        // trim also strips leading and trailing whitespace of the values themselves; with no
        // entries the result is the empty string.
        result = result.trim();
        return result;
    }

    /**
     * Supplies the password without a prompt and switches decrypt to unwrapWithKey; it must come
     * before prepareKey, which reads NULL_TEXT.
     */
    protected final void setKey(String input) {
        NULL_TEXT = input;
        keySet = true;
    }

    /**
     * Returns the whole file as one Base64 string without line breaks, or null when readFileBytes
     * cannot read it fully.
     */
    public static String encodeFileBase64(File file) {
        byte[] bytes = readFileBytes(file);
        if(bytes == null) {
            return null;
        } else {
            byte[] encoded = Base64.encodeBase64(bytes);
            return new String(encoded);
        }
    }

    /**
     * Files over Integer.MAX_VALUE bytes, the largest array length, show an error and give null.
     * The loop keeps reading because read may return fewer bytes than asked, and stops at end of
     * stream (-1); if that comes before length bytes, for example because the file shrank, the
     * result is null, as for any I/O error. try-with-resources closes the stream on every path.
     */
    private static byte[] readFileBytes(File file) {
        try (InputStream stream = new FileInputStream(file)) {
            long length = file.length();
            if(length > 2147483647L) {
                JOptionPane.showMessageDialog(null, "This File Is Too Large.", "SecureSend", 0);
                return null;
            }

            byte[] bytes = new byte[(int)length];
            int offset = 0;
            int numRead = 0;

            while(offset < bytes.length && (numRead = stream.read(bytes, offset, bytes.length - offset)) >= 0) {
                offset += numRead;
            }

            if(offset >= bytes.length) {
                return bytes;
            }

            return null;
        } catch (Exception ex) {
            return null;
        }
    }

    // Returns the header tag (extension and flags) and the encrypted body of a .securesend file
    public static String[] readEncryptedFile(File input) {
        if(input == null) {
            return null;
        }

        // Lines before the opening "<<SECURESEND_ENCRYPTED_DATA[" line are skipped. Body lines are
        // kept, each with a trailing "\n", until a line starting with the closing marker, and
        // later lines are ignored. With no opening line the result is {null, ""}; a read error
        // gives null.
        try (BufferedReader br = new BufferedReader(new FileReader(input))) {
            String extension = null;
            StringBuilder text = new StringBuilder();
            String line = br.readLine();
            boolean inData = false;

            while(line != null) {
                if(inData) {
                    if(line.startsWith("SECURESEND_ENCRYPTED_DATA[")) {
                        br.readLine();
                        break;
                    }

                    text.append(line);
                    text.append("\n");
                    line = br.readLine();
                } else {
                    if(line.startsWith("<<SECURESEND_ENCRYPTED_DATA[")) {
                        inData = true;
                        // The tag is the text between the marker and the line's first "]", e.g.
                        // "pdf-securesendlight"; a header without "]" makes substring throw, so
                        // the method returns null.
                        extension = line.substring(line.indexOf("<<SECURESEND_ENCRYPTED_DATA[") + "<<SECURESEND_ENCRYPTED_DATA[".length(), line.indexOf("]"));
                    }

                    line = br.readLine();
                }
            }

            return new String[]{extension, text.toString()};
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Shows a BusyIndicator window of the given type while asking for text prefilled with def.
     * Returns the entry, or null after level 2 on Cancel (index 1), a closed dialog (-1), empty
     * input or failure. closeWindow runs on every path, including the finally block.
     */
    public final String promptForText(String message, String def, String busyMessage, Integer type) {
        new BusyIndicator(busyMessage);
        JWindow window = BusyIndicator.createWindow(type);
        JTextField textField = null;
        String text = null;

        try {
            textField = new JTextField(20);
            textField.addAncestorListener(new FocusOnShowListener());
            textField.setText(def);
            JPanel promptPanel = new JPanel(new GridLayout(2, 1));
            promptPanel.add(new JLabel("Enter " + message));
            promptPanel.add(textField);
            Object[] options = new Object[]{"Continue", "Cancel"};
            int selectedOption = JOptionPane.showOptionDialog(null, promptPanel, "SecureSend", 2, 3, null, options, options[0]);
            if(selectedOption == 2 || selectedOption == -1 || selectedOption == 1) {
                this.updateStatus(Integer.valueOf(2));
                return null;
            }

            text = textField.getText();
            BusyIndicator.closeWindow(window);
            if(text != null && !"".equals(text)) {
                return text;
            }

            this.updateStatus(Integer.valueOf(2));
        } catch (Exception ex) {
            BusyIndicator.closeWindow(window);
            this.updateStatus(Integer.valueOf(2));
        } finally {
            BusyIndicator.closeWindow(window);
        }

        BusyIndicator.closeWindow(window);
        return null;
    }

    /**
     * Callers must tell three outcomes apart: the typed text, null when the field is left empty or
     * an exception occurs, and the NULL_OPTION sentinel string when the user cancels or closes the
     * dialog. Status is left unchanged, so the caller decides what a cancel means.
     */
    public static String promptOptionalText(String message) {
        JTextField textField = null;
        String text = null;

        try {
            textField = new JTextField(20);
            textField.addAncestorListener(new FocusOnShowListener());
            JPanel promptPanel = new JPanel(new GridLayout(2, 1));
            promptPanel.add(new JLabel("Enter " + message));
            promptPanel.add(textField);
            Object[] options = new Object[]{"Continue", "Cancel"};
            int selectedOption = JOptionPane.showOptionDialog(null, promptPanel, "SecureSend", 2, 3, null, options, options[0]);
            if(selectedOption != 2 && selectedOption != -1 && selectedOption != 1) {
                text = textField.getText();
                return text != null && !"".equals(text)?text:null;
            } else {
                text = "<<$$SECURESEND$$__$$NULL_OPTION$$__$$SECURESEND$$>>";
                return text;
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Continue is the only button, so closing the dialog (-1) is the only way to cancel. Returns
     * the password, or null after level 2 when the dialog is closed, the field is left empty or
     * showing it fails.
     */
    private String promptPassword() {
        JPasswordField textField = null;

        try {
            textField = new JPasswordField(20);
            textField.addAncestorListener(new FocusOnShowListener());
            JPanel promptPanel = new JPanel(new GridLayout(2, 1));
            promptPanel.add(new JLabel("Enter password"));
            promptPanel.add(textField);
            textField.requestFocusInWindow();
            Object[] options = new Object[]{"Continue"};
            int selectedOption = JOptionPane.showOptionDialog(null, promptPanel, "SecureSend", 2, 3, null, options, options[0]);
            if(selectedOption != 2 && selectedOption != -1 && selectedOption != 1) {
                String password = new String(textField.getPassword());
                if(!"".equals(password)) {
                    return password;
                }

                this.updateStatus(Integer.valueOf(2));
            } else {
                this.updateStatus(Integer.valueOf(2));
            }
        } catch (Exception ex) {
            this.updateStatus(Integer.valueOf(2));
        }

        return null;
    }

    /**
     * Same three outcomes as promptOptionalText; the field autocompletes from possibleValues with
     * strict matching off, so values not in the list can still be typed.
     */
    public static String promptWithSuggestions(String message, ArrayList possibleValues) {
        JTextField textField = null;
        String text = null;

        try {
            textField = new JTextField(20);
            textField.addAncestorListener(new FocusOnShowListener());
            AutoCompleteDecorator.decorate(textField, possibleValues, false);
            JPanel promptPanel = new JPanel(new GridLayout(2, 1));
            promptPanel.add(new JLabel("Enter " + message));
            promptPanel.add(textField);
            Object[] options = new Object[]{"Continue", "Cancel"};
            int selectedOption = JOptionPane.showOptionDialog(null, promptPanel, "SecureSend", 2, 3, null, options, options[0]);
            if(selectedOption != 2 && selectedOption != -1 && selectedOption != 1) {
                text = textField.getText();
                return text != null && !"".equals(text)?text:null;
            } else {
                text = "<<$$SECURESEND$$__$$NULL_OPTION$$__$$SECURESEND$$>>";
                return text;
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Narrows promptWithSuggestions' three outcomes to two: the text, or null after level 2 for
     * cancel, empty input or failure.
     */
    private String promptRequired(String message, ArrayList possibleValues) {
        String text = null;

        try {
            text = promptWithSuggestions(message, possibleValues);
            if(text != null && !"".equals(text)) {
                if("<<$$SECURESEND$$__$$NULL_OPTION$$__$$SECURESEND$$>>".equals(text)) {
                    this.updateStatus(Integer.valueOf(2));
                    return null;
                } else {
                    return text;
                }
            } else {
                this.updateStatus(Integer.valueOf(2));
                return null;
            }
        } catch (Exception ex) {
            this.updateStatus(Integer.valueOf(2));
            return null;
        }
    }

    /**
     * Like promptForText without the busy window: returns the edited text, or null after level 2
     * on cancel, close, empty input or failure.
     */
    public final String promptWithDefault(String message, String defaultText) {
        JTextField textField = null;

        try {
            textField = new JTextField(20);
            textField.addAncestorListener(new FocusOnShowListener());
            textField.setText(defaultText);
            JPanel promptPanel = new JPanel(new GridLayout(2, 1));
            promptPanel.add(new JLabel("Enter " + message));
            promptPanel.add(textField);
            Object[] options = new Object[]{"Continue", "Cancel"};
            int selectedOption = JOptionPane.showOptionDialog(null, promptPanel, "SecureSend", 2, 3, null, options, options[0]);
            if(selectedOption != 2 && selectedOption != -1 && selectedOption != 1) {
                String text = textField.getText();
                if(text != null && !"".equals(text)) {
                    return text;
                }

                this.updateStatus(Integer.valueOf(2));
            } else {
                this.updateStatus(Integer.valueOf(2));
            }
        } catch (Exception ex) {
            this.updateStatus(Integer.valueOf(2));
        }

        return null;
    }

    /**
     * An interrupt on the calling thread marks the job aborted for good, so the abort still holds
     * after the interrupt flag is cleared.
     */
    private Boolean isAborted() {
        if(Thread.currentThread().isInterrupted()) {
            this.aborted = Boolean.valueOf(true);
        }

        return this.aborted;
    }
}
