/*
 * Prepares, but does not start, a ProcessBuilder that runs a notifier tool bundled inside the
 * application bundle to show the given message with a fixed title and sender.
 */
package com.norsarix.securesend.job;

import com.apple.eio.FileManager;

import java.io.File;

public final class TerminalNotifier {
	
	private File notifierExecutable;
	public ProcessBuilder process;
	
	public TerminalNotifier(String message) {
		notifierExecutable = new File(FileManager.getPathToApplicationBundle() + "/Contents/MacOS/terminal-notifier.app/Contents/MacOS/terminal-notifier");
		process =  new ProcessBuilder(notifierExecutable.getAbsolutePath(), "-message", message, "-title", "SecureSend", "-sender", "com.norsarix.securesend");
	}
}
