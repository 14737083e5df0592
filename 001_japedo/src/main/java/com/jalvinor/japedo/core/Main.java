package com.jalvinor.japedo.core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * the start of the tool
 */
public class Main {

	/**
	 * the licence check: premium features run only when it is set
	 */
	public static boolean isPremium;

	/**
	 * Runs the executable with the arguments of the command, which are separated by blanks, in the
	 * given directory. The directory is created first.
	 * 
	 * @param timeout seconds to wait for the end of the command
	 * @throws IOException if the command cannot be started, does not end in time or ends with an
	 *                     exit value other than 0
	 */
	public static void executeShellCommand(File dir, String executable, String command, int timeout)
			throws IOException, InterruptedException {
		dir.mkdirs();
		List<String> cmd = new ArrayList<>();
		cmd.add(executable);
		cmd.addAll(Arrays.asList(command.trim().split("\\s+")));
		Process process = new ProcessBuilder(cmd).directory(dir).inheritIO().start();
		if (!process.waitFor(timeout, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new IOException(executable + command + " did not end within " + timeout + " seconds");
		}
		if (process.exitValue() != 0) {
			throw new IOException(executable + command + " ended with exit value " + process.exitValue());
		}
	}
}
