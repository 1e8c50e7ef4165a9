package obrevik;

import core.Util;

import events.TransferFinishedEvent;
import events.TransferFinishedListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * This class represents a transfer in the server side (i.e. the one serving the files to other Gnutella nodes).
 * After it finishes its work it sends a {@link events.TransferFinishedEvent TransferFinishedEvent} to its
 * subscribed {@link events.TransferFinishedListener TransferFinishedListener}s.
 *
 */
public class ServerTransfer extends Transfer {

	private Socket socket = null;
	private volatile boolean stop = false;
	private String shared_dir = null;
	
	// Checks if there's any problem with the filename received (any attempt to traverse the
	// directory tree using ., .., etc.)
	private boolean checkFilename(String fname) {
		// Names that try to traverse the tree are rejected before the file system is touched.
		if (Util.checkTraversePath(fname)) {
			return false;
		}
		
		File fd = new File(this.shared_dir + fname);
		if (!fd.exists()) {
			return false;
		}
		
		return true;
	}

	/**
	 * Create a transfer object for the Client that has opened this socket.
	 * This code won't open the socket itself, it has to be already opened and accepted.
	 * @param socket Accepted socket of the client
	 * @param shared_dir Directory where the served files are stored
	 */
	public ServerTransfer(Socket socket, String shared_dir) {
		this.socket = socket;
		this.shared_dir = Util.checkDirectoryPath(shared_dir);
		this.setName("ServerTransfer for " + socket.getInetAddress().toString());
	}
	
	@Override
	public void run() {
		try {
			// Get the filename with the InputStream of the Socket.
			InputStream is = this.socket.getInputStream();
			byte[] buffer = new byte[MAX_FNAME];
			// The name comes from this single read of at most MAX_FNAME (1024) bytes, because the
			// client sends no terminator.
			int bytes_read = is.read(buffer);
			// read() returns -1 at end of stream. Clamping it to 0 keeps the String length from
			// being negative.
			String fname = new String(buffer, 0, Math.max(bytes_read, 0));
			
			// Without a valid name nothing is written. The socket is closed in finally, and the
			// client reads an empty file.
			if (bytes_read > 0 && this.checkFilename(fname)) {
				// The code return an empty file if there's any problem with the requested filename.
				File fd = new File(shared_dir + fname);
				FileInputStream fis = new FileInputStream(fd);
				// The length is cast to int, which matches the int size carried by Item.
				int len = (int)fd.length();
				try {
					buffer = Util.recoverDatafromInputStream(fis, len);
				} finally {
					fis.close();
				}
				
				// Write the file in the OutputStream.
				OutputStream os = socket.getOutputStream();
				os.write(buffer);
				// Closing the socket's stream closes the socket, and the client reads that as the
				// end of the file.
				os.close();
			}
		} catch (IOException e) {
			if (!this.stop) {
				// Exception was not produced due to a request of stop (by stopTransfer()), so notify it.
				e.printStackTrace();
			}
		} finally {
			try {
				this.socket.close();
			} catch (IOException e) { }
			
			// Dispatch the transfer finished events to listeners.
			TransferFinishedEvent event = new TransferFinishedEvent(this);
			// This is inside finally, so listeners are notified on every path and FileServer
			// always drops the transfer.
			for (TransferFinishedListener listener : this.tf_listeners) {
				listener.handleEvent(event);
			}
		}
	}

	@Override
	public void stopTransfer() {
		this.stop = true;
		try {
			this.socket.close();
		} catch (IOException e) { /* Don't do anything, socket is in undefined state when closing. */ }
	}

}
