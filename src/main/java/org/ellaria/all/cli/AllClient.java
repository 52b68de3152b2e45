/*
 * Runs one of several product command-line clients (JIRA, Confluence, Bamboo, Bitbucket, HipChat,
 * Crucible, FishEye) chosen either by an action name or by the first word of a run line. For a
 * product action, handleRequest calls doClient, which gets a configured client from getClient,
 * sends its output to a buffer and runs it on the "parameters" option plus any user and password
 * flags. For run lines, processRunLine removes a leading product word and passes the rest to that
 * product client, and any other line goes to the inherited handling. A product client's
 * non-success exit code is raised again here as an exception.
 */
package org.ellaria.all.cli;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.rmi.RemoteException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ellaria.bamboo.cli.BambooClient;
import org.ellaria.bitbucket.cli.BitbucketClient;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.CliClient;
import org.ellaria.confluence.cli.ConfluenceClient;
import org.ellaria.crucible.cli.CrucibleClient;
import org.ellaria.fisheye.cli.FisheyeClient;
import org.ellaria.hipchat.cli.HipchatClient;
import org.ellaria.jira.cli.JiraClient;

/**
 * A command line interface for clients.
 *
 */
public class AllClient extends CliClient {

	/**
	 * Captures the leading letters only when whitespace follows them; " jira --action x" yields
	 * "jira", but a bare "jira" with nothing after it does not match and goes to the inherited
	 * handling.
	 */
	static final Pattern firstWord = Pattern.compile("\\s*([a-zA-Z]+)\\s+.*");

	protected AllClient parentClient = null;

	/**
	 * Main routine to execute.
	 *
	 * @param args command line parameters
	 */
	public static void main(final String[] args) {
		String[] newArgs = args;
		// With no arguments the client behaves as if --help had been given.
		if ((newArgs == null) || (newArgs.length == 0)) {
			newArgs = new String[] { "--help" };
		}

		final ExitCode code = new AllClient().doWork(newArgs);
		// The process exit status is the numeric value of the returned ExitCode.
		System.exit(code.value());
	}

	public CliClient getNewClient() {
		final AllClient client = new AllClient();
		client.cloneClient(this);

		return client;
	}

	/**
	 * Appends the --common value when the user gave one, then the user and password flags; for
	 * example "x" with common "-v" and user "bob" becomes x -v --user "bob".
	 */
	public String updateLineWithCommon(String line) {
		if (jsapResult.userSpecified("common")) {
			line += " " + getString("common");
		}
		line += getUserAndPasswordParameters();

		return line;
	}

	@Override
	protected ExitCode processRunLine(String line) throws RemoteException, ClientException,
			AbstractRemoteClient.RemoteRestException {
		CliClient runner = null;

		final Matcher matcher = firstWord.matcher(line);
		if (matcher.matches()) {
			final String product = matcher.group(1);
			// Unknown words map to NOTFOUND and getClient returns null for any non-product action,
			// so words such as "run" fall through to the inherited processing.
			runner = getClient(Action.toAction(product));

			if (runner != null) {
				runner.setParentClient(this);

				// Strip the product name and hand the rest of the line to the product client
				line = line.replaceFirst(product, "").trim();
			}
		}

		return (runner == null ? super.processRunLine(line) : runner.doWork(line));
	}

	protected enum Action {
		RUN, RUNFROMSQL, RUNFROMCSV, RUNFROMLIST, GETCLIENTINFO, JIRA, CONFLUENCE, BAMBOO, BITBUCKET, HIPCHAT, CRUCIBLE, FISHEYE, NOTFOUND;

		private static Action toAction(final String string) {
			try {
				// Any failure to match an enum name, including a lookup on null, yields NOTFOUND
				// rather than an exception.
				return valueOf(string.toUpperCase());
			} catch (final Exception exception) {
				return NOTFOUND;
			}
		}
	}

	protected String handleRequest(final String inAction) throws ClientException, RemoteException,
			AbstractRemoteClient.RemoteRestException {
		final Action action = Action.toAction(inAction);

		switch (action) {
			case RUN:
				return run(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"),
						   jsapResult.userSpecified("simulate"));

			case RUNFROMSQL:
				// Database credentials fall back to --user and --password when dbUser and
				// dbPassword are not given.
				return runFromSql(getString("sql"), getString("driver"), getString("url"), getString("host"),
									getString("port"), getString("database"),
									getString("dbUser", getString("user")),
									getString("dbPassword", getString("password")),
									jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"),
									jsapResult.userSpecified("simulate"));

			case RUNFROMCSV:
				return runFromCsv(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"),
						   jsapResult.userSpecified("simulate"));

			case RUNFROMLIST:
				return runFromList(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"),
								jsapResult.userSpecified("simulate"));

			case GETCLIENTINFO:
				return getClientInfo();

			case JIRA:
			case CONFLUENCE:
			case BAMBOO:
			case BITBUCKET:
			case HIPCHAT:
			case CRUCIBLE:
			case FISHEYE:
				return doClient(action);

			// NOTFOUND, meaning any unrecognised action name, ends up here.
			default:
				throw new InvalidActionClientException(
						"Invalid action specified: " + action + ".  Use --help for more information.");
		}
	}

	protected String getActionHelp(final Action action) {
		switch (action) {
			case RUN:
				runFromSetUp();
				return formatActionHelpForRun();

			case RUNFROMSQL:
				runFromSetUp();
				return formatActionHelpForRunFromSql();

			case RUNFROMCSV:
				runFromSetUp();
				return formatActionHelpForRunFromCsv();

			case RUNFROMLIST:
				runFromSetUp();
				return formatActionHelpForRunFromList();

			case GETCLIENTINFO:
				return formatActionHelpForGetClientInfo();

			case JIRA:
				return formatActionHelp("jira", "Use the JIRA CLI client to run an action.", "parameters", "");

			case CONFLUENCE:
				return formatActionHelp("confluence", "Use the Confluence CLI client to run an action.", "parameters", "");

			case BAMBOO:
				return formatActionHelp("bamboo", "Use the Bamboo CLI client to run an action.", "parameters", "");

			case BITBUCKET:
				return formatActionHelp("bitbucket", "Use the Bitbucket CLI client to run an action.", "parameters", "");

			case HIPCHAT:
				return formatActionHelp("hipchat", "Use the HipChat CLI client to run an action.", "parameters", "");

			case CRUCIBLE:
				return formatActionHelp("crucible", "Use the Crucible CLI client to run an action.", "parameters", "");

			case FISHEYE:
				return formatActionHelp("fisheye", "Use the FishEye CLI client to run an action.", "parameters", "");

			default:
				return "";
		}
	}

	/**
	 * Help is built in enum declaration order, and NOTFOUND adds nothing because its case returns
	 * an empty string.
	 */
	protected void appendActionHelpValues(final StringBuilder help) {
		for (final Action action : Action.values()) {
			help.append(getActionHelp(action));
		}
	}

	protected String getClientName() {
		return "all";
	}

	@Override
	protected void addParameters() {
		super.addParameters();
		// Holds the argument string that doClient passes to the chosen product client.
		addOption("parameters", "Client specific parameters");

		parameterList.add(new FlaggedOption("user", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 'u', "user",
				"User name for remote access."));

		parameterList.add(new FlaggedOption("password", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 'p', "password",
				"User password for remote access."));

	}

	/**
	 * On success the product client's captured output becomes this action's result; on failure
	 * that output is first printed to this client's out so the user sees the product error.
	 */
	protected String doClient(final Action action) throws ClientException, ParameterClientException, RemoteException {
		final CliClient client = getClient(action);
		client.setParentClient(this);

		// Capture all output of the client
		final ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Standard output and standard error share one buffer, so messages keep the order in which
		// they were written.
		client.setOut(new PrintStream(captured));
		client.setErr(new PrintStream(captured));

		// The "parameters" option is required for every product action, and the credentials given
		// to this client are passed through to the product client.
		final ExitCode exitCode = client.doWork(getRequiredString("parameters") + getUserAndPasswordParameters());

		if (exitCode != ExitCode.SUCCESS) {
			out.print(captured);
			switch (exitCode) {
				case CLIENT_EXCEPTION:
					throw new ClientException("There was a client problem.");
				case PARAMETER_PROBLEM:
					throw new ParameterClientException("There was a parameter problem.");
				case REMOTE_EXCEPTION:
					throw new RemoteException("There was a problem on the remote server.");
				case CLIENT_SPECIFIC_EXCEPTION:
					throw new ClientSpecificException("There was a client specific problem.");
				case FAILURE:
					throw new ClientException("There was a unexpected failure.");
				default:
					break;
			}
		}

		return captured.toString();
	}

	protected String getUserAndPasswordParameters() {
		// Each part starts with a space so it can be appended straight onto a line; with only
		// --user bob the result is --user "bob", and with neither option it is empty.
		final String user = getString("user");
		final String password = getString("password");
		return (jsapResult.userSpecified("user") ? " --user \"" + user + "\"" : "")
					+ (jsapResult.userSpecified("password") ? " --password \"" + password + "\"" : "");
	}

	/**
	 * Returns null for every non-product action, which callers use to choose the fallback path.
	 */
	protected CliClient getClient(final Action action) {
		CliClient client = null;
		switch (action) {
		case JIRA:
			client = new JiraClient();
			break;
		case CONFLUENCE:
			client = new ConfluenceClient();
			break;
		case BAMBOO:
			client = new BambooClient();
			break;
		case BITBUCKET:
			client = new BitbucketClient();
			break;
		case HIPCHAT:
			client = new HipchatClient();
			break;
		case CRUCIBLE:
			client = new CrucibleClient();
			break;
		case FISHEYE:
			client = new FisheyeClient();
			break;
		default:
			break;
		}

		if (null != client) {
			// The product client inherits this client's settings before it is used.
			client.cloneClient(this);
		}

		return client;
	}
}
