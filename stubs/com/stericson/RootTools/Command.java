/*
 * Stand-in for the RootTools library's Command (no registry serves that library).
 * One command of one or more shell lines; each line that it prints reaches output(id, line).
 */
package com.stericson.RootTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class Command {

	/* How long waitForFinish waits for the shell to end. */
	private static final long TIMEOUT_SECONDS = 60;

	private final int id;
	private final String[] lines;
	private Process process;
	private Thread reader;

	public Command(int id, String... lines) {
		this.id = id;
		this.lines = lines;
	}

	public abstract void output(int id, String line);

	/* Starts the shell, feeds it this command's lines and reads what it prints. */
	void runIn(ProcessBuilder shell) throws IOException {
		process = shell.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		reader = new Thread(new Runnable() {
			@Override
			public void run() {
				try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
					String line;
					while ((line = out.readLine()) != null)
						output(id, line);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		reader.start();
		try (Writer in = new OutputStreamWriter(process.getOutputStream())) {
			for (String line : lines)
				in.write(line + "\n");
		}
	}

	/* Waits until the shell has ended and all its output was read; returns its exit status. */
	public int waitForFinish() throws InterruptedException, TimeoutException {
		if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
			process.destroy();
			throw new TimeoutException("shell still running after " + TIMEOUT_SECONDS + " s");
		}
		reader.join();
		return process.exitValue();
	}
}
