// Stand-in for the JTella Gnutella library, which no registry serves: only the members Dust calls.
package com.kenmccrary.jtella;

/** Settings of a GNUTellaConnection. */
public class ConnectionData {
	private int incoming_port;
	private String agent_header;
	private boolean ultrapeer;

	public void setIncomingPort(int port) { incoming_port = port; }

	public int getIncomingPort() { return incoming_port; }

	public void setAgentHeader(String header) { agent_header = header; }

	public void setUltrapeer(boolean ultrapeer) { this.ultrapeer = ultrapeer; }
}
