/*
 * Stand-in for the RootTools library's Shell (no registry serves that library).
 * Runs each added command in a shell process of this machine: the root shell is the command named by the
 * system property roottools.su (default su), the plain shell is sh.
 */
package com.stericson.RootTools;

import java.io.IOException;

public class Shell {

	private final String[] shellCommand;

	Shell(boolean root) {
		shellCommand = root ? System.getProperty("roottools.su", "su").trim().split("\\s+") : new String[] { "sh" };
	}

	public Command add(Command command) throws IOException {
		// New process per command here; RootTools reuses one open shell.
		command.runIn(new ProcessBuilder(shellCommand));
		return command;
	}
}
