// Stand-in for the JTella Gnutella library, which no registry serves: only the members Dust calls.
package com.kenmccrary.jtella;

/** A query sent by this node; its replies go to the receiver until it is closed. */
public class SearchSession {
	private final GNUTellaConnection conn;
	private final String id;

	SearchSession(GNUTellaConnection conn, String id) {
		this.conn = conn;
		this.id = id;
	}

	public void close() { conn.sessions.remove(id); }
}
