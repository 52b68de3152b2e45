/*
 * Remote client whose getClientName returns "confluence", shown in its client info.
 */
package org.ellaria.confluence.cli;

import org.ellaria.common.cli.AbstractRemoteClient;

public class ConfluenceClient extends AbstractRemoteClient {

	protected String getClientName() {
		return "confluence";
	}
}
