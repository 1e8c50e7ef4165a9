// Stand-in for the JTella Gnutella library, which no registry serves: only the members Dust calls.
package com.kenmccrary.jtella;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A node of the network over TCP: it listens on the incoming port, joins the hosts of its cache,
 * floods queries on every link and routes each reply back the way its query came.
 */
public class GNUTellaConnection {
	private static final int CONNECT_TIMEOUT = 3000;

	private final ConnectionData data;
	private final HostCache host_cache = new HostCache();
	private ServerSocket server;
	private MessageReceiverAdapter monitor;
	final List<NodeConnection> links = new CopyOnWriteArrayList<NodeConnection>();
	final Map<String, MessageReceiverAdapter> sessions = new ConcurrentHashMap<String, MessageReceiverAdapter>();
	// Each query seen, with the link it came on (this node's own queries map to no link).
	private final Map<String, Object> seen = new ConcurrentHashMap<String, Object>();

	public GNUTellaConnection(ConnectionData data) {
		this.data = data;
	}

	public HostCache getHostCache() { return host_cache; }

	public void getSearchMonitorSession(MessageReceiverAdapter receiver) { monitor = receiver; }

	public List<NodeConnection> getConnectionList() { return new ArrayList<NodeConnection>(links); }

	public void start() throws IOException {
		server = new ServerSocket(data.getIncomingPort());
		Thread acceptor = new Thread("Gnutella acceptor on " + data.getIncomingPort()) {
			public void run() {
				try {
					while (true) addLink(server.accept());
				} catch (IOException e) { }
			}
		};
		acceptor.start();

		for (InetSocketAddress host : host_cache.hosts) {
			Socket socket = new Socket();
			try {
				socket.connect(host, CONNECT_TIMEOUT);
				addLink(socket);
			} catch (IOException e) {
				socket.close();
			}
		}
	}

	private void addLink(Socket socket) throws IOException {
		NodeConnection link = new NodeConnection(this, socket);
		links.add(link);
		link.start();
	}

	public void stop() {
		try {
			if (server != null) server.close();
		} catch (IOException e) { }
		for (NodeConnection link : links) link.shutdown();
	}

	public SearchSession createSearchSession(String query, int type, int max_results, int min_speed,
			MessageReceiverAdapter receiver) {
		SearchMessage msg = new SearchMessage(UUID.randomUUID().toString(), query);
		seen.put(msg.id, this);
		sessions.put(msg.id, receiver);
		for (NodeConnection link : links) {
			try {
				link.send(msg);
			} catch (IOException e) { }
		}
		return new SearchSession(this, msg.id);
	}

	void route(Message msg, NodeConnection from) {
		if (msg instanceof SearchMessage) {
			// Unlike a Gnutella servent, this stub never forwards a received query to its other
			// links, so queries reach only direct neighbours.
			if (seen.putIfAbsent(msg.id, from) != null) return;
			((SearchMessage) msg).origin = from;
			if (monitor != null) monitor.receiveSearch((SearchMessage) msg);
		} else if (msg instanceof SearchReplyMessage) {
			MessageReceiverAdapter receiver = sessions.get(msg.id);
			Object origin = seen.get(msg.id);
			if (receiver != null) receiver.receiveSearchReply((SearchReplyMessage) msg);
			else if (origin instanceof NodeConnection) {
				try {
					((NodeConnection) origin).send(msg);
				} catch (IOException e) { }
			}
		}
	}
}
