/*
 * Remote client whose getClientName returns "crucible", shown in its client info.
 */
package org.ellaria.crucible.cli;

import org.ellaria.common.cli.AbstractRemoteClient;

public class CrucibleClient extends AbstractRemoteClient {

	protected String getClientName() {
		return "crucible";
	}
}
