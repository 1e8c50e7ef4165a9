package obrevik;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A Gnutella host read from the peers file: its address and port.
 */
public class Peer {
	private InetAddress addr;
	private int port;

	public Peer(String ip, Integer port) throws UnknownHostException {
		// Host names are resolved here; an unknown one throws UnknownHostException.
		this.addr = InetAddress.getByName(ip);
		this.port = port;
	}

	public InetAddress getAddr() {
		return addr;
	}

	public int getPort() {
		return port;
	}
}
