/*
 * Searches the peer network started by PeerNet for a file placed in the shared folder, downloads
 * it, and checks its bytes. It also checks that a download from a closed port fires no event.
 * Finally it checks that the file server answers a name leading out of the shared folder by
 * closing the connection.
 */
package obrevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class ObreVikTest {

	@BeforeClass
	public static void setUpClass() throws Exception {
		PeerNet.start();
	}

	@Test
	public void peersFindAndFetchSharedFiles() throws Exception {
		// The file goes into tests_dust/shared, where the search below must find it.
		FileOutputStream fos = new FileOutputStream("tests_dust/shared/served-by-peer.txt");
		fos.write("dust".getBytes());
		fos.close();

		BlockingQueue<Item> found = new LinkedBlockingQueue<Item>();
		// Results come back on another thread through the listener, so the queue hands the first
		// one to the test, waiting up to 10 seconds.
		ObreVik.searchInName("served-by", e -> found.add(e.getItemFound()));
		Item item = found.poll(10, TimeUnit.SECONDS);
		assertEquals("served-by-peer.txt", item.getName());
		// The item points at the local FileServer's port.
		assertEquals(FileServer.PORT, item.getPort());

		BlockingQueue<String> downloaded = new LinkedBlockingQueue<String>();
		ObreVik.downloadItem(item, e -> downloaded.add(e.getFileName()));
		assertEquals("served-by-peer.txt", downloaded.poll(10, TimeUnit.SECONDS));
		// The event carries only the file name, and the bytes land in tests_dust/tmp under that
		// name.
		assertEquals("dust", new String(Files.readAllBytes(Paths.get("tests_dust/tmp/served-by-peer.txt"))));

		// A download whose server can't be reached is not told as downloaded.
		ServerSocket gone = new ServerSocket(0);
		// Binding port 0 and then closing it leaves a port that nothing listens on.
		gone.close();
		ObreVik.downloadItem(new Item("served-by-peer.txt", 4, item.getIp(), gone.getLocalPort()),
				e -> downloaded.add(e.getFileName()));
		// Two seconds with nothing queued shows that no download event was fired.
		assertNull(downloaded.poll(2, TimeUnit.SECONDS));
	}

	@Test
	public void aNameLeavingTheSharedFolderGetsNothing() throws Exception {
		// Connects straight to the file server and sends a raw name that climbs one folder up.
		Socket socket = new Socket("127.0.0.1", FileServer.PORT);
		socket.getOutputStream().write("../dust.conf".getBytes());
		// A read of -1 means the server closed the stream without sending a single byte.
		assertEquals(-1, socket.getInputStream().read());
		socket.close();
	}
}
