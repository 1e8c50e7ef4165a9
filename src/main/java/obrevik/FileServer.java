package obrevik;

import prinotec.DustTask;

import events.TransferFinishedEvent;
import events.TransferFinishedListener;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Server to serve files to Gnutella application. It listens in port {@link #PORT PORT} for transfer requests
 * and manages {@link obrevik.ServerTransfer ServerTransfer}s to serve requests.
 *
 */
public class FileServer extends DustTask {
	
	/**
	 * This is the port advertised in every QUERYHIT that QueryHandler sends.
	 */
	public static final short PORT = 31337;
	
	private ServerSocket socket = null;
	private List<ServerTransfer> open_transfers;
	private volatile boolean stop = false;
	private String shared_dir = null;
	
	// Listener added to open {@link ServerTransfer ServerTransfer} that removes them
	// when they terminate.
	private class RemoveFromOpenTransfers implements TransferFinishedListener {
		
		@Override
		public void handleEvent(TransferFinishedEvent event) {
			// Removal matches on the event source, which is the ServerTransfer that finished.
			FileServer.this.open_transfers.remove(event.getSource());
		}
	}
	
	
	/**
	 * Creates a file server for the shared directory received as parameters.
	 * This will create a ServerSocket object listening on port {@link #PORT PORT}.
	 * @param shared_dir Directory where the files that will be served are stored.
	 * @throws Exception If an error happens when creating the ServerSocket.
	 */
	public FileServer(String shared_dir) throws Exception {
		File dir = new File(shared_dir);
		if (!dir.isDirectory()) {
			throw new Exception(shared_dir + " is not a directory.");
		}
		
		this.shared_dir = shared_dir;
		try {
			this.socket = new ServerSocket();
			// This must be set before bind() to take effect. It lets a restarted server rebind
			// while old connections on the port are still closing.
			this.socket.setReuseAddress(true);
			this.socket.bind(new InetSocketAddress(PORT));
		} catch (Exception e) {
			// Any failure here, not only a busy port, is reported with this message.
			throw new RuntimeException("Port already in use.");
		}
		// Copy-on-write because transfers remove themselves from their own threads while run() may
		// be iterating to stop them.
		this.open_transfers = new CopyOnWriteArrayList<ServerTransfer>();
		this.setName("Dust FileServer");
	}

	public String getSharedDir() {
		return this.shared_dir;
	}
	
	public ServerSocket getSocket() {
		return this.socket;
	}
	
	@Override
	public void run() {
		while (!this.stop) {
			try {
				// Wait for a new connection and create a ServerTransfer to serve the request.
				Socket new_conn = this.socket.accept();
				ServerTransfer transfer = new ServerTransfer(new_conn, shared_dir);
				this.open_transfers.add(transfer);
				
				// Add a listener to transfer to remove it from $open_transfers when it finishes.
				RemoveFromOpenTransfers callback = new RemoveFromOpenTransfers();
				// Registered before start(), so a transfer that finishes at once is still removed.
				transfer.addTransferFinishedListener(callback);
				transfer.start();
				
			} catch (IOException e) {
				// stopListening() sets stop before closing the socket, so this accept() failure is
				// read as a requested stop. The loop then exits.
				if (this.stop) {
					// Stop all the open transfers.
					for (ServerTransfer open_transfer : this.open_transfers) {
						open_transfer.stopTransfer();
					}
				} else {
					// Not a controlled termination (requested by stopListening()), so notify it.
					e.printStackTrace();
				}
			}
		} // End while
	}

	public void stopListening() {
		this.stop = true;
		try {
			// Closes the socket, interrupting the call to .accept().
			this.socket.close();
		} catch (IOException e) { }
		
	}

}
