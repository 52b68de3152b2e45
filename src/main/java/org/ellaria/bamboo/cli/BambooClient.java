/*
 * Remote client whose getClientName returns "bamboo", shown in its client info.
 */
package org.ellaria.bamboo.cli;

import org.ellaria.common.cli.AbstractRemoteClient;

public class BambooClient extends AbstractRemoteClient {

	protected String getClientName() {
		return "bamboo";
	}
}
