/*
 * Remote client whose getClientName returns "fisheye", shown in its client info.
 */
package org.ellaria.fisheye.cli;

import org.ellaria.common.cli.AbstractRemoteClient;

public class FisheyeClient extends AbstractRemoteClient {

	protected String getClientName() {
		return "fisheye";
	}
}
