// Stand-in for the JTella Gnutella library, which no registry serves: only the members Dust calls.
package com.kenmccrary.jtella;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A QUERYHIT: the files of a node that match a query, and where to fetch them. */
public class SearchReplyMessage extends Message {
	private static final long serialVersionUID = 1L;
	private final short port;
	private final String ip;
	private final List<FileRecord> records = new ArrayList<FileRecord>();

	public static class FileRecord implements Serializable {
		private static final long serialVersionUID = 1L;
		private final int size;
		private final String name;

		public FileRecord(int index, int size, String name, String extra) {
			this.size = size;
			this.name = name;
		}

		public String getName() { return name; }

		public int getSize() { return size; }
	}

	/**
	 * The speed is dropped in this stub, though a Gnutella query hit carries it.
	 */
	public SearchReplyMessage(SearchMessage query, short port, String ip, int speed) {
		super(query.id);
		this.port = port;
		this.ip = ip;
	}

	public void addFileRecord(FileRecord record) { records.add(record); }

	public int getFileCount() { return records.size(); }

	public FileRecord getFileRecord(int i) { return records.get(i); }

	public String getIPAddress() { return ip; }

	public short getPort() { return port; }
}
