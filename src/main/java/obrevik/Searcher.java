package obrevik;

import com.kenmccrary.jtella.GNUTellaConnection;
import com.kenmccrary.jtella.MessageReceiverAdapter;
import com.kenmccrary.jtella.SearchReplyMessage;
import com.kenmccrary.jtella.SearchSession;

import events.FileFoundEvent;
import events.FileFoundListener;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to perform search and receive its results in {@link obrevik.ObreVik ObreVik}. Its results
 * are received by the programmer via {@link events.FileFoundEvent FileFoundEvent}s.
 *
 */
public class Searcher extends MessageReceiverAdapter {

	private String pattern;
	
	private List<FileFoundListener> ff_listeners = null;
	
	private GNUTellaConnection conn = null;
	private SearchSession session = null;
	
	/**
	 * Creates a {@link Searcher Searcher} to perform a search with the pattern received in the given Gnutella connection.
	 * @param pattern Pattern to search
	 * @param conn Gnutella connection that will perform the search
	 */
	public Searcher(String pattern, GNUTellaConnection conn) {
		this.pattern = pattern;
		this.conn = conn;
		this.ff_listeners = new ArrayList<FileFoundListener>();
	}
	
	/**
	 * Adds a {@link events.FileFoundEvent FileFoundEvent} listener to this class.
	 * @param listener Listener to add
	 */
	public void addFileFoundListener(FileFoundListener listener) {
		this.ff_listeners.add(listener);
	}
	
	/**
	 * Finishes the {@link com.kenmccrary.jtella.SearchSession SearchSession} the Searcher
	 * created to perform the search.
	 */
	public void finish() {
		// performSearch() must have run first, since session is only set there.
		this.session.close();
	}
	
	/**
	 * Creates a {@link com.kenmccrary.jtella.SearchSession SearchSession} for the pattern, with this
	 * Searcher as the receiver of its results.
	 */
	public void performSearch() {
		int minimum_speed = 0;
		int query_type = 0;
		// Asks for at most 10 results. A minimum speed of 0 sets no speed floor.
		int max_results = 10;
		this.session = this.conn.createSearchSession(this.pattern, query_type, max_results, minimum_speed, this);
	}
	
	public void receiveSearchReply(SearchReplyMessage msg) {
		// When msg is received, process and add FileRecords.
		for (int i = 0; i < msg.getFileCount(); i++) {
			SearchReplyMessage.FileRecord record = msg.getFileRecord(i);
			try {
				// Get the IP address where the file can be downloaded from and create the
				// Item object that will be stored in an event.
				Item item = new Item(record.getName(), record.getSize(), InetAddress.getByName(msg.getIPAddress()), msg.getPort());
				FileFoundEvent event = new FileFoundEvent(this, item);
				for (FileFoundListener callback : this.ff_listeners) {
					callback.handleEvent(event);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
