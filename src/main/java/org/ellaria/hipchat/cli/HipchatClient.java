/*
 * Remote client whose getClientName returns "hipchat", shown in its client info.
 */
package org.ellaria.hipchat.cli;

import org.ellaria.common.cli.AbstractRemoteClient;

public class HipchatClient extends AbstractRemoteClient {

	protected String getClientName() {
		return "hipchat";
	}
}
