/*
 * Remote client whose getClientName returns "bitbucket", used in its client info text.
 */
package org.ellaria.bitbucket.cli;

import org.ellaria.common.cli.AbstractRemoteClient;

public class BitbucketClient extends AbstractRemoteClient {

	protected String getClientName() {
		return "bitbucket";
	}
}
