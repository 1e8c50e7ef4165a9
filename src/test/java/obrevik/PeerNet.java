package obrevik;

import melrorix.MelroRix;

import prinotec.PrinoTec;

import java.io.File;

/**
 * The tests' network on 127.0.0.1: a publisher's servant, and this node started as Main starts
 * it (tests_dust/dust.conf) and joined to it. Both share tests_dust/shared, served by this
 * node's FileServer.
 */
public class PeerNet {

	private static boolean started = false;

	/** Starts the network once, and (re)loads tests_dust/dust.conf, which other tests may replace. */
	public static synchronized void start() throws Exception {
		// Later calls only reload the settings; the servant, the FileServer and the node remain
		// from the first call.
		if (started) {
			new MelroRix("tests_dust/dust.conf");
			return;
		}
		for (String dir : new String[] { "shared", "tmp", "blogs" }) new File("tests_dust/" + dir).mkdirs();

		// The publisher's peers file names a host that does not answer.
		new MelroRix("tests_melrorix/dust.conf");
		FileServer publisher_files = new FileServer("tests_dust/shared");
		publisher_files.stopListening(); // only lends its folder to the publisher's QueryHandler
		new GnutellaServant(6360, publisher_files);

		// This node's settings are loaded only after the publisher's servant was built under
		// tests_melrorix/dust.conf.
		new MelroRix("tests_dust/dust.conf");
		new ObreVik();
		new PrinoTec();
		started = true;
	}
}
