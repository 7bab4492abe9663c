/*
 * Keeps the user's email address, password and license key as single encrypted lines in files
 * under the user's application-support container, plus a recipient history stored as a serialized
 * list in a fourth file. Each getter either reads and decrypts an existing file or, when allowed,
 * creates the file, asks the user through a Swing dialog, stores the encrypted answer and returns
 * it. The static ciphers must be configured by initialize before any getter runs. A null
 * decryption result makes a getter delete the email and password files through clearSecrets.
 */
package com.norsarix.securesend.job;

import com.norsarix.securesend.core.CryptoConstants;
import com.norsarix.securesend.ui.FocusOnShowListener;

import java.awt.Desktop;
import java.awt.GridLayout;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public final class CredentialStore extends CryptoConstants {

	/**
	 * The four paths share one directory and differ only in their numeric suffix; the getters and
	 * loadHistory create that directory on first use with mkdirs.
	 */
	private static final String emailFile = System.getProperty("user.home") + "/Library/Containers/com.norsarix.securesend/Data/Library/Application Support/SecureSend/com.norsarix.securesend.txt.1";
	private static final String passwordFile = System.getProperty("user.home") + "/Library/Containers/com.norsarix.securesend/Data/Library/Application Support/SecureSend/com.norsarix.securesend.txt.2";
	private static final String historyFile = System.getProperty("user.home") + "/Library/Containers/com.norsarix.securesend/Data/Library/Application Support/SecureSend/com.norsarix.securesend.txt.3";
	private static final String licenseFile = System.getProperty("user.home") + "/Library/Containers/com.norsarix.securesend/Data/Library/Application Support/SecureSend/com.norsarix.securesend.txt.4";
	
	/**
	 * In this class encrypt is called only on primaryCrypter and decrypt only on secondaryCrypter,
	 * so stored lines are written by one instance and read back by the other.
	 */
	private static final Cipher2 primaryCrypter = new Cipher2();
	private static final Cipher2 secondaryCrypter = new Cipher2();
	
	/**
	 * Configures both ciphers with the same key and flag but different first arguments (INT_ZERO_B
	 * and INT_ONE_B); the getters call encrypt and decrypt on these instances, so this has to run
	 * first.
	 */
	public static void initialize() {
		primaryCrypter.configure(INT_ZERO_B, CryptoConstants.ENCRYPTED_KEY, true);
		secondaryCrypter.configure(INT_ONE_B, CryptoConstants.ENCRYPTED_KEY, true);
	}
	
	/**
	 * Builds a two-row panel with a label and a text field, attaches FocusOnShowListener to the
	 * field, and returns the field's text after the dialog closes; null is returned only if
	 * building or showing the dialog throws.
	 */
	private static String promptForText(String prompt) {
		try {
			final JTextField textField = new JTextField(20);
			JPanel panel = new JPanel(new GridLayout(2,1));
			textField.addAncestorListener( new FocusOnShowListener() );
			panel.add( new JLabel("Enter " + prompt) );
			panel.add(textField);
			final Object[] options = { "Continue", "Cancel" };
			JOptionPane.showOptionDialog( null, panel, "SecureSend", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
			return textField.getText();
		}catch (Exception e){
			return null;
		}
	}
	
	/**
	 * Same panel as promptForText, but showOptionDialog returns the index of the pressed option,
	 * so n == 1 is the second button: it opens the purchase page in the default browser and
	 * returns the purchase marker string instead of the typed text. Any exception, including a
	 * failed browse call, yields null.
	 */
	private static String promptForLicenseKey(String prompt) {
		try {
			JTextField textField = new JTextField(20);
			JPanel panel = new JPanel(new GridLayout(2,1));
			textField.addAncestorListener( new FocusOnShowListener() );
			panel.add( new JLabel("Enter " + prompt) );
			panel.add(textField);
			Object[] options = { "Continue", "Purchase" };
			int n = JOptionPane.showOptionDialog( null, panel, "SecureSend", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
			if (n == 1) {	
				URI uri = URI.create("http://sites.fastspring.com/example-store/product/example-product");
			    Desktop.getDesktop().browse(uri);
			    return "<<$Purchase$>>";
			}
			return textField.getText();
		}catch (Exception e){
			return null;
		}
	}
	
	/**
	 * Uses a JPasswordField with a single Continue option and turns the char array from
	 * getPassword into a String; null only when an exception occurs.
	 */
	private static String promptForPassword() {
		try {
			JPasswordField textField = new JPasswordField(20);
			JPanel panel = new JPanel(new GridLayout(2,1));
			textField.addAncestorListener( new FocusOnShowListener() );
			panel.add( new JLabel("Enter password"));
			panel.add(textField);
			Object[] options = { "Continue"};
			JOptionPane.showOptionDialog( null, panel, "SecureSend", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
			return new String(textField.getPassword());		
		}catch (Exception e){
			return null;
		}
	}
	
	/**
	 * File.delete returns false rather than throwing when a file is absent, and the result is
	 * ignored, so this can be called whether or not the secrets exist.
	 */
	public static void clearSecrets() {
		(new File(emailFile)).delete();
		(new File(passwordFile)).delete();
	}
	
	/**
	 * After this, getLicenseKey prompts again and loadHistory recreates an empty history file on
	 * its next call.
	 */
	public static void clearAllStored() {
		clearSecrets();
		(new File(historyFile)).delete();
		(new File(licenseFile)).delete();
	}
	
	@SuppressWarnings({ "unchecked" })
	public static void addToHistory(String recipientEmail) {
		try {
			// A null recipient or the null-option marker leaves the history file untouched.
			if (recipientEmail == null) { return; }
			if (recipientEmail.equals("<<$$SECURESEND$$__$$NULL_OPTION$$__$$SECURESEND$$>>")) { return; }
			ObjectOutputStream historyOut;
			// Reads the whole list, appends the new address (duplicates are kept) and rewrites the
			// file with one fresh ObjectOutputStream, so the file always holds exactly one
			// serialized ArrayList; any exception is swallowed and the entry is lost.
			ArrayList<String> history = loadHistory();
			history.add(recipientEmail);
			historyOut = new ObjectOutputStream(new FileOutputStream(historyFile));
			historyOut.writeObject(history);
			historyOut.close();
		} catch (Exception e) { }
	}

	@SuppressWarnings("unchecked")
	private static void resetHistory() {
		try {
			ObjectOutputStream historyOut;
			ArrayList<String> history = new ArrayList<String>();
			historyOut = new ObjectOutputStream(new FileOutputStream(historyFile));
			historyOut.writeObject(history);
			historyOut.close();
		} catch (Exception e) {	}
	}
	
	@SuppressWarnings("unchecked")
	public static ArrayList<String> loadHistory() {
		try {
			File blah;
			if (!(blah=new File(historyFile)).exists()) {
				blah.getParentFile().mkdirs();
				blah.createNewFile();
				resetHistory();
				return new ArrayList<String>();
			}
			ObjectInputStream bar;
			try (FileInputStream in = new FileInputStream(historyFile)) {
				bar = new ObjectInputStream(in);
				return (ArrayList<String>) bar.readObject();
			}
		} catch (EOFException e) { resetHistory(); return new ArrayList<String>();
		} catch (Exception a) { return new ArrayList<String>(); }
	}
	
	/**
	 * With no stored file and billing false, returns null without prompting; with billing true,
	 * prompts for the address and saves it encrypted.
	 */
	public static String getEmailAddress(boolean billing) throws IOException {
		File blah;
		if (!(blah=new File(emailFile)).exists()) {
			if (!billing) {
				return null;
			}
			blah.getParentFile().mkdirs();
			blah.createNewFile();
			String strPrompt = promptForText("your email");
			// A null prompt result or the null-option marker returns null without writing, leaving
			// the newly created file empty.
			if (strPrompt == null || strPrompt.equals("<<$$SECURESEND$$__$$NULL_OPTION$$__$$SECURESEND$$>>")) {
				return null;
			}
			PrintWriter writer = new PrintWriter(emailFile, "UTF-8");
			writer.println(primaryCrypter.encrypt(strPrompt));
			writer.close();
			return strPrompt;
		}
		// Only the first line is read, matching the single println used when saving.
		BufferedReader strIn = new BufferedReader(new FileReader(emailFile));
		String strToConvert = strIn.readLine();
		strIn.close();
		String toReturn;
		// A null from decrypt deletes the email and password files, and that null is returned to
		// the caller.
		if ((toReturn = secondaryCrypter.decrypt(strToConvert)) == null) {
			clearSecrets();
		}
		return toReturn;
	}
	
	/**
	 * Unlike the other getters there is no flag, so a missing license file always leads to the
	 * license prompt.
	 */
	public static String getLicenseKey() throws IOException {
		File blah;
		if (!(blah=new File(licenseFile)).exists()) {
			blah.getParentFile().mkdirs();
			blah.createNewFile();
			String strPrompt = promptForLicenseKey("your license key");
			if (strPrompt == null || strPrompt.equals("<<$$SECURESEND$$__$$NULL_OPTION$$__$$SECURESEND$$>>")) {
				return null;
			}
			PrintWriter writer = new PrintWriter(licenseFile, "UTF-8");
			writer.println(primaryCrypter.encrypt(strPrompt));
			writer.close();
			return strPrompt;
		}
		BufferedReader strIn = new BufferedReader(new FileReader(licenseFile));
		String strToConvert = strIn.readLine();
		strIn.close();
		String toReturn;
		// A failed decrypt calls clearSecrets, which removes the email and password files while
		// the license file itself stays in place.
		if ((toReturn = secondaryCrypter.decrypt(strToConvert)) == null) {
			clearSecrets();
		}
		return toReturn;
	}
	
	/**
	 * create false returns null when nothing is stored; create true asks through the masked
	 * password field and saves the encrypted answer.
	 */
	public static String getPassword(boolean create) throws IOException {
		File blah;
		if (!(blah=new File(passwordFile)).exists()) {
			if (!create) {
				return null;
			}
			blah.getParentFile().mkdirs();
			blah.createNewFile();
			String strPrompt = promptForPassword();
			PrintWriter writer = new PrintWriter(passwordFile, "UTF-8");
			writer.println(primaryCrypter.encrypt(strPrompt));
			writer.close();
			return strPrompt;
		}
		BufferedReader strIn = new BufferedReader(new FileReader(passwordFile));
		String strToConvert = strIn.readLine();
		strIn.close();
		String toReturn;
		if ((toReturn = secondaryCrypter.decrypt(strToConvert)) == null) {
			clearSecrets();
		}
		return toReturn;
	}
	
}
