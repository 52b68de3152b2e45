/*
 * Drives AllClient through doWork with output and errors captured together, checking exit codes
 * and text for help, client info, a bad action, the server action and each run source. One test
 * starts stubs/ProductServer.java as a child process; others use temporary files or an in-memory
 * H2 database.
 */
package org.ellaria.all.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Scanner;

import org.ellaria.common.cli.CliClient.ExitCode;
import org.junit.Test;

public class AllClientTest {

	/**
	 * A new client per check, with out and err in one buffer, so expected text may come from
	 * either stream.
	 */
	private static void check(final String expected, final ExitCode code, final String line) {
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		final AllClient client = new AllClient();
		client.setOut(new PrintStream(output, true));
		client.setErr(new PrintStream(output, true));
		assertEquals(code, client.doWork(line));
		assertTrue(output.toString().contains(expected));
	}

	private static String file(final String text) throws Exception {
		return Files.writeString(Files.createTempFile(null, null), text).toString();
	}

	@Test
	public void helpInfoAndMistake() {
		check("fisheye: ", ExitCode.SUCCESS, "--help");
		check("all client on Java ", ExitCode.SUCCESS, "--action getClientInfo");
		check("Invalid action", ExitCode.PARAMETER_PROBLEM, "--action nope");
	}

	@Test
	public void productThroughStandIn() throws Exception {
		// Port 0 lets the server choose; its first output line is the base URL, and user u with
		// password p is the accepted login.
		final Process server = new ProcessBuilder("java", "stubs/ProductServer.java", "0", "u", "p").start();
		try {
			final String line = " --parameters \"--action getServerInfo --server "
					+ new Scanner(server.getInputStream()).nextLine() + "\" -u u -p ";
			// Password p matches, so the manifest ending for u is expected; x gets 401 and
			// REMOTE_EXCEPTION.
			check("for u", ExitCode.SUCCESS, "--action jira" + line + "p");
			check("401", ExitCode.REMOTE_EXCEPTION, "--action bamboo" + line + "x");
		} finally {
			// Kills the child even when an assertion fails.
			server.destroy();
		}
	}

	@Test
	public void runStopsUnlessContinueAndSimulates() throws Exception {
		// The blank middle line is skipped, so two actions are counted.
		final String run = "--action run --file " + file("--action nope\n\n--action getClientInfo\n");
		check("failed line: --action nope", ExitCode.CLIENT_EXCEPTION, run);
		check("--action getClientInfo --parameters x --user \"u\"\nall client", ExitCode.CLIENT_EXCEPTION,
				run + " --continue --user u --common \"--parameters x\"");
		check("Simulated 2", ExitCode.SUCCESS, run + " --simulate");
	}

	@Test
	public void runFromList() {
		check("--parameters b\nall client", ExitCode.SUCCESS,
				"--action runFromList --list a,b --common \"--action getClientInfo --parameters @entry@\"");
	}

	@Test
	public void runFromCsv() throws Exception {
		check("--parameters \"x\"\nall client", ExitCode.SUCCESS,
				"--action runFromCsv --file " + file("action,parameters\ngetClientInfo,x\n"));
	}

	@Test
	public void runFromSql() {
		// The null parameters column adds no option, so only --action "getClientInfo" runs.
		check("--action \"getClientInfo\"\nall client", ExitCode.SUCCESS, "--action runFromSql --url "
				+ "jdbc:h2:mem:;DATABASE_TO_LOWER=TRUE --sql \"select 'getClientInfo' action, null parameters\"");
	}
}
