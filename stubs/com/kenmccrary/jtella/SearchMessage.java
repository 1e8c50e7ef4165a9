// Stand-in for the JTella Gnutella library, which no registry serves: only the members Dust calls.
package com.kenmccrary.jtella;

/** A QUERY: the text searched for. */
public class SearchMessage extends Message {
	private static final long serialVersionUID = 1L;
	private final String criteria;
	transient NodeConnection origin;

	SearchMessage(String id, String criteria) {
		super(id);
		this.criteria = criteria;
	}

	public String getSearchCriteria() { return criteria; }

	/** The link the query arrived on. */
	public NodeConnection getOriginatingConnection() { return origin; }
}
