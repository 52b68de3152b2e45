/*
 * Parses one command line with JSAP into options and switches, runs the chosen action through
 * handleRequest and turns the outcome into an ExitCode, printing results to out and errors to err.
 * Subclasses extend addParameters and supply the client name, action help and request handling.
 * The run helpers collect lines from a file or standard input, a comma list, a CSV file or an SQL
 * query, and pass each to processRunLine, which hands it to a new client from getNewClient.
 * parameterList and jsapResult are rebuilt by every doWork call, so the getters work only during
 * or after one.
 */
package org.ellaria.common.cli;

import com.martiansoftware.jsap.CommandLineTokenizer;
import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.Switch;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;

public abstract class CliClient {

	/**
	 * Exit values are the ordinals, so reordering the constants changes what callers see: FAILURE
	 * 1, PARAMETER_PROBLEM 2, CLIENT_EXCEPTION 3, REMOTE_EXCEPTION 4, CLIENT_SPECIFIC_EXCEPTION 5.
	 */
	public enum ExitCode {
		SUCCESS, FAILURE, PARAMETER_PROBLEM, CLIENT_EXCEPTION, REMOTE_EXCEPTION, CLIENT_SPECIFIC_EXCEPTION;

		// SUCCESS alone is 0.
		public int value() {
			return ordinal();
		}
	}

	/**
	 * Root of the client's checked errors; doWork maps each subclass to its own exit code and a
	 * plain ClientException to CLIENT_EXCEPTION.
	 */
	public static class ClientException extends Exception {
		public ClientException(final String message) {
			super(message);
		}
	}

	public static class ParameterClientException extends ClientException {
		public ParameterClientException(final String message) {
			super(message);
		}
	}

	/**
	 * Being a ParameterClientException, an unknown action exits with PARAMETER_PROBLEM.
	 */
	public static class InvalidActionClientException extends ParameterClientException {
		public InvalidActionClientException(final String message) {
			super(message);
		}
	}

	public static class ClientSpecificException extends ClientException {
		public ClientSpecificException(final String message) {
			super(message);
		}
	}

	/**
	 * Optional options shared by every run-style action's help entry.
	 */
	private static final String RUN_OPTIONS = "file, common, continue, quiet, simulate";

	/**
	 * Filled by addParameters during doWork and registered with JSAP in list order.
	 */
	protected List<Parameter> parameterList;
	/**
	 * Result of the last parse; null before the first doWork, so the getString methods need doWork
	 * to have run.
	 */
	protected JSAPResult jsapResult;
	/**
	 * Default to the process streams; setOut, setErr and cloneClient redirect them, as the tests
	 * do to capture output.
	 */
	protected PrintStream out = System.out;
	protected PrintStream err = System.err;
	protected CliClient parentClient;

	public void setOut(final PrintStream out) {
		this.out = out;
	}

	public void setErr(final PrintStream err) {
		this.err = err;
	}

	public void setParentClient(final CliClient parentClient) {
		this.parentClient = parentClient;
	}

	/**
	 * Copies only the streams; no option values carry over, because each new client parses its own
	 * line.
	 */
	public void cloneClient(final CliClient client) {
		out = client.out;
		err = client.err;
	}

	public abstract CliClient getNewClient();

	protected abstract String getClientName();

	protected abstract void appendActionHelpValues(StringBuilder help);

	protected abstract String handleRequest(String action) throws ClientException, RemoteException;

	/**
	 * Subclasses call this first and then add their own; it must run only after parameterList is
	 * set, as doWork does, or addOption would throw on the null list.
	 */
	protected void addParameters() {
		addOption("action", "Action to run.");
		addOption("driver", "JDBC driver name.").setDefault("postgresql");
		addOption("host", "Database host.").setDefault("localhost");
		// These run options have no default, so the code tests them for null when absent.
		for (final String name : "file list common sql url port database dbUser dbPassword".split(" ")) {
			addOption(name, "Run option.");
		}
		// Switches take no value and have no short flag; being present turns them on.
		for (final String name : new String[] { "help", "continue", "quiet", "simulate" }) {
			parameterList.add(new Switch(name, JSAP.NO_SHORTFLAG, name, "Switch: " + name + "."));
		}
	}

	/**
	 * Every option is optional, string-valued, without short flag and with the long flag equal to
	 * its id; it is returned so callers can chain setDefault or setShortFlag.
	 */
	protected FlaggedOption addOption(final String name, final String help) {
		final FlaggedOption option = new FlaggedOption(name, JSAP.STRING_PARSER, null, false, JSAP.NO_SHORTFLAG, name,
				help);
		parameterList.add(option);
		return option;
	}

	protected String getString(final String name) {
		return jsapResult.getString(name);
	}

	protected String getString(final String name, final String defaultValue) {
		return jsapResult.getString(name, defaultValue);
	}

	/**
	 * Turns an absent option into ParameterClientException, so doWork prints Missing parameter and
	 * exits with PARAMETER_PROBLEM.
	 */
	protected String getRequiredString(final String name) throws ParameterClientException {
		final String value = getString(name);
		if (value == null) {
			throw new ParameterClientException("Missing parameter: " + name + ".");
		}
		return value;
	}

	/**
	 * JSAP's tokenizer keeps double-quoted text together, so --common "--parameters x" arrives as
	 * one value.
	 */
	public ExitCode doWork(final String line) {
		return doWork(CommandLineTokenizer.tokenize(line));
	}

	public ExitCode doWork(final String[] args) {
		try {
			// Rebuilt on every call so one client can parse several lines without registering
			// options twice.
			parameterList = new ArrayList<>();
			addParameters();
			final JSAP jsap = new JSAP();
			for (final Parameter parameter : parameterList) {
				jsap.registerParameter(parameter);
			}
			jsapResult = jsap.parse(args);
			// Help is checked before success, so --help prints the option help plus each action's
			// entry even when other arguments fail to parse.
			if (jsapResult.userSpecified("help")) {
				final StringBuilder help = new StringBuilder(jsap.getHelp());
				appendActionHelpValues(help);
				out.println(help);
			} else if (!jsapResult.success()) {
				// Only the first parse error is reported.
				throw new ParameterClientException(String.valueOf(jsapResult.getErrorMessageIterator().next()));
			} else {
				// A missing --action becomes PARAMETER_PROBLEM; the action's returned text is
				// printed, and any exception skips the SUCCESS return.
				out.println(handleRequest(getRequiredString("action")));
			}
			return ExitCode.SUCCESS;
		} catch (final Exception exception) {
			err.println(exception.getMessage());
			// Order matters: subclasses are tested before ClientException, so an
			// InvalidActionClientException exits with PARAMETER_PROBLEM; RemoteException is not a
			// ClientException and gets REMOTE_EXCEPTION, anything else FAILURE.
			return exception instanceof ParameterClientException ? ExitCode.PARAMETER_PROBLEM
					: exception instanceof ClientSpecificException ? ExitCode.CLIENT_SPECIFIC_EXCEPTION
					: exception instanceof ClientException ? ExitCode.CLIENT_EXCEPTION
					: exception instanceof RemoteException ? ExitCode.REMOTE_EXCEPTION : ExitCode.FAILURE;
		}
	}

	/**
	 * For a client named jira this reads jira client on Java followed by Runtime.version().
	 */
	protected String getClientInfo() {
		return getClientName() + " client on Java " + Runtime.version();
	}

	protected String formatActionHelp(final String action, final String description, final String required,
			final String optional) {
		// Example: getServerInfo, Server manifest., server and user, password give a blank line,
		// getServerInfo: Server manifest., then tab-indented Required: server and Optional: user,
		// password lines, each ended by the platform line separator.
		return String.format("%n%s: %s%n\tRequired: %s%n\tOptional: %s%n", action, description, required, optional);
	}

	protected String formatActionHelpForGetClientInfo() {
		return formatActionHelp("getClientInfo", "Client and Java.", "", "");
	}

	protected String formatActionHelpForRun() {
		return formatActionHelp("run", "Run each line.", "", RUN_OPTIONS);
	}

	protected String formatActionHelpForRunFromList() {
		return formatActionHelp("runFromList", "Run common per @entry@.", "list, common", RUN_OPTIONS);
	}

	protected String formatActionHelpForRunFromCsv() {
		return formatActionHelp("runFromCsv", "Run each CSV row.", "", RUN_OPTIONS);
	}

	protected String formatActionHelpForRunFromSql() {
		return formatActionHelp("runFromSql", "Run each row.", "sql, url or database",
				"driver, host, port, dbUser, dbPassword, " + RUN_OPTIONS);
	}

	protected void runFromSetUp() {
		// The base has nothing to set up.
	}

	/**
	 * Appends a space and the common text when --common was given; for a list runLines passes an
	 * empty line, so the result is the common text alone.
	 */
	public String updateLineWithCommon(final String line) {
		return jsapResult.userSpecified("common") ? line + " " + getString("common") : line;
	}

	/**
	 * Each line is parsed by a new client sharing this one's streams, so its failure comes back as
	 * an exit code rather than an exception.
	 */
	protected ExitCode processRunLine(final String line) throws RemoteException, ClientException {
		return getNewClient().doWork(line);
	}

	protected String run(final boolean cont, final boolean quiet, final boolean simulate) throws ClientException,
			RemoteException {
		// Reads the whole file, or standard input without --file, and splits on newlines; blank
		// lines are skipped later by runLines.
		return runLines(() -> List.of(new String(getInput().readAllBytes()).split("\n")), false, cont, quiet, simulate);
	}

	protected String runFromList(final boolean cont, final boolean quiet, final boolean simulate) throws ClientException,
			RemoteException {
		// Example: --list a,b gives entries a and b; whitespace around entries is trimmed in
		// runLines.
		final List<String> entries = List.of(getRequiredString("list").split(","));
		return runLines(() -> entries, true, cont, quiet, simulate);
	}

	protected String runFromCsv(final boolean cont, final boolean quiet, final boolean simulate)
			throws ClientException, RemoteException {
		return runLines(() -> {
			// The first record is the header: its names become option names and it is not run
			// itself.
			final CSVParser parser = CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).get()
					.parse(new InputStreamReader(getInput()));
			// Example: header action,parameters and row getClientInfo,x give --action
			// "getClientInfo" --parameters "x"; an empty cell adds nothing.
			return parser.stream().map(record -> parser.getHeaderNames().stream()
					.map(name -> option(name, record.get(name))).collect(Collectors.joining())).toList();
		}, false, cont, quiet, simulate);
	}

	protected String runFromSql(final String sql, final String driver, final String url, final String host,
			final String port, final String database, final String dbUser, final String dbPassword,
			final boolean cont, final boolean quiet, final boolean simulate) throws ClientException, RemoteException {
		return runLines(() -> {
			final List<String> lines = new ArrayList<>();
			try (Connection connection = DriverManager.getConnection(url != null ? url : "jdbc:" + driver + "://"
					+ host + (port == null ? "" : ":" + port) + "/" + database, dbUser, dbPassword)) {
				// All rows are read into memory while the connection is open, before runLines runs
				// any of them.
				final ResultSet result = connection.createStatement().executeQuery(sql);
				final ResultSetMetaData meta = result.getMetaData();
				while (result.next()) {
					String line = "";
					for (int column = 1; column <= meta.getColumnCount(); column++) {
						// Column labels become option names, so select 'x' action yields --action
						// "x"; null values add nothing.
						line += option(meta.getColumnLabel(column), result.getString(column));
					}
					lines.add(line);
				}
			}
			return lines;
		}, false, cont, quiet, simulate);
	}

	private InputStream getInput() throws IOException {
		final String file = getString("file");
		return file == null ? System.in : new FileInputStream(file);
	}

	private static String option(final String name, final String value) {
		// The value is wrapped in double quotes; null or empty values produce no option at all.
		return value == null || value.isEmpty() ? "" : " --" + name + " \"" + value + "\"";
	}

	// For a list the line is common with @entry@ replaced.
	private String runLines(final Callable<List<String>> source, final boolean list, final boolean cont,
			final boolean quiet, final boolean simulate) throws ClientException, RemoteException {
		final List<String> lines;
		try {
			// Any failure while gathering lines, such as a missing file, a CSV error or an SQL
			// error, becomes a ClientException with the same message, exiting with
			// CLIENT_EXCEPTION.
			lines = source.call();
		} catch (final Exception exception) {
			throw new ClientException(exception.getMessage());
		}
		int total = 0;
		int successes = 0;
		for (final String entry : lines) {
			// Blank entries are neither run nor counted.
			if (entry.isBlank()) {
				continue;
			}
			// Trimming also removes the leading space that option and updateLineWithCommon add.
			final String updated = updateLineWithCommon(list ? "" : entry).trim();
			final String line = list ? updated.replace("@entry@", entry.trim()) : updated;
			total++;
			// Simulate always echoes, even with --quiet, since the echo is then the only output
			// per line.
			if (!quiet || simulate) {
				out.println(line);
			}
			// Simulated lines count as successes without running.
			if (simulate || processRunLine(line) == ExitCode.SUCCESS) {
				successes++;
			} else if (!cont) {
				throw new ClientException("Stopped at failed line: " + line);
			}
		}
		// Example: a file with --action nope, a blank line and --action getClientInfo gives total
		// 2; with --continue one succeeds, so 1 of 2 actions succeeded is thrown, while --simulate
		// returns Simulated 2 actions.
		if (successes < total) {
			throw new ClientException(successes + " of " + total + " actions succeeded.");
		}
		return (simulate ? "Simulated " : "Ran ") + total + " actions.";
	}
}
