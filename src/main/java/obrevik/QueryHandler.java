package obrevik;

import com.kenmccrary.jtella.GNUTellaConnection;
import com.kenmccrary.jtella.MessageReceiverAdapter;
import com.kenmccrary.jtella.NodeConnection;
import com.kenmccrary.jtella.SearchMessage;
import com.kenmccrary.jtella.SearchReplyMessage;

import pelmenex.LogController;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class that manages Query messages in Gnutella networks. For each QUERY message received,
 * it checks the shared folder to see if this computer has something to satisfy the message.
 * If it has at least one file, it replies a QUERYHIT to where the QUERY comes from. In any
 * case, it forwards the QUERY message to the other connected nodes.
 *
 */
public class QueryHandler extends MessageReceiverAdapter {

	private GNUTellaConnection conn = null;
	private FileServer server = null;
	
	// Pattern file filter used to obtain the list of files matching a pattern from the shared folder.
	private class PatternFilter implements FilenameFilter {

		private String pattern = null;
		
		public PatternFilter(String pattern) {
			this.pattern = pattern;
		}
		
		@Override
		public boolean accept(File dir, String filename) {
			// A null search criteria matches every file in the shared folder.
			if (this.pattern == null) {
				return true;
			}
			// A plain, case-sensitive substring test with no wildcards.
			return filename.contains(this.pattern);
		}
		
	}
	
	/**
	 * Returns files in the shared folder whose name contains the pattern received as parameter.
	 * @param pattern Pattern used for the search
	 * @return Files found matching the pattern 
	 */
	private List<File> getSharedFilesFromPattern(String pattern) {
		List<File> matching_files = new ArrayList<File>();
		
		PatternFilter filter = new PatternFilter(pattern);
		String shared_dirname = this.server.getSharedDir();
		File shared_dir = new File(shared_dirname);
		for (File matching_file : shared_dir.listFiles(filter)) {
			matching_files.add(matching_file);
		}
		
		return matching_files;
	}
	
	/**
	 * Sends a unicast QUERYHIT message as reply for the QUERY message received.
	 * @param msg QUERY message received
	 * @param files Files to include in the QUERYHIT reply
	 */
	private void sendSearchReply(SearchMessage msg, List<File> files) {
		// Create a SearchReply (or QueryHit) message to reply this query.
		short server_port = FileServer.PORT;
		String ip_address = msg.getOriginatingConnection().getSocket().getLocalAddress().toString().substring(1);
		int connection_speed = 350;
		SearchReplyMessage reply_msg = new SearchReplyMessage(msg, server_port, ip_address, connection_speed);
		
		// Set the shared files in the QueryHit.
		for (File file : files) {
			// The record index is the file's position in the list, 0 to n-1. The size is sent as
			// an int, like Item.size.
			SearchReplyMessage.FileRecord record = new SearchReplyMessage.FileRecord(files.indexOf(file),
					(int)file.length(), file.getName(), "");
			reply_msg.addFileRecord(record);
		}
		
		// Send the QueryHit via unicast.
		try {
			msg.getOriginatingConnection().send(reply_msg);
		} catch (IOException e) {
			LogController.log("Input/output exception while sending QUERYHIT message.");
		}
	}
	
	/**
	 * Reissues a QUERY message to the other Gnutella nodes.
	 * @param msg QUERY message received.
	 */
	private void reissueSearchMessage(SearchMessage msg) {
		// Forward the message to every client I'm connected to but the one that originated the request.
		for (NodeConnection node_conn : this.conn.getConnectionList()) {
			// A reference comparison keeps the query from being sent back to its sender.
			if (node_conn != msg.getOriginatingConnection()) {
				try {
					// A send failure to one peer is ignored so that the remaining peers still get
					// the query.
					node_conn.send(msg);
				} catch (IOException e) { }
			}
		}
	}
	
	/**
	 * Creates a QueryHandler which will use $server to obtain the files in the shared folder
	 * and $conn to check with the other Gnutella peers.
	 * @param conn Open Gnutella connection to observe QUERY messages from.
	 * @param server File server to check files in the shared folder.
	 */
	public QueryHandler(GNUTellaConnection conn, FileServer server) {
		this.conn = conn;
		this.server = server;
	}

	/**
	 * Replies with the matching shared files and forwards the QUERY message received in the Gnutella open connection.
	 * @param msg QUERY message received.
	 */
	@Override
	public void receiveSearch(SearchMessage msg) {		
		String pattern = msg.getSearchCriteria();
		List<File> files = getSharedFilesFromPattern(pattern);

		// Reply to unicast if there are files that were requested and reissue message.
		if (!files.isEmpty()) {
			// The reply is sent before the query is forwarded, and only when something matched.
			sendSearchReply(msg, files);
		}
		this.reissueSearchMessage(msg);
	}
	
}
