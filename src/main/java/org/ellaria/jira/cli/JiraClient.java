/*
 * Remote client whose getClientName returns "jira", shown in its client info.
 */
package org.ellaria.jira.cli;

import org.ellaria.common.cli.AbstractRemoteClient;

public class JiraClient extends AbstractRemoteClient {

	protected String getClientName() {
		return "jira";
	}
}
