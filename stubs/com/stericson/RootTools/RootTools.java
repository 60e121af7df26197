/*
 * Stand-in for the RootTools library (no registry serves it): the calls that this app makes, run for real
 * in this machine's shell. The system property roottools.su names the root shell (default su), and
 * roottools.device the folder that stands for the phone's root in copyFile (default: this machine's root).
 */
package com.stericson.RootTools;

public class RootTools {

	public static Shell getShell(boolean root) {
		return new Shell(root);
	}

	/* True when the root shell runs commands as uid 0. */
	public static boolean isAccessGiven() {
		final boolean[] root = { false };
		try {
			getShell(true).add(new Command(0, "id") {
				@Override
				public void output(int id, String line) {
					if (line.startsWith("uid=0("))
						root[0] = true;
				}
			}).waitForFinish();
		} catch (Exception e) {
			return false;
		}
		return root[0];
	}

	/* Copies source (already quoted for the shell) to destination on the device, as root; true when cp succeeded. */
	public static boolean copyFile(String source, String destination, boolean remountAsRw, boolean preserveFileAttributes) {
		// remountAsRw is ignored here, whereas RootTools first remounts the destination's file
		// system read-write.
		String target = System.getProperty("roottools.device", "") + destination;
		String cp = "cp " + (preserveFileAttributes ? "-p " : "") + source + " '" + target.replace("'", "'\\''") + "'";
		try {
			return getShell(true).add(new Command(0, cp) {
				@Override
				public void output(int id, String line) {
				}
			}).waitForFinish() == 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
