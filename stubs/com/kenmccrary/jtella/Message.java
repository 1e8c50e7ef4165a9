// Stand-in for the JTella Gnutella library, which no registry serves: only the members Dust calls.
package com.kenmccrary.jtella;

import java.io.Serializable;

/** A message between two nodes, sent with Java serialization; the id ties a reply to its query. */
public abstract class Message implements Serializable {
	private static final long serialVersionUID = 1L;
	final String id;

	Message(String id) { this.id = id; }
}
