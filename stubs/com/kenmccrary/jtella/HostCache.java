// Stand-in for the JTella Gnutella library, which no registry serves: only the members Dust calls.
package com.kenmccrary.jtella;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The hosts a GNUTellaConnection tries to join when it starts. */
public class HostCache {
	List<InetSocketAddress> hosts = new ArrayList<InetSocketAddress>();

	public void addHost(String ip, int port) {
		hosts.add(new InetSocketAddress(ip, port));
	}
}
