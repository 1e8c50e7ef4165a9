package obrevik;

import java.net.InetAddress;

/**
 * One item represents a file that can be downloaded from a Gnutella network. It stores its name and the
 * peer that is sharing it (and its port). As it has been implemented it will only allow files of less than 2 GB.
 *
 */
public class Item {
	private int port;
	/**
	 * Being an int, this holds at most 2^31-1 bytes. ClientTransfer allocates a read buffer of
	 * this many bytes.
	 */
	private int size;
	private InetAddress ip;
	private String name;
	
	/**
	 * Builds an item with the name, size (in bytes), IP and port received as parameter.
	 * @param name File name
	 * @param size File size (in bytes)
	 * @param ip IP where the file will be obtained from.
	 * @param port Server's port where the file will be obtained from.
	 */
	public Item(String name, int size, InetAddress ip, int port) {
		// Values are stored as given, with no checks.
		this.name = name;
		this.size = size;
		this.ip = ip;
		this.port = port;
	}
	
	/**
	 * Gives the IP address where the file can be obtained from.
	 * @return Server's IP address
	 */
	public InetAddress getIp() {
		return ip;
	}
	
	/**
	 * Gets the name of the file this item represents.
	 * @return File's name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Gets the port where the file can be obtained from.
	 * @return Server's port
	 */
	public int getPort() {
		return port;
	}
	
	/**
	 * Gets the size of the file.
	 * @return File size
	 */
	public int getSize() {
		return size;
	}
	
}
