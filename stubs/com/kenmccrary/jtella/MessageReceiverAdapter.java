// Stand-in for the JTella Gnutella library, which no registry serves: only the members Dust calls.
package com.kenmccrary.jtella;

/** Receives the messages of a session; each method does nothing unless overridden. */
public abstract class MessageReceiverAdapter {
	public void receiveSearch(SearchMessage msg) { }

	public void receiveSearchReply(SearchReplyMessage msg) { }
}
