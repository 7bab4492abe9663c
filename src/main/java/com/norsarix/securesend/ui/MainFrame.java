/*
 * Builds and runs the main Swing window, with an encrypt tab, a decrypt tab and a Transporter tab
 * for online messages. Nearly all state is static and kept in pairs, one per tab: text area,
 * button, progress bar, CipherJob, loaded file data, output file name and worker thread. The small
 * helpers pick one member of each pair from the selected tab index (0 encrypt, 1 decrypt), so
 * every call acts on whichever tab is showing. A run goes like this: a button handler sets
 * operation, then showBusy, then toggleProcessing(false), which builds a CipherJob and starts a
 * StartupTask thread; showResult and refreshView then display the output and enable the Result
 * menu, and clearInput with reset returns the tab to its start state. On the Transporter side,
 * setLoggedIn and loadMessages start background tasks, checkForIncomingMessages signs in and fills
 * the messages map, and openMessage passes one entry to an IncomingMessageTask.
 */
package com.norsarix.securesend.ui;

import com.norsarix.securesend.SecureSend;
import com.norsarix.securesend.core.BaseConstants;
import com.norsarix.securesend.job.CipherJob;
import com.norsarix.securesend.job.CredentialStore;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Toolkit;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.apache.commons.io.FilenameUtils;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Main window of SecureSend. Holds the Encrypt, Decrypt and Transporter tabs
 * and handles menu and button click events.
 */
public final class MainFrame extends javax.swing.JFrame {

	/**
	 * Values for mode. setMode, updateTitle and refreshView compare mode against these, and mode
	 * is passed to every CipherJob as its first argument.
	 */
	static final Integer TEXT_MODE = BaseConstants.INT_ZERO;
	static final Integer CARD_MODE = BaseConstants.INT_ONE;

	/**
	 * Values for operation, passed to CipherJob as the action. A null operation is the idle state
	 * that reset and clearInput depend on.
	 */
	static final Integer ENCRYPT_ACTION = BaseConstants.INT_ZERO_B;
	static final Integer DECRYPT_ACTION = BaseConstants.INT_ONE_B;

	/**
	 * Stays null until the first reset, which sets it to TEXT_MODE.
	 */
	private static Integer mode;
	/**
	 * Set by the action buttons before a run and cleared by clearInput. reset reads it to choose
	 * between going idle and starting a run.
	 */
	static Integer operation;

	/**
	 * loggedIn is set through setLoggedIn. session holds the token returned by signInOrRegister;
	 * it is null until sign-in succeeds and is cleared again when sign-in fails.
	 */
	static Boolean loggedIn = false;
	static String session = null;

	/**
	 * Created on first use by getAccount.
	 */
	static CredentialStore account = null;

	/**
	 * Time in milliseconds of the last message fetch. A fetch is skipped if the previous one was
	 * at most 10000 ms earlier.
	 */
	static Long lastRefresh = null;
	/**
	 * Replaced as a whole by each fetch. openMessage reads and removes entries by Integer keys 0
	 * to 5, and each value is a map holding at least "hint" and "message".
	 */
	static LinkedHashMap messages = new LinkedHashMap();

	/**
	 * Index 0 is loginButton and indexes 1 to 5 are the message buttons, matching the index that
	 * each button passes to openMessage.
	 */
	static List transporterButtons;

	/**
	 * Per-tab flag: true while the text area shows a result rather than input. It is written only
	 * by setResultHint.
	 */
	static Boolean encryptShowingResult = false;
	static Boolean decryptShowingResult = false;

	/**
	 * Jobs built by toggleProcessing and used by the Result menu through getCurrentJob. A non-null
	 * data field means a file was loaded, and the job is then built from that data instead of the
	 * typed text.
	 */
	private static CipherJob encryptJob;
	private static CipherJob decryptJob;
	private static String encryptData = null;
	public static String encryptFileName = null;
	private static String decryptData = null;
	public static String decryptFileName = null;

	/**
	 * A new thread is stored here on each run; toggleProcessing(true) interrupts the one for the
	 * current tab.
	 */
	private static Thread encryptWorker;
	private static Thread decryptWorker;

	/**
	 * Guards checkForIncomingMessages so only one refresh runs at a time. It is volatile because
	 * worker threads and the event thread both read and write it.
	 */
	static volatile Boolean refreshing = false;
	/**
	 * Toggled from the File menu and also set by openFile from a file's tag. It is passed to every
	 * CipherJob.
	 */
	static Boolean legacyMode = false;
	/**
	 * Chosen in openFile for large files. It reaches CipherJob only when file data is loaded,
	 * because typed-text jobs always pass false.
	 */
	private static Boolean lightEncryption = false;

	static JRadioButtonMenuItem creditCardItem;
	static JMenuItem copyItem;
	static JButton decryptButton;
	JPanel decryptPanel;
	static JButton encryptButton;
	JPanel encryptPanel;
	JMenuItem helpItem;
	private static JMenu fileMenu;
	private JMenu helpMenu;
	public static JLabel encryptHintLabel;
	public static JLabel decryptHintLabel;
	private JMenuBar menuBar;
	private JScrollPane encryptScroll;
	private JScrollPane decryptScroll;
	JMenuItem legacyItem;
	static JMenuItem emailItem;
	static JMenuItem mainMenuItem;
	static JMenu modeMenu;
	JLabel transporterStatusLabel;
	static JMenuItem onlineItem;
	JMenuItem openItem;
	private JMenuItem resetItem;
	private static JMenu resultMenu;
	static JMenuItem saveItem;
	JMenuItem sendItem;
	JMenuItem websiteItem;
	public static JProgressBar encryptProgress;
	public static JProgressBar decryptProgress;
	public static JLabel encryptTitleLabel;
	public static JLabel decryptTitleLabel;
	private static javax.swing.JLabel transporterTitleLabel;
	JButton loginButton;
	JButton messageButton1;
	JButton messageButton2;
	JButton messageButton3;
	JButton messageButton4;
	JButton messageButton5;
	static JTabbedPane tabbedPane;
	/**
	 * Runs as a field initializer, so the handler exists before the constructor body starts.
	 */
	TransferHandler transferHandler = createTransferHandler();
	protected static JTextArea encryptTextArea;
	private static JTextArea decryptTextArea;
	static JRadioButtonMenuItem textModeItem;
	private JPanel transporterPanel;

	/**
	 * Creates the store on first use and calls the static initialize once. Callers ignore the
	 * returned object and then call static CredentialStore methods, so they call this for its
	 * setup side effect.
	 */
	public static CredentialStore getAccount() {
		if (account == null) {
			account = new CredentialStore();
			CredentialStore.initialize();
		}
		return account;
	}

	/**
	 * Wraps the component in a FileDropHandler that is given this frame, so drops can reach
	 * openFile or openText.
	 */
	private DropTarget createDropTarget(Component acomponent) {
		return new DropTarget(acomponent, new FileDropHandler(this, acomponent));
	}

	TransferHandler createTransferHandler() {
		return new FileDropTransferHandler(this);
	}

	protected static Integer getMode() {
		return mode;
	}

	/**
	 * Keeps the two radio items exclusive by clearing the other one. Card mode shows a read-only
	 * placeholder in the encrypt area. Switching back to text clears the area only if the
	 * placeholder is still there, so typed text is kept.
	 */
	private static void setMode(Integer amode) {
		mode = amode;
		if (mode == TEXT_MODE) {
			creditCardItem.setSelected(false);
			if ("<<Press Encrypt To Enter Card Data>>"
					.equals(encryptTextArea.getText())) {
				encryptTextArea.setText(null);
				encryptTextArea.setEditable(true);
			}
		} else if (mode == CARD_MODE) {
			textModeItem.setSelected(false);
			encryptTextArea.setText("<<Press Encrypt To Enter Card Data>>");
			encryptTextArea.setEditable(false);
		}
	}

	public static void setOperation(Integer aoperation) {
		operation = aoperation;
	}

	/**
	 * Creates the main window.
	 */
	public MainFrame() {
		// Every component is created before any is configured, because the static helpers called
		// at the end (hideTransporterButtons, reset) reach them through the static fields.
		tabbedPane = new javax.swing.JTabbedPane();
		encryptPanel = new javax.swing.JPanel();
		encryptButton = new javax.swing.JButton();
		encryptProgress = new javax.swing.JProgressBar();
		encryptTitleLabel = new javax.swing.JLabel();
		encryptScroll = new javax.swing.JScrollPane();
		encryptTextArea = new javax.swing.JTextArea();
		encryptHintLabel = new javax.swing.JLabel();
		decryptPanel = new javax.swing.JPanel();
		decryptButton = new javax.swing.JButton();
		decryptProgress = new javax.swing.JProgressBar();
		decryptTitleLabel = new javax.swing.JLabel();
		decryptScroll = new javax.swing.JScrollPane();
		decryptTextArea = new javax.swing.JTextArea();
		decryptHintLabel = new javax.swing.JLabel();
		transporterPanel = new javax.swing.JPanel();
		transporterTitleLabel = new javax.swing.JLabel();
		transporterStatusLabel = new javax.swing.JLabel();
		loginButton = new javax.swing.JButton();
		messageButton1 = new javax.swing.JButton();
		messageButton2 = new javax.swing.JButton();
		messageButton3 = new javax.swing.JButton();
		messageButton4 = new javax.swing.JButton();
		messageButton5 = new javax.swing.JButton();
		menuBar = new javax.swing.JMenuBar();
		fileMenu = new javax.swing.JMenu();
		openItem = new javax.swing.JMenuItem();
		mainMenuItem = new javax.swing.JMenuItem();
		onlineItem = new javax.swing.JMenuItem();
		legacyItem = new javax.swing.JMenuItem();
		modeMenu = new javax.swing.JMenu();
		textModeItem = new javax.swing.JRadioButtonMenuItem();
		creditCardItem = new javax.swing.JRadioButtonMenuItem();
		resultMenu = new javax.swing.JMenu();
		copyItem = new javax.swing.JMenuItem();
		emailItem = new javax.swing.JMenuItem();
		saveItem = new javax.swing.JMenuItem();
		sendItem = new javax.swing.JMenuItem();
		helpMenu = new javax.swing.JMenu();
		helpItem = new javax.swing.JMenuItem();
		websiteItem = new javax.swing.JMenuItem();
		resetItem = new javax.swing.JMenuItem();

		// Closing the window ends the JVM.
		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		setTitle("Secure Send");
		setResizable(false);

		// Font style 0 is plain and 1 is bold, as in java.awt.Font.
		encryptButton.setFont(new java.awt.Font("Eurostile", 0, 13)); // NOI18N
		encryptButton.setText("Encrypt (Send)");
		encryptButton.setAlignmentY(0.0F);
		// Each listener only forwards to a private handler, and each handler checks that its
		// control is enabled before acting.
		encryptButton
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						encryptButtonActionPerformed(evt);
					}
				});

		encryptProgress.setVisible(false);
		encryptProgress.setAlignmentY(0.0F);
		// Starts indeterminate. setProgressIndeterminate switches it to determinate at value 0
		// when a run starts, and back again in showResult.
		encryptProgress.setIndeterminate(true);

		encryptTitleLabel
				.setFont(new java.awt.Font("Eurostile", 1, 18)); // NOI18N
		encryptTitleLabel.setText("Welcome To SecureSend");

		encryptTextArea.setColumns(20);
		encryptTextArea.setLineWrap(true);
		encryptTextArea.setRows(5);
		encryptScroll.setViewportView(encryptTextArea);

		encryptHintLabel.setFont(new java.awt.Font("Eurostile", 0, 13)); // NOI18N
		encryptHintLabel.setText("Type, Paste, Or Open To Begin");

		// Horizontal layout: one centered column with flexible gaps of at least 53 px on each
		// side, and fixed widths of 202 for the button, 366 for the scroll pane and 369 for the
		// progress bar.
		GroupLayout gl_encryptPanel = new GroupLayout(encryptPanel);
		encryptPanel.setLayout(gl_encryptPanel);
		gl_encryptPanel
				.setHorizontalGroup(gl_encryptPanel
						.createParallelGroup(GroupLayout.LEADING)
						.add(
								GroupLayout.TRAILING,
								gl_encryptPanel
										.createSequentialGroup()
										.addContainerGap(53, Short.MAX_VALUE)
										.add(
												gl_encryptPanel
														.createParallelGroup(
																GroupLayout.CENTER)
														.add(
																encryptButton,
																GroupLayout.PREFERRED_SIZE,
																202,
																GroupLayout.PREFERRED_SIZE)
														.add(
																encryptScroll,
																GroupLayout.PREFERRED_SIZE,
																366,
																GroupLayout.PREFERRED_SIZE)
														.add(
																encryptTitleLabel)
														.add(
																encryptProgress,
																GroupLayout.PREFERRED_SIZE,
																369,
																GroupLayout.PREFERRED_SIZE)
														.add(
																encryptHintLabel))
										.addContainerGap(53, Short.MAX_VALUE)));
		// Vertical layout from top to bottom: title, hint, a 20 px gap, the 117 px text area, a 22
		// px gap, the button and the progress bar.
		gl_encryptPanel
				.setVerticalGroup(gl_encryptPanel
						.createParallelGroup(GroupLayout.LEADING)
						.add(
								gl_encryptPanel
										.createSequentialGroup()
										.add(encryptTitleLabel)
										.addPreferredGap(
												LayoutStyle.RELATED)
										.add(encryptHintLabel)
										.add(20, 20, 20)
										.add(encryptScroll,
												GroupLayout.PREFERRED_SIZE,
												117, GroupLayout.PREFERRED_SIZE)
										.add(22, 22, 22)
										.add(encryptButton)
										.addPreferredGap(
												LayoutStyle.UNRELATED)
										.add(
												encryptProgress,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addContainerGap()));

		tabbedPane.addTab("Encrypt", encryptPanel);

		decryptButton.setFont(new java.awt.Font("Eurostile", 0, 13)); // NOI18N
		decryptButton.setText("Decrypt (Receive)");
		decryptButton.setAlignmentY(0.0F);
		decryptButton
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						decryptButtonActionPerformed(evt);
					}
				});

		encryptProgress.setVisible(false);
		decryptProgress.setAlignmentY(0.0F);
		decryptProgress.setIndeterminate(true);

		decryptTitleLabel
				.setFont(new java.awt.Font("Eurostile", 1, 18)); // NOI18N
		decryptTitleLabel.setText("Welcome To SecureSend");

		decryptTextArea.setColumns(20);
		decryptTextArea.setLineWrap(true);
		decryptTextArea.setRows(5);
		decryptScroll.setViewportView(decryptTextArea);

		decryptHintLabel.setFont(new java.awt.Font("Eurostile", 0, 13)); // NOI18N
		decryptHintLabel.setText("Type, Paste, Or Open To Begin");

		// Same column as the encrypt tab, except that the progress bar stretches between the gaps
		// instead of having a fixed width.
		GroupLayout gl_decryptPanel = new GroupLayout(decryptPanel);
		decryptPanel.setLayout(gl_decryptPanel);
		gl_decryptPanel
				.setHorizontalGroup(gl_decryptPanel
						.createParallelGroup(GroupLayout.LEADING)
						.add(
								GroupLayout.TRAILING,
								gl_decryptPanel
										.createSequentialGroup()
										.addContainerGap(54, Short.MAX_VALUE)
										.add(
												gl_decryptPanel
														.createParallelGroup(
																GroupLayout.CENTER)
														.add(
																decryptButton,
																GroupLayout.PREFERRED_SIZE,
																202,
																GroupLayout.PREFERRED_SIZE)
														.add(
																decryptScroll,
																GroupLayout.PREFERRED_SIZE,
																366,
																GroupLayout.PREFERRED_SIZE)
														.add(
																decryptTitleLabel)
														.add(
																decryptProgress,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.DEFAULT_SIZE,
																Short.MAX_VALUE)
														.add(
																decryptHintLabel))
										.addContainerGap(55, Short.MAX_VALUE)));
		gl_decryptPanel
				.setVerticalGroup(gl_decryptPanel
						.createParallelGroup(GroupLayout.LEADING)
						.add(
								gl_decryptPanel
										.createSequentialGroup()
										.add(decryptTitleLabel)
										.addPreferredGap(
												LayoutStyle.RELATED)
										.add(decryptHintLabel)
										.add(20, 20, 20)
										.add(decryptScroll,
												GroupLayout.PREFERRED_SIZE,
												117, GroupLayout.PREFERRED_SIZE)
										.add(22, 22, 22)
										.add(decryptButton)
										.addPreferredGap(
												LayoutStyle.UNRELATED)
										.add(
												decryptProgress,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.add(20, 20, 20)));

		tabbedPane.addTab("Decrypt", decryptPanel);

		transporterTitleLabel.setFont(new java.awt.Font("Eurostile", 1, 18)); // NOI18N
		transporterTitleLabel.setText("SecureSend Transporter");

		transporterStatusLabel.setFont(new java.awt.Font("Eurostile", 0, 14)); // NOI18N
		transporterStatusLabel.setText("No connection available");

		// Stays disabled and labelled Offline until setLoggedIn(true) runs.
		loginButton.setText("Offline");
		loginButton.setEnabled(false);
		loginButton
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						loginButtonActionPerformed(evt);
					}
				});

		// The message buttons start disabled, and the constructor also hides them through
		// hideTransporterButtons.
		messageButton1.setEnabled(false);
		messageButton1
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						messageButton1ActionPerformed(evt);
					}
				});

		messageButton2.setEnabled(false);
		messageButton2
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						messageButton2ActionPerformed(evt);
					}
				});

		messageButton3.setEnabled(false);
		messageButton3
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						messageButton3ActionPerformed(evt);
					}
				});

		messageButton4.setEnabled(false);
		messageButton4
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						messageButton4ActionPerformed(evt);
					}
				});

		messageButton5.setEnabled(false);
		messageButton5
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						messageButton5ActionPerformed(evt);
					}
				});

		GroupLayout gl_transporterPanel = new GroupLayout(
				transporterPanel);
		transporterPanel.setLayout(gl_transporterPanel);
		// Centered column with flexible gaps of at least 139 px. The vertical group below stacks
		// the controls with a fixed 214 px gap under the last button.
		gl_transporterPanel
				.setHorizontalGroup(gl_transporterPanel
						.createParallelGroup(GroupLayout.LEADING)
						.add(
								gl_transporterPanel
										.createSequentialGroup()
										.addContainerGap(139, Short.MAX_VALUE)
										.add(
												gl_transporterPanel
														.createParallelGroup(
																GroupLayout.CENTER)
														.add(
																transporterTitleLabel)
														.add(
																transporterStatusLabel)
														.add(
																loginButton)
														.add(
																messageButton1)
														.add(
																messageButton2)
														.add(
																messageButton3)
														.add(
																messageButton4)
														.add(
																messageButton5))
										.addContainerGap(139, Short.MAX_VALUE)));
		gl_transporterPanel
				.setVerticalGroup(gl_transporterPanel
						.createParallelGroup(GroupLayout.LEADING)
						.add(
								GroupLayout.TRAILING,
								gl_transporterPanel
										.createSequentialGroup()
										.addContainerGap(
												GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)
										.add(transporterTitleLabel)
										.addPreferredGap(
												LayoutStyle.RELATED)
										.add(transporterStatusLabel)
										.addPreferredGap(
												LayoutStyle.RELATED)
										.add(loginButton)
										.addPreferredGap(
												LayoutStyle.RELATED)
										.add(messageButton1)
										.addPreferredGap(
												LayoutStyle.RELATED)
										.add(messageButton2)
										.addPreferredGap(
												LayoutStyle.RELATED)
										.add(messageButton3)
										.addPreferredGap(
												LayoutStyle.RELATED)
										.add(messageButton4)
										.addPreferredGap(
												LayoutStyle.RELATED)
										.add(messageButton5)
										.add(214, 214, 214)));

		tabbedPane.addTab("Transporter", transporterPanel);

		fileMenu.setText("File");

		// META_MASK makes these shortcuts use the Command key on macOS.
		openItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(
				java.awt.event.KeyEvent.VK_O,
				java.awt.event.InputEvent.META_MASK));
		openItem.setText("Open");
		openItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				openFileActionPerformed(evt);
			}
		});
		fileMenu.add(openItem);

		// Main Menu goes through clearButtonActionPerformed, which runs clearInput only while this
		// item is enabled.
		mainMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(
				java.awt.event.KeyEvent.VK_M,
				java.awt.event.InputEvent.META_MASK));
		mainMenuItem.setText("Main Menu");
		mainMenuItem
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						clearButtonActionPerformed(evt);
					}
				});
		fileMenu.add(mainMenuItem);

		onlineItem.setText("SecureSend Online");
		onlineItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onlineItemActionPerformed(evt);
			}
		});
		fileMenu.add(onlineItem);

		legacyItem.setText("Enable Legacy Mode");
		legacyItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				legacyItemActionPerformed(evt);
			}
		});
		fileMenu.add(legacyItem);

		menuBar.add(fileMenu);

		modeMenu.setText("Mode");

		textModeItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(
				java.awt.event.KeyEvent.VK_1,
				java.awt.event.InputEvent.META_MASK));
		// Starts selected to match the TEXT_MODE that the first reset sets.
		textModeItem.setSelected(true);
		textModeItem.setText("Text");
		textModeItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				textModeItemActionPerformed(evt);
			}
		});
		modeMenu.add(textModeItem);

		creditCardItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(
				java.awt.event.KeyEvent.VK_2,
				java.awt.event.InputEvent.META_MASK));
		creditCardItem.setText("Credit Card");
		creditCardItem
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						creditCardActionPerformed(evt);
					}
				});
		modeMenu.add(creditCardItem);

		menuBar.add(modeMenu);

		resultMenu.setText("Result");

		copyItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(
				java.awt.event.KeyEvent.VK_C,
				java.awt.event.InputEvent.META_MASK));
		copyItem.setText("Copy");
		copyItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				copyItemActionPerformed(evt);
			}
		});
		resultMenu.add(copyItem);

		emailItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(
				java.awt.event.KeyEvent.VK_E,
				java.awt.event.InputEvent.META_MASK));
		emailItem.setText("Email");
		emailItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				emailItemActionPerformed(evt);
			}
		});
		resultMenu.add(emailItem);

		saveItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(
				java.awt.event.KeyEvent.VK_S,
				java.awt.event.InputEvent.META_MASK));
		saveItem.setText("Save");
		saveItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				saveItemActionPerformed(evt);
			}
		});
		resultMenu.add(saveItem);

		sendItem.setText("Send On Transporter");
		sendItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				sendItemActionPerformed(evt);
			}
		});
		resultMenu.add(sendItem);

		menuBar.add(resultMenu);

		helpMenu.setText("Help");

		helpItem.setText("Help & FAQ");
		helpItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				helpItemActionPerformed(evt);
			}
		});
		helpMenu.add(helpItem);

		websiteItem.setText("SecureSend Website");
		websiteItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				websiteItemActionPerformed(evt);
			}
		});
		helpMenu.add(websiteItem);

		resetItem.setText("Reset Settings");
		resetItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				resetItemActionPerformed(evt);
			}
		});
		helpMenu.add(resetItem);

		menuBar.add(helpMenu);

		setJMenuBar(menuBar);

		GroupLayout gl_layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(gl_layout);
		gl_layout.setHorizontalGroup(gl_layout.createParallelGroup(
				GroupLayout.LEADING).add(tabbedPane));
		gl_layout.setVerticalGroup(gl_layout.createParallelGroup(
				GroupLayout.LEADING).add(tabbedPane,
				GroupLayout.PREFERRED_SIZE,
				321, GroupLayout.PREFERRED_SIZE));

		// Centers the fixed 496 by 365 window. For example, on a 1440 by 900 screen, x = (1440 -
		// 496) / 2 = 472 and y = (900 - 365) / 2 = 267.
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension screenSize = toolkit.getScreenSize();

		int windowWidth = 496;
		int windowHeight = 365;
		int xPosition = (screenSize.width - windowWidth) / 2;
		int yPosition = (screenSize.height - windowHeight) / 2;

		// Positions the main application window.
		setBounds(xPosition, yPosition, windowWidth, windowHeight);

		// Drop targets are attached to the tab pane and to both text areas, so a file or text can
		// be dropped over any tab.
		tabbedPane.setDropTarget(createDropTarget(encryptTextArea));
		encryptTextArea.setDropTarget(createDropTarget(encryptTextArea));
		decryptTextArea.setDropTarget(createDropTarget(encryptTextArea));
		// The list order sets the index mapping that hideTransporterButtons and openMessage rely
		// on.
		transporterButtons = new ArrayList();
		transporterButtons.add(loginButton);
		transporterButtons.add(messageButton1);
		transporterButtons.add(messageButton2);
		transporterButtons.add(messageButton3);
		transporterButtons.add(messageButton4);
		transporterButtons.add(messageButton5);
		tabbedPane.addChangeListener(new TabChangeListener(this));
		encryptProgress.setVisible(false);
		decryptProgress.setVisible(false);
		encryptTextArea.setWrapStyleWord(true);
		decryptTextArea.setWrapStyleWord(true);
		// Enter presses the encrypt button. openFile and openText move this default to whichever
		// button fits the loaded input.
		encryptPanel.getRootPane().setDefaultButton(encryptButton);
		hideTransporterButtons();
		// Runs with tab 0 selected and operation null, so it leaves the encrypt tab idle, sets
		// mode to TEXT_MODE, labels the button "Encrypt" and sets operation to ENCRYPT_ACTION.
		reset();
	}

	/**
	 * Starts at index 1, so the login button at index 0 stays visible. The bound size - 1 covers
	 * indexes 1 to 5.
	 */
	static void hideTransporterButtons() {
		for (int i = 1; i <= transporterButtons.size() - 1; i++) {
			((JButton) transporterButtons.get(i)).setEnabled(false);
			((JButton) transporterButtons.get(i)).setVisible(false);
		}
	}

	/**
	 * Like the other per-tab helpers below, this does nothing while the Transporter tab (index 2)
	 * is selected.
	 */
	private static void setWelcomeText(String atext) {
		if (tabbedPane.getSelectedIndex() == 0) {
			encryptTitleLabel.setText(atext);
		} else if (tabbedPane.getSelectedIndex() == 1) {
			decryptTitleLabel.setText(atext);
		}
	}

	private static void setInputText(String otext) {
		if (tabbedPane.getSelectedIndex() == 0) {
			encryptTextArea.setText(otext);
		} else if (tabbedPane.getSelectedIndex() == 1) {
			decryptTextArea.setText(otext);
		}
	}

	private static void setInputEditable(Boolean is) {
		if (tabbedPane.getSelectedIndex() == 0) {
			encryptTextArea.setEditable(is);
		} else if (tabbedPane.getSelectedIndex() == 1) {
			decryptTextArea.setEditable(is);
		}
	}

	/**
	 * Returns null on the Transporter tab. The action handlers compare against "" with the literal
	 * first, so a null here does not throw.
	 */
	static String getInputText() {
		if (tabbedPane.getSelectedIndex() == 0) {
			return encryptTextArea.getText();
		} else if (tabbedPane.getSelectedIndex() == 1) {
			return decryptTextArea.getText();
		}
		return null;
	}

	private static Thread getWorker() {
		if (tabbedPane.getSelectedIndex() == 0) {
			return encryptWorker;
		} else if (tabbedPane.getSelectedIndex() == 1) {
			return decryptWorker;
		}
		return null;
	}

	private static void setProgressVisible(Boolean is) {
		if (tabbedPane.getSelectedIndex() == 0) {
			encryptProgress.setVisible(is);
		} else if (tabbedPane.getSelectedIndex() == 1) {
			decryptProgress.setVisible(is);
		}
	}

	/**
	 * Also resets the value to 0, so a new run's bar starts empty.
	 */
	private static void setProgressIndeterminate(Boolean is) {
		if (tabbedPane.getSelectedIndex() == 0) {
			encryptProgress.setValue(0);
			encryptProgress.setIndeterminate(is);
		} else if (tabbedPane.getSelectedIndex() == 1) {
			decryptProgress.setValue(0);
			decryptProgress.setIndeterminate(is);
		}
	}

	/**
	 * The label doubles as state. The button handlers start a run only on the exact text "Encrypt"
	 * or "Decrypt", so "Main" or "Cancel" makes the next click clear the tab instead.
	 */
	protected static void setMainButtonLabel(Boolean is) {
		if (tabbedPane.getSelectedIndex() == 0) {
			if (is) {
				encryptButton.setText("Main");
			} else {
				encryptButton.setText("Encrypt");
			}
		} else if (tabbedPane.getSelectedIndex() == 1) {
			if (is) {
				decryptButton.setText("Main");
			} else {
				decryptButton.setText("Decrypt");
			}
		}
	}

	/**
	 * With true, this stops work: it drops the current tab's job, data and file name, then
	 * interrupts its worker. With false, it starts a run: it builds a CipherJob from the loaded
	 * file data (flag true, lightEncryption) or from the typed text (flag false, light off),
	 * starts a StartupTask thread, and relabels the button "Cancel". It needs tab 0 or 1 selected,
	 * because getWorker returns null on any other tab.
	 */
	private static void toggleProcessing(Boolean is) {
		if (tabbedPane.getSelectedIndex() == 0) {
			if (is) {
				encryptJob = null;
				setData((String) null);
				setFileName((String) null);
			} else {
				if (getData() == null) {
					encryptJob = new CipherJob(mode, ENCRYPT_ACTION,
							getInputText(), false, legacyMode, false);
				} else {
					encryptJob = new CipherJob(mode, ENCRYPT_ACTION, getData(),
							true, legacyMode, lightEncryption);
				}
			}
		} else if (tabbedPane.getSelectedIndex() == 1) {
			if (is) {
				decryptJob = null;
				setData((String) null);
				setFileName((String) null);
			} else {
				if (getData() == null) {
					decryptJob = new CipherJob(mode, DECRYPT_ACTION,
							getInputText(), false, legacyMode, false);
				} else {
					decryptJob = new CipherJob(mode, DECRYPT_ACTION,
							getData(), true, legacyMode, lightEncryption);
				}
			}
		}
		// On start, the job is built before the thread is created, so it is already stored when
		// the thread begins.
		if (is) {
			if (getWorker() != null) {
				getWorker().interrupt();
			}
		} else {
			StartupTask task = new StartupTask();
			Thread worker = new Thread(task);
			if (tabbedPane.getSelectedIndex() == 0) {
				encryptWorker = worker;
			} else if (tabbedPane.getSelectedIndex() == 1) {
				decryptWorker = worker;
			}
			String cancelLabel = "Cancel";
			if (tabbedPane.getSelectedIndex() == 0) {
				encryptButton.setText(cancelLabel);
			} else if (tabbedPane.getSelectedIndex() == 1) {
				decryptButton.setText(cancelLabel);
			}
			setProgressIndeterminate(false);
			getWorker().start();
		}
	}

	/**
	 * Shows a finished result in the current tab and enables the matching
	 * export menus.
	 */
	public final void showResult(String text) {
		// Locks the area, returns the bar to indeterminate, shows the text, switches the hint to
		// the Result-menu message, and re-enables the button. refreshView then sets the title, the
		// menus and the "Main" label.
		setInputEditable(false);
		setProgressIndeterminate(true);
		setInputText(text);
		setResultHint(true);
		setActionEnabled(true);
		refreshView();
	}

	/**
	 * Writes to the same hint label that setResultHint uses, so whichever is called last wins.
	 */
	private static void setStatusText(String atext) {
		if (tabbedPane.getSelectedIndex() == 0) {
			encryptHintLabel.setText(atext);
		} else if (tabbedPane.getSelectedIndex() == 1) {
			decryptHintLabel.setText(atext);
		}
	}

	private static void setResultHint(Boolean is) {
		if (tabbedPane.getSelectedIndex() == 0) {
			if (is) {
				encryptHintLabel
						.setText("Export Your Data Using The \"Result\" Menu");
			} else {
				encryptHintLabel.setText("Type, Paste, Or Open To Begin");
			}
			encryptShowingResult = is;
		} else if (tabbedPane.getSelectedIndex() == 1) {
			if (is) {
				decryptHintLabel
						.setText("Export Your Data Using The \"Result\" Menu");
			} else {
				decryptHintLabel.setText("Type, Paste, Or Open To Begin");
			}
			decryptShowingResult = is;
		}
	}

	private static void setActionEnabled(Boolean is) {
		if (tabbedPane.getSelectedIndex() == 0) {
			encryptButton.setEnabled(is);
		} else if (tabbedPane.getSelectedIndex() == 1) {
			decryptButton.setEnabled(is);
		}
	}

	/**
	 * Gives false on the Transporter tab, so openFile and openText do not clear anything there.
	 */
	static Boolean isResultShown() {
		if (tabbedPane.getSelectedIndex() == 0) {
			return encryptShowingResult;
		} else if (tabbedPane.getSelectedIndex() == 1) {
			return decryptShowingResult;
		}
		return false;
	}

	private static void setFileName(String fileName) {
		if (tabbedPane.getSelectedIndex() == 0) {
			encryptFileName = fileName;
		} else if (tabbedPane.getSelectedIndex() == 1) {
			decryptFileName = fileName;
		}
	}

	private static String getData() {
		if (tabbedPane.getSelectedIndex() == 0) {
			return encryptData;
		} else if (tabbedPane.getSelectedIndex() == 1) {
			return decryptData;
		}
		return null;
	}

	private static void setData(String data) {
		if (tabbedPane.getSelectedIndex() == 0) {
			encryptData = data;
		} else if (tabbedPane.getSelectedIndex() == 1) {
			decryptData = data;
		}
	}

	/**
	 * Unlike the other helpers, any index other than 0 returns decryptJob, including the
	 * Transporter tab.
	 */
	protected static CipherJob getCurrentJob() {
		if (tabbedPane.getSelectedIndex() == 0) {
			return encryptJob;
		} else {
			return decryptJob;
		}
	}

	/**
	 * For example, card mode with legacy on gives "SecureSend Card Mode (Legacy)". If mode is
	 * neither value, the title is left as it is.
	 */
	final void updateTitle() {
		if (mode == TEXT_MODE) {
			if (legacyMode) {
				setTitle("SecureSend Text Mode (Legacy)");
			} else {
				setTitle("SecureSend Text Mode");
			}
		} else if (mode == CARD_MODE) {
			if (legacyMode) {
				setTitle("SecureSend Card Mode (Legacy)");
			} else {
				setTitle("SecureSend Card Mode");
			}
		}
	}

	/**
	 * Loaded file data is dropped and the area unlocked only when data exists; typed text is left
	 * alone. After the shared idle setup, a null operation leaves the tab idle and sets operation
	 * from the tab (it stays null on tab 2). A set operation starts a run at once through
	 * toggleProcessing(false).
	 */
	public final void reset() {
		if (getData() != null) {
			setData((String) null);
			setFileName((String) null);
			setInputText((String) null);
			setInputEditable(true);
		}
		showBusy();
		disableMenuItems();
		modeMenu.setEnabled(true);
		setActionEnabled(true);
		setProgressVisible(false);
		setWelcomeText("Welcome To SecureSend");
		setTitle("SecureSend");
		setStatusText("Type, Paste, Or Open To Begin");
		if (mode == null) {
			setMode(TEXT_MODE);
		}
		disableNavigationItems();
		disableNavigationItems();
		disableMenuItems();
		setProgressVisible(false);
		setWelcomeText("Welcome To SecureSend");
		updateTitle();
		// clearInput sets operation to null just before calling this, so clearing always lands in
		// the idle branch.
		if (operation == null) {
			onlineItem.setEnabled(true);
			mainMenuItem.setEnabled(false);
			setMainButtonLabel(false);
			setMainButtonLabel(false);
			if (tabbedPane.getSelectedIndex() == 0) {
				operation = ENCRYPT_ACTION;
			} else if (tabbedPane.getSelectedIndex() == 1) {
				operation = DECRYPT_ACTION;
			}
		} else {
			showBusy();
			toggleProcessing(false);
		}
	}

	/**
	 * Disables the online and main menu items and restores the plain action
	 * button label.
	 */
	private static void disableNavigationItems() {
		onlineItem.setEnabled(false);
		mainMenuItem.setEnabled(false);
		setMainButtonLabel(false);
	}

	/**
	 * Picks the progress bar from operation rather than from the tab, while setWelcomeText still
	 * writes to the selected tab's title.
	 */
	static void showBusy() {
		onlineItem.setEnabled(false);
		mainMenuItem.setEnabled(false);
		setMainButtonLabel(false);
		if (operation == ENCRYPT_ACTION) {
			encryptProgress.setVisible(true);
			setWelcomeText("Encrypting...");
		} else if (operation == DECRYPT_ACTION) {
			decryptProgress.setVisible(true);
			setWelcomeText("Decrypting...");
		}
	}

	/**
	 * Builds a breadcrumb title; for example, TEXT_MODE with DECRYPT_ACTION gives "SecureSend >
	 * Text > Decrypt". It hides the bar, names the result as Text or Data depending on whether
	 * file data was loaded, and ends with the navigation items enabled and the button labelled
	 * "Main".
	 */
	public final void refreshView() {
		if (mode == TEXT_MODE) {
			if (operation == ENCRYPT_ACTION) {
				setTitle("SecureSend > Text > Encrypt");
			} else if (operation == DECRYPT_ACTION) {
				setTitle("SecureSend > Text > Decrypt");
			}
		} else if (mode == CARD_MODE) {
			if (operation == ENCRYPT_ACTION) {
				setTitle("SecureSend > Card > Encrypt");
			} else if (operation == DECRYPT_ACTION) {
				setTitle("SecureSend > Card > Decrypt");
			}
		}
		showBusy();
		disableNavigationItems();
		setProgressVisible(false);
		if (operation == DECRYPT_ACTION) {
			if (decryptData == null) {
				decryptTitleLabel.setText("SecureSend Decrypted Text");
			} else {
				decryptTitleLabel.setText("SecureSend Decrypted Data");
			}
		} else {
			if (encryptData == null) {
				encryptTitleLabel.setText("SecureSend Encrypted Text");
			} else {
				encryptTitleLabel.setText("SecureSend Encrypted Data");
			}
		}
		updateMenuState();
		onlineItem.setEnabled(true);
		mainMenuItem.setEnabled(true);
		setMainButtonLabel(true);
	}

	/**
	 * Decrypted text can be copied or saved, and decrypted file data can only be saved. Encrypted
	 * text can be copied, emailed or saved, and sent only with a login and a session. Encrypted
	 * file data can be emailed or saved.
	 */
	final void updateMenuState() {
		if (operation == DECRYPT_ACTION) {
			if (decryptData == null) {
				copyItem.setEnabled(true);
				emailItem.setEnabled(false);
				saveItem.setEnabled(true);
				sendItem.setEnabled(false);
			} else {
				copyItem.setEnabled(false);
				emailItem.setEnabled(false);
				saveItem.setEnabled(true);
				sendItem.setEnabled(false);
			}
		} else if (encryptData == null) {
			copyItem.setEnabled(true);
			emailItem.setEnabled(true);
			saveItem.setEnabled(true);
			if (loggedIn && (session != null)) {
				sendItem.setEnabled(true);
			}
		} else {
			copyItem.setEnabled(false);
			emailItem.setEnabled(true);
			saveItem.setEnabled(true);
			sendItem.setEnabled(false);
		}
	}

	private void disableMenuItems() {
		copyItem.setEnabled(false);
		emailItem.setEnabled(false);
		saveItem.setEnabled(false);
		sendItem.setEnabled(false);
	}

	/**
	 * Opens a file after either a drop event or file selection by the user.
	 * Files ending in .securesend, or any file while the decrypt tab is
	 * selected, are loaded for decryption; other files are loaded for
	 * encryption. Large files produce a warning first.
	 * 
	 * @param file
	 *            The SecureSend encrypted file (*.securesend), or any other file
	 *            to be encrypted. Must not be null.
	 */
	public final void openFile(File file) {
		// Loaded files are always handled in text mode, which also clears the card placeholder.
		setMode(TEXT_MODE);
		// If a result is showing, this only clears the tab and returns, so the file must be opened
		// or dropped again.
		if (isResultShown()) {
			clearInput();
			return;
		}
		// The decrypt path is taken when the decrypt tab is selected or the name ends in
		// .securesend; every other file is encrypted.
		if (((tabbedPane.getSelectedIndex() == 1))
				|| file.toString().endsWith(".securesend")) {
			decryptTextArea.setText("<<" + file.toString() + ">>");
			decryptTextArea.setEditable(false);
			tabbedPane.setSelectedIndex(1);
			// contents[0] is a type tag and contents[1] is the payload. A tag of "txt" puts the
			// payload in as plain text, with no file data, so decryption then works on the typed
			// text.
			String contents[] = CipherJob.readEncryptedFile(file);
			if (("txt").equals(contents[0])) {
				decryptTextArea.setText(contents[1]);
			} else {
				// The tag is split on "-" and its parts are checked as whole words. For example,
				// "pdf-securesendlight" turns light on and legacy off, and skips the size warning.
				if (Arrays.asList(contents[0].split("-")).contains(
						"securesendlight")) {
					lightEncryption = true;
				} else {
					lightEncryption = false;
					// The thresholds are 5, 10, 15 and 30 MiB, and each later test overrides the
					// earlier one. A 12 MiB file passes the first two tests, so it gets "many
					// minutes".
					if (file.length() > 5242880L) {
						setStatusText("Decryption May Take A While");
						String warningText = "Decryption may take a few minutes.";
						if (file.length() > 10485760L) {
							warningText = "Decryption may take many minutes.";
						}
						if (file.length() > 15728640L) {
							warningText = "Decryption may take up to an hour.";
						}
						if (file.length() > 31457280L) {
							warningText = "Decryption may take over an hour.";
						}
						JOptionPane.showMessageDialog(null, warningText,
								"SecureSend Warning: Large File!",
								JOptionPane.ERROR_MESSAGE);
					}
				}
				if (Arrays.asList(contents[0].split("-")).contains(
						"securesendlegacy")) {
					legacyMode = true;
					updateTitle();
					legacyItem.setText("Disable Legacy Mode");
					JOptionPane
							.showMessageDialog(
									null,
									"File With Legacy Encryption Detected. Legacy Mode Has Been Enabled.",
									"SecureSend",
									JOptionPane.INFORMATION_MESSAGE);
				} else {
					legacyMode = false;
					updateTitle();
				}
				// The output name is the file name without its extension plus the first tag part.
				// For example, "report.securesend" with tag "pdf-securesendlight" becomes
				// "report.pdf".
				setFileName(FilenameUtils.removeExtension(file.toPath()
						.getFileName().toString())
						+ "." + contents[0].split("-")[0]);
				setData(contents[1]);
			}
			decryptPanel.getRootPane().setDefaultButton(decryptButton);
			decryptButton.requestFocusInWindow();
		} else {
			// The same size thresholds pick the warning. Files of 5 MiB or less are always
			// encrypted at full strength.
			lightEncryption = false;
			if (file.length() > 5242880L) {
				setStatusText("Encryption May Take A While");
				String warningText = "Using a lighter encryption will be much faster.";
				if (file.length() > 10485760L) {
					warningText = "Using a lighter encryption will be much faster.";
				}
				if (file.length() > 15728640L) {
					warningText = "Using a lighter encryption will be much faster. (Recommended)";
				}
				if (file.length() > 31457280L) {
					warningText = "Using a lighter encryption will be much faster. (Strongly Recommended)";
				}
				String options[] = { "Light Encryption", "Full Encryption" };
				int n = JOptionPane.showOptionDialog(null, warningText,
						"SecureSend Warning: Large File!",
						JOptionPane.DEFAULT_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, options,
						options[0]);
				// Closing the dialog counts as choosing light encryption, the same as option 0.
				// Choosing "Full Encryption" keeps it false.
				if ((n == JOptionPane.CLOSED_OPTION) || (n == 0)) {
					lightEncryption = true;
				}
			}
			String data;
			// A null result from the encoder clears the tab instead of loading it. The stored name
			// keeps its extension.
			if ((data = CipherJob.encodeFileBase64(file)) != null) {
				encryptTextArea.setText("<<" + file.toString() + ">>");
				encryptTextArea.setEditable(false);
				tabbedPane.setSelectedIndex(0);
				setFileName(file.toPath().getFileName().toString());
				setData(data);
				encryptPanel.getRootPane().setDefaultButton(encryptButton);
				encryptButton.requestFocusInWindow();
			} else {
				clearInput();
			}
		}
	}

	/**
	 * Puts dropped or pasted text into the decrypt tab and selects it.
	 * 
	 * @param text
	 *            Text to show in the decrypt tab.
	 */
	public final void openText(String text) {
		// Unlike openFile, this still loads the text after clearing a shown result.
		setMode(TEXT_MODE);
		if (isResultShown()) {
			clearInput();
		}
		decryptTextArea.setText(text);
		tabbedPane.setSelectedIndex(1);
		decryptPanel.getRootPane().setDefaultButton(decryptButton);
		decryptButton.requestFocusInWindow();
	}

	final void clearInput() {
		// showBusy runs while the old operation is still set; the final reset then hides the
		// progress bar again.
		showBusy();
		disableMenuItems();
		setInputText((String) null);
		// Card mode puts the placeholder back in the encrypt area whichever tab is selected.
		if (mode == CARD_MODE) {
			encryptTextArea.setText("<<Press Encrypt To Enter Card Data>>");
		}
		setInputEditable(true);
		// Must be cleared before toggleProcessing and reset, so that reset takes the idle path
		// instead of starting a new run.
		operation = null;
		toggleProcessing(true);
		setResultHint(false);
		setActionEnabled(true);
		reset();
	}

	/**
	 * Passing false only records the flag and leaves the Transporter controls as they are.
	 */
	public final void setLoggedIn(boolean isLoggedIn) {
		loggedIn = isLoggedIn;
		if (isLoggedIn) {
			transporterStatusLabel.setText("Not logged in");
			loginButton.setText("Login/Register");
			loginButton.setEnabled(true);
			loadMessages(false);
		}
	}

	/**
	 * Runs the refresh on a new thread so that signing in and network calls do not block the event
	 * thread. The silent flag is passed through to the task.
	 */
	void loadMessages(boolean silent) {
		DelayedRefreshTask task = new DelayedRefreshTask(this, silent, true);
		Thread worker = new Thread(task);
		worker.start();
	}

	/**
	 * Logs in to the Transporter if there is no session yet and fetches the
	 * waiting messages, at most once every ten seconds.
	 */
	void checkForIncomingMessages(boolean interactive, boolean updateView) {
		// A call made while another refresh is running returns at once and does nothing.
		if (startRefresh()) {
			if (!loggedIn) {
				refreshing = false;
				return;
			}
			if (session == null) {
				loginButton.setEnabled(false);
				getAccount();
				try {
					String email = CredentialStore.getEmailAddress(interactive);
					// An email that is null, empty or equal to the marker string clears the stored
					// secrets and leaves no session. A null password leaves the session null
					// without clearing anything.
					if (email != null
							&& !email.equals("<<$$SECURESEND$$__$$NULL_OPTION$$__$$SECURESEND$$>>")
							&& email.length() != 0) {
						String password;
						if ((password = CredentialStore.getPassword(interactive)) != null) {
							session = SecureSend.getSession().signInOrRegister(
									email.toLowerCase(), password);
						}
					} else {
						CredentialStore.clearSecrets();
						session = null;
					}
				} catch (NullPointerException ex) {
					JOptionPane.showMessageDialog(null, "You Are Offline.",
							"SecureSend", JOptionPane.ERROR_MESSAGE);
					loggedIn = false;
				} catch (Exception ex) {
					// String.valueOf turns a null message into "null", which falls to the default
					// case. Every failure here then clears the secrets and queues a
					// LoginResetTask.
					switch (String.valueOf(ex.getMessage())) {
					case "Invalid Credentials.":
						JOptionPane.showMessageDialog(null,
								"Your Password Was Incorrect.", "SecureSend",
								JOptionPane.ERROR_MESSAGE);
						break;
					case "Invalid Data.":
						JOptionPane.showMessageDialog(null,
								"Your Email Address Or Password Was Invalid.",
								"SecureSend", JOptionPane.ERROR_MESSAGE);
						break;
					default:
						JOptionPane.showMessageDialog(null,
								"Your Email Address Was Invalid.", "SecureSend",
								JOptionPane.ERROR_MESSAGE);
						break;
					}
					CredentialStore.clearSecrets();
					SwingUtilities.invokeLater(new LoginResetTask(this));
					session = null;
				}
				loginButton.setEnabled(true);
			}
			if (session != null) {
				if (isResultShown()) {
					updateMenuState();
				}
				// For example, with the last fetch at 1000 ms, a call at 9000 ms is skipped and a
				// call at 12000 ms fetches.
				if (lastRefresh != null
						&& System.currentTimeMillis() - lastRefresh <= 10000L) {
					refreshing = false;
					return;
				}
				lastRefresh = System.currentTimeMillis();
				messages = SecureSend.getSession().getMessages(session);
				// The count shown on screen is updated through invokeLater, so that Swing work
				// happens on the event thread.
				SwingUtilities.invokeLater(new MessageCountUpdater(this,
						updateView));
			}
			refreshing = false;
		}
	}

	/**
	 * Sets refreshing and returns true, or returns false while a refresh is in progress.
	 */
	private static synchronized boolean startRefresh() {
		if (refreshing) {
			return false;
		}
		refreshing = true;
		return true;
	}

	/**
	 * Index 0 comes from the login button and 1 to 5 from the message buttons. The button is
	 * disabled at once, so a second click cannot open the same entry.
	 */
	private void openMessage(Integer index) {
		((JButton) transporterButtons.get(index)).setEnabled(false);
		// The decrypt tab is selected before clearInput, so the clear and the message text both
		// apply to that tab.
		tabbedPane.setSelectedIndex(1);
		setMode(TEXT_MODE);
		LinkedHashMap map = (LinkedHashMap) messages.get(index);
		clearInput();
		// A hint is shown unless it is absent, the string "null", or the marker string.
		if (map.get("hint") != null
				&& !"null".equals(map.get("hint"))
				&& !((String) map.get("hint"))
						.equals("<<$$SECURESEND$$__$$NULL_OPTION$$__$$SECURESEND$$>>")) {
			JOptionPane.showMessageDialog(null, "Password Hint: "
					+ (String) map.get("hint"), "SecureSend",
					JOptionPane.INFORMATION_MESSAGE);
		}
		decryptTextArea.setText((String) map.get("message"));
		IncomingMessageTask task = new IncomingMessageTask(this, map);
		Thread worker = new Thread(task);
		worker.start();
		// The entry is removed by its key and the count of what is left is shown; for example,
		// three remaining entries make the tab title "Transporter (3)".
		messages.remove(index);
		int num = messages.size();
		transporterStatusLabel.setText(num + " new messages");
		tabbedPane.setTitleAt(2, "Transporter (" + num + ")");
	}

	private void encryptButtonActionPerformed(ActionEvent evt) {
		// A run starts only on the exact label "Encrypt" with non-empty input. Any other label,
		// such as "Main" or "Cancel", or empty input, clears the tab instead.
		if (encryptButton.isEnabled()) {
			if ("Encrypt".equals(encryptButton.getText())
					&& !"".equals(getInputText())) {
				operation = ENCRYPT_ACTION;
				showBusy();
				toggleProcessing(false);
				return;
			}
			clearInput();
		}
	}

	private void decryptButtonActionPerformed(ActionEvent evt) {
		if (decryptButton.isEnabled()) {
			// Works like the encrypt handler, but needs the exact label "Decrypt".
			if ("Decrypt".equals(decryptButton.getText())
					&& !"".equals(getInputText())) {
				operation = DECRYPT_ACTION;
				showBusy();
				toggleProcessing(false);
				return;
			}
			clearInput();
		}
	}

	private void loginButtonActionPerformed(ActionEvent evt) {
		// This button has three roles. With no session it signs in and fetches; with an empty
		// message map it forces a fetch; otherwise it opens the entry at index 0.
		if (loginButton.isEnabled()) {
			if (session == null) {
				loadMessages(true);
				return;
			}
			if (messages.size() == 0) {
				// Let the next refresh bypass the ten second limit.
				lastRefresh = System.currentTimeMillis() - 10001L;
				loadMessages(false);
				return;
			}
			openMessage(0);
		}
	}

	/**
	 * Each message button opens the entry with its own list index.
	 */
	private void messageButton1ActionPerformed(ActionEvent evt) {
		if (messageButton1.isEnabled()) {
			openMessage(1);
		}
	}

	private void messageButton2ActionPerformed(ActionEvent evt) {
		if (messageButton2.isEnabled()) {
			openMessage(2);
		}
	}

	private void messageButton3ActionPerformed(ActionEvent evt) {
		if (messageButton3.isEnabled()) {
			openMessage(3);
		}
	}

	private void messageButton4ActionPerformed(ActionEvent evt) {
		if (messageButton4.isEnabled()) {
			openMessage(4);
		}
	}

	private void messageButton5ActionPerformed(ActionEvent evt) {
		if (messageButton5.isEnabled()) {
			openMessage(5);
		}
	}

	private void openFileActionPerformed(ActionEvent evt) {
		if (openItem.isEnabled()) {
			// A throwaway JFrame serves as the dialog's owner and is disposed once the modal
			// dialog returns. Cancelling leaves getFile null, and nothing is opened.
			FileDialog dialog = new FileDialog(new JFrame(), "SecureSend",
					FileDialog.LOAD);
			dialog.setVisible(true);
			dialog.getOwner().dispose();
			String file;
			if ((file = dialog.getFile()) != null) {
				openFile(new File(dialog.getDirectory() + file));
			}
		}
	}

	private void clearButtonActionPerformed(ActionEvent evt) {
		if (mainMenuItem.isEnabled()) {
			clearInput();
		}
	}

	private void onlineItemActionPerformed(ActionEvent evt) {
		if (onlineItem.isEnabled()) {
			try {
				// If the browser cannot be opened, the failure is ignored and nothing is shown.
				URI online = URI.create("http://www.cipher-courier.example/online.php");
				Desktop.getDesktop().browse(online);
			} catch (Exception ex) {
			}
		}
	}

	private void legacyItemActionPerformed(ActionEvent evt) {
		// Flips the flag and the menu label. The new value takes effect in the next CipherJob that
		// toggleProcessing builds.
		if (legacyMode) {
			legacyMode = false;
			legacyItem.setText("Enable Legacy Mode");
		} else {
			legacyMode = true;
			legacyItem.setText("Disable Legacy Mode");
		}
		updateTitle();
	}

	private void textModeItemActionPerformed(ActionEvent evt) {
		if (textModeItem.isEnabled()) {
			setMode(TEXT_MODE);
		}
	}

	private void creditCardActionPerformed(ActionEvent evt) {
		if (creditCardItem.isEnabled()) {
			setMode(CARD_MODE);
		}
	}

	private void copyItemActionPerformed(ActionEvent evt) {
		if (copyItem.isEnabled()) {
			// The export runs on the event thread between these two calls, so the bar is shown and
			// hidden within one event.
			setProgressVisible(true);
			getCurrentJob().copyToClipboard();
			setProgressVisible(false);
		}
	}

	private void emailItemActionPerformed(ActionEvent evt) {
		if (emailItem.isEnabled()) {
			setProgressVisible(true);
			getCurrentJob().emailResult();
			setProgressVisible(false);
		}
	}

	private void saveItemActionPerformed(ActionEvent evt) {
		if (saveItem.isEnabled()) {
			setProgressVisible(true);
			getCurrentJob().saveToFile();
			setProgressVisible(false);
		}
	}

	private void sendItemActionPerformed(ActionEvent evt) {
		if (sendItem.isEnabled()) {
			setProgressVisible(true);
			getAccount();
			// Without a session, nothing is sent. A null recipient or the marker string cancels. A
			// null hint is still sent, while the marker string as a hint cancels.
			if (session != null) {
				String recipient;
				if ((recipient = CipherJob.promptWithSuggestions(
						"recipient email", CredentialStore.loadHistory())) != null
						&& !recipient
								.equals("<<$$SECURESEND$$__$$NULL_OPTION$$__$$SECURESEND$$>>")) {
					String hint;
					if ((hint = CipherJob.promptOptionalText(
							"optional password hint")) != null
							&& hint.equals("<<$$SECURESEND$$__$$NULL_OPTION$$__$$SECURESEND$$>>")) {
						setProgressVisible(false);
						return;
					}
					// The recipient is added to the saved history before the send. The text sent
					// is the current text area content, which is the shown result.
					CredentialStore.addToHistory(recipient);
					SecureSend.getSession().sendMessage(session, recipient,
							getInputText(), hint);
				}
			}
			setProgressVisible(false);
		}
	}

	private void helpItemActionPerformed(ActionEvent evt) {
		if (helpItem.isEnabled()) {
			try {
				URI help = URI.create("http://www.cipher-courier.example/help.php");
				Desktop.getDesktop().browse(help);
			} catch (Exception ex) {
			}
		}
	}

	private void websiteItemActionPerformed(ActionEvent evt) {
		if (websiteItem.isEnabled()) {
			try {
				URI help = URI.create("http://www.cipher-courier.example/");
				Desktop.getDesktop().browse(help);
			} catch (Exception ex) {
			}
		}
	}

	private void resetItemActionPerformed(ActionEvent evt) {
		// getAccount sets up the store before clearAllStored runs, and the application then exits.
		getAccount();
		CredentialStore.clearAllStored();
		JOptionPane.showMessageDialog(null,
				"Your saved settings have been reset. SecureSend will now quit.",
				"SecureSend", JOptionPane.INFORMATION_MESSAGE);
		System.exit(0);
	}

	/**
	 * Creates the main window and shows it.
	 * 
	 * @return the shown MainFrame instance.
	 */
	public static MainFrame launch() {
		// This property must be set before the first frame is created to move the menu bar to the
		// macOS screen menu bar.
		System.setProperty("apple.laf.useScreenMenuBar", "true");
		MainFrame m = new MainFrame();
		m.setVisible(true);
		return m;
	}
}
