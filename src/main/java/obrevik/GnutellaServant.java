package obrevik;

import com.kenmccrary.jtella.ConnectionData;
import com.kenmccrary.jtella.GNUTellaConnection;
import com.kenmccrary.jtella.HostCache;
import com.kenmccrary.jtella.NodeConnection;

import melrorix.MelroRix;

import prinotec.PrinoTec;

import events.FileDownloadedListener;
import events.FileFoundListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to serve query messages in a Gnutella network. 
 * It runs a Gnutella connection with the default configuration and tries to connect to other Gnutella computers.
 *
 */
public class GnutellaServant {
	
	private final int DEFAULT_SERVANT_PORT = 6346;
	private final String DUST_AGENT_HEADER = "Dust";
				
	private GNUTellaConnection connection = null;
	private List<Searcher> searchs = null;
	
	
	public GnutellaServant(int port, FileServer server) throws Exception {
		this.searchs = new ArrayList<Searcher>();
		
		// Create the required connection objects for the Gnutella connection.
		ConnectionData conn_data = new ConnectionData();
		// Any port of 0 or below falls back to 6346.
		conn_data.setIncomingPort(port <= 0 ? DEFAULT_SERVANT_PORT : port);
		conn_data.setAgentHeader(DUST_AGENT_HEADER);
		conn_data.setUltrapeer(true);
		
		// Create the Gnutella connection.
		this.connection = new GNUTellaConnection(conn_data);
		
		// Add the initial peers to the Gnutella cache so the code can connect to other Gnutella clients.
		HostCache peers_cache = this.connection.getHostCache();
		List<Peer> peers = MelroRix.getPeers();
		for (Peer peer : peers) {
			// Remove the initial '/' from the IP address.
			String ip = peer.getAddr().toString().substring(1);
			peers_cache.addHost(ip, peer.getPort());
		}
		
		// Create query handler and search listener.
		this.connection.getSearchMonitorSession(new QueryHandler(this.connection, server));
		
		// Start the Gnutella connection.
		this.connection.start();
	}

	/**
	 * Starts a {@link obrevik.ClientTransfer ClientTransfer} to download the item in Dust 's temporal directory.
	 * @param item Item to download
	 * @param callbacks Callback list that will be added to the ClientTransfer which will dispatch them when it finishes.
	 */
	public void download(Item item, List<FileDownloadedListener> callbacks) {
		// Each download gets its own ClientTransfer, run by PrinoTec. This method returns without
		// waiting for it.
		ClientTransfer transfer = new ClientTransfer(item, MelroRix.getTempFolder());
		
		if (callbacks != null) {
			for (FileDownloadedListener callback : callbacks) {
				transfer.addFileDownloadedListener(callback);
			}
		}
		PrinoTec.dispatchTask(transfer);
	}
	
	/**
	 * Starts a {@link obrevik.Searcher Searcher} to look up for files matching the pattern in the Gnutella network.
	 * @param pattern File pattern to search
	 * @param callbacks Callback list that will be added to the Searcher which will dispatch them when it finishes.
	 */
	public void search(String pattern, List<FileFoundListener> callbacks) {
		Searcher searcher = new Searcher(pattern, this.connection);
		// Kept so that shutdown() can close every session this servant opened.
		this.searchs.add(searcher);
		
		if (callbacks != null) {
			for (FileFoundListener callback : callbacks) {
				searcher.addFileFoundListener(callback);
			}
		}
		searcher.performSearch();
	}
	
	/**
	 * Stops every search and download being performed, as well as the Gnutella connection.
	 */
	public void shutdown() {
		// Stop the Gnutella open connections with other clients.
		List<NodeConnection> open_conns = this.connection.getConnectionList();
		// Peer connections are shut down first, then the search sessions, and the connection is
		// stopped last.
		for (NodeConnection open_conn : open_conns) {
			open_conn.shutdown();
		}
		
		// Stop every search being performed.
		for (Searcher searcher : searchs) {
			searcher.finish();
		}
		
		// Stop the Gnutella connection.
		this.connection.stop();
	}
	
}
