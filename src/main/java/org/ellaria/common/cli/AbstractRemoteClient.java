/*
 * Adds server, user and password options and one action, getServerInfo, to the command-line base,
 * so a subclass only has to give its name. The action sends an HTTP GET with Basic authentication
 * to the server's applinks manifest path and returns the body on status 200. Failures surface as
 * RemoteException, which doWork turns into REMOTE_EXCEPTION.
 */
package org.ellaria.common.cli;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Base64;

public abstract class AbstractRemoteClient extends CliClient {

	public static class RemoteRestException extends RemoteException {
		public RemoteRestException(final String message) {
			super(message);
		}
	}

	@Override
	protected void addParameters() {
		super.addParameters();
		addOption("server", "Server URL.");
		addOption("user", "User name.").setShortFlag('u');
		addOption("password", "User password.").setShortFlag('p');
	}

	/**
	 * Builds a same-class instance through its no-argument constructor and copies the output and
	 * error streams, so lines run by the run actions print where this client prints.
	 */
	public CliClient getNewClient() {
		try {
			final CliClient client = getClass().getDeclaredConstructor().newInstance();
			client.cloneClient(this);
			return client;
		} catch (final ReflectiveOperationException exception) {
			throw new IllegalStateException(exception);
		}
	}

	protected void appendActionHelpValues(final StringBuilder help) {
		help.append(formatActionHelp("getServerInfo", "Server manifest.", "server", "user, password"));
	}

	protected String handleRequest(final String action) throws ClientException, RemoteException {
		if (!"getServerInfo".equalsIgnoreCase(action)) {
			throw new InvalidActionClientException("Invalid action specified: " + action + ".");
		}
		final String url = getRequiredString("server") + "/rest/applinks/1.0/manifest";
		final int status;
		try {
			final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
					(getString("user") + ":" + getString("password")).getBytes()));
			status = connection.getResponseCode();
			if (status == 200) {
				return new String(connection.getInputStream().readAllBytes());
			}
		} catch (final IOException exception) {
			throw new RemoteException("Cannot reach " + url + ": " + exception);
		}
		// Reached only for a non-200 status, since the catch always throws; a wrong password
		// answered with 401 gives HTTP 401 and REMOTE_EXCEPTION.
		throw new RemoteRestException("HTTP " + status + " from " + url);
	}
}
