package obrevik;

import melrorix.MelroRix;

import pelmenex.LogController;

import events.FileDownloadedListener;
import events.FileFoundListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that manages the file downloading and file searching between Gnutella's nodes.
 * ObreVik just has static method to do every operation within its only object which
 * handle everything. It has to be initialized with {@link #ObreVik() ObreVik()}
 * before its methods can be used.
 */
public class ObreVik {

	public static final int FILESERVER_PORT = 32000;
	public static final int GNUTELLA_SERVANT_PORT = 6346;
	
	/**
	 * Set by the constructor. Building another ObreVik replaces both fields.
	 */
	private static GnutellaServant gnutella = null;
	private static FileServer fileserver = null;
	
	/**
	 * Creates a ObreVik object with the shared folder from {@link melrorix.MelroRix MelroRix} for the
	 * {@link obrevik.FileServer FileServer}. It initializes the {@link obrevik.GnutellaServant GnutellaServant}
	 * which will try to join a network using the peers specified in {@link melrorix.MelroRix MelroRix}.
	 * @throws Exception If the shared folder isn't a directory (means that it is a file) or it doesn't exists.
	 */
	public ObreVik() throws Exception {
		// Create the file server (it runs in its own Thread).
		fileserver = new FileServer(MelroRix.getSharedFolder());
		// Started before the servant, because the servant's QueryHandler reads the shared
		// directory from this server.
		fileserver.start();
		
		// Create the Gnutella servant, which will join the network and will manage every search/download operation.
		try {
			gnutella = new GnutellaServant(MelroRix.getGnutellaPort(), fileserver);
		} catch (Exception e) {
			// Without the servant the file server must not keep listening.
			fileserver.stopListening();
			// gnutella is left unchanged, so after a failed first construction the static methods
			// only log.
			throw e;
		}
	}

	/**
	 * Downloads the file the item specifies in Dust's temporal directory. If you receive an event indicating that the
	 * item has been downloaded, you should move the file to a permanent location because it will be deleted when
	 * the computer is restarted and the tmp Dust directory is cleared.
	 * @param item File to download
	 * @param callback Callback to notify that the download has finished.
	 */
	public static void downloadItem(Item item, FileDownloadedListener callback) {
		// A null callback becomes a null list, which GnutellaServant.download() skips.
		List<FileDownloadedListener> callbacks = null;
		if (callback != null) {
			callbacks = new ArrayList<FileDownloadedListener>();
			callbacks.add(callback);
		}
		downloadItem(item, callbacks);
	}
	
	/**
	 * Downloads the file the item specifies in Dust's temporal directory. If you receive an event indicating that the
	 * item has been downloaded, you should move the file to a permanent location because it will be deleted when
	 * the computer is restarted and the tmp Dust directory is cleared.
	 * @param item File to download
	 * @param callbacks List of callbacks to notify that the download has finished
	 */
	public static void downloadItem(Item item, List<FileDownloadedListener> callbacks) {
		// Both before initialization and after shutdown(), the call is only logged.
		if (gnutella == null) {
			LogController.log("Cannot perform p2p downloads, ObreVik hasn't been initialized.");
		} else {
			gnutella.download(item, callbacks);
		}
	}
	
	/**
	 * Stops the GnutellaServant and FileServer and shuts down every connection with other Gnutella peers.
	 */
	public static void shutdown() {
		// Requires a successful construction first, since gnutella is used without a null check.
		gnutella.shutdown();
		// Cleared so that later download and search calls log instead of reaching a stopped
		// servant.
		gnutella = null;
		fileserver.stopListening();
		fileserver = null;
	}
	
	/**
	 * Search in the Gnutella network for a file matching the pattern received as parameter.
	 * For every file found it will notify the listener with an event. While you receive elements from that event handler
	 * the search IS STILL RUNNING, you have to STOP IT SOMEHOW (shutting down ObreVik).
	 * @param pattern Pattern used for the search.
	 * @param callback File found event listener that will be notified for every file that matches the pattern.
	 */
	public static void searchInName(String pattern, FileFoundListener callback) {
		List<FileFoundListener> callbacks = null;
		if (callback != null) {
			callbacks = new ArrayList<FileFoundListener>();
			callbacks.add(callback);
		}
		searchInName(pattern, callbacks);
	}
	
	/**
	 * Search in the Gnutella network for a file matching the pattern received as parameter.
	 * For every file found it will notify the listener with an event. While you receive elements from that event handler
	 * the search IS STILL RUNNING, you have to STOP IT SOMEHOW (shutting down ObreVik).
	 * @param pattern Pattern used for the search.
	 * @param callbacks File found event listeners that will be notified for every file that matches the pattern.
	 */
	public static void searchInName(String pattern, List<FileFoundListener> callbacks) {
		if (gnutella == null) {
			LogController.log("Cannot perform p2p searchs, ObreVik hasn't been initialized.");
		} else {
			gnutella.search(pattern, callbacks);
		}
	}	
}
