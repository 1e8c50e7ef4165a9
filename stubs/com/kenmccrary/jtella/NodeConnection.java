// Stand-in for the JTella Gnutella library, which no registry serves: only the members Dust calls.
package com.kenmccrary.jtella;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/** A TCP link to another node; a thread reads its messages and hands them to the connection. */
public class NodeConnection extends Thread {
	private final GNUTellaConnection conn;
	private final Socket socket;
	private final ObjectOutputStream out;

	NodeConnection(GNUTellaConnection conn, Socket socket) throws IOException {
		this.conn = conn;
		this.socket = socket;
		// Java serialization, not the binary Gnutella messages and handshake of the real library.
		out = new ObjectOutputStream(socket.getOutputStream());
		out.flush();
		setName("Gnutella link to " + socket.getRemoteSocketAddress());
	}

	public Socket getSocket() { return socket; }

	public synchronized void send(Message msg) throws IOException {
		out.writeObject(msg);
		out.reset();
		out.flush();
	}

	@Override
	public void run() {
		try {
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			while (true) conn.route((Message) in.readObject(), this);
		} catch (Exception e) {
			shutdown();
		}
	}

	public void shutdown() {
		conn.links.remove(this);
		try {
			socket.close();
		} catch (IOException e) { }
	}
}
