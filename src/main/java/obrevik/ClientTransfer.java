package obrevik;

import core.Util;

import events.FileDownloadedEvent;
import events.FileDownloadedListener;
import events.TransferFinishedEvent;
import events.TransferFinishedListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * It represents a File transfer from client's side in a Gnutella network. It connects to the server (run by another
 * Gnutella node) using the Item provided in the constructor. Then, it asks the server for the file contained in item
 * and downloads it in Dust's temporal directory. Finally, it dispatches two events:
 * {@link events.FileDownloadedEvent FileDownloadedEvent} and {@link events.TransferFinishedEvent TransferFinishedEvent}
 * and terminates.
 *
 */
public class ClientTransfer extends Transfer {

	/**
	 * In milliseconds, so 30000 is 30 seconds.
	 */
	private final int SOCKET_TIMEOUT = 30000;
	
	private Item item2download = null;
	private List<FileDownloadedListener> fd_listeners = null;
	private String download_dir = null;
	
	private Socket socket = null;
	private volatile boolean stop = false;
	
	/**
	 * Creates a {@link ClientTransfer ClientTransfer} to download a file from the server the item references.
	 * @param item File item to search
	 * @param download_dir Path where to store the file.
	 */
	public ClientTransfer(Item item, String download_dir) {
		this.item2download = item;
		this.fd_listeners = new ArrayList<FileDownloadedListener>();
		this.download_dir = Util.checkDirectoryPath(download_dir);
		this.setName("ClientTransfer for file " + this.item2download.getName());
	}

	// Checks that the file stays inside the download directory once its path is resolved.
	private boolean isInDownloadDir(File fd) throws IOException {
		// An empty download_dir resolves against the working directory. The separator is appended
		// so that a base of "/tmp/dust" does not accept "/tmp/dustx/a.txt".
		String base = new File(download_dir.isEmpty() ? "." : download_dir).getCanonicalPath();
		String path = fd.getCanonicalPath();
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/**
	 * Adds a {@link events.FileDownloadedEvent FileDownloadedEvent} listener to this class.
	 * @param listener Listener to add
	 */
	public void addFileDownloadedListener(FileDownloadedListener listener) {
		this.fd_listeners.add(listener);
	}
	
	@Override
	public void run() {		
		InetAddress ip_addr = item2download.getIp();
		int port = item2download.getPort();
		boolean downloaded = false;
		FileOutputStream fos = null;
		
		try {
			// This runs before any socket is opened, so a name that resolves outside the download
			// directory never causes a connection or creates a file.
			if (!isInDownloadDir(new File(download_dir + item2download.getName()))) {
				throw new IOException("Invalid file name: " + item2download.getName());
			}
			
			this.socket = new Socket(ip_addr, port);	
			// A read that blocks for longer than this throws SocketTimeoutException, which is an
			// IOException, so the transfer ends in the catch with downloaded still false.
			this.socket.setSoTimeout(SOCKET_TIMEOUT);
			if (!socket.isConnected()) {
				throw new RuntimeException("Cannot start the connection to " + ip_addr.toString() + ":" + port + ".");
			}
			
			// Write the filename in the OutputStream (i.e. ask the server for the file).
			OutputStream os = socket.getOutputStream();
			// The name is sent with no length or terminator and uses the platform charset. The
			// server takes it from a single read of at most MAX_FNAME bytes.
			os.write(item2download.getName().getBytes());
			
			// Create the file in the file system.
			String fname = download_dir + item2download.getName();
			File fd = new File(fname);
			fd.createNewFile();
			fos = new FileOutputStream(fd);
			
			// Read the data from the socket's InputStream.
			InputStream is = socket.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			// At least one byte, so an empty file still reaches the end of the stream.
			byte[] buffer = new byte[Math.max(this.item2download.getSize(), 1)];
			int bytes_readed = bis.read(buffer);
			
			// Ends when the server closes its side (read returns -1), or when stopTransfer() has
			// closed the socket.
			while (!socket.isClosed() && bytes_readed != -1) {
				fos.write(buffer, 0, bytes_readed);
				bytes_readed = bis.read(buffer);
			}
			
			// Close files & sockets.
			fos.close();
			socket.close();
			// Set only after the stream reached its end and both closes succeeded.
			downloaded = true;
			
		} catch (IOException e) {
			// An IOException after stopTransfer() is expected, so it is not printed.
			if (!this.stop) {
				e.printStackTrace();
			}
			try {
				if (fos != null) fos.close();
				if (this.socket != null) this.socket.close();
			} catch (IOException ce) { }
		}
		
		// Dispatch FileDownloadedEvent, only when the file came whole.
		if (downloaded) {
			FileDownloadedEvent fd_event = new FileDownloadedEvent(this, item2download.getName());
			for (FileDownloadedListener listener : this.fd_listeners) {
				listener.handleEvent(fd_event);
			}
		}
		
		// Dispatch TransferFinishedEvent.
		TransferFinishedEvent tf_event = new TransferFinishedEvent(this);
		// Dispatched after both a completed download and an IOException, so listeners learn the
		// transfer is over either way.
		for (TransferFinishedListener listener : this.tf_listeners) {
			listener.handleEvent(tf_event);
		}
		
		this.finalize();
		
	}

	@Override
	public void stopTransfer() {
		// Set before closing the socket, so the IOException this causes in run() is recognised as
		// requested.
		this.stop = true;
		if (this.socket != null) {
			try {
				this.socket.close();
			} catch (IOException e) { /* Don't do anything, socket is in undefined state when closing. */ }
		}
		
	}

}
