/*
 * Exercises Blog end to end. The tests subscribe to a remote RSS feed, update from local feed
 * files they write themselves, add and remove sources and public keys, and save and reload blogs.
 * They also publish a signed copy into a shared folder that another Blog then reads through the
 * peer network. setUpClass registers Bouncy Castle as the "BC" provider that KeyUtils names and
 * starts PeerNet once for all tests. Key files under keys/ and writable folders under tests_dust
 * must exist, and several tests need network access to the feed host.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import events.UpdateCompleteEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import obrevik.PeerNet;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.junit.BeforeClass;
import org.junit.Test;

public class BlogTest
{
	private static final String FEED = "http://www.informatica64.com/dust/elladodelmal.xml";
	private static final String BLOGS = "tests_dust/blogs";
	private static final String SHARED = "tests_dust/shared/";
	private static final String PUBLISHER = "Dust Publisher <publisher@dust.example>";

	@BeforeClass
	public static void setUpClass() throws Exception
	{
		Security.addProvider(new BouncyCastleProvider());
		PeerNet.start();
	}

	/**
	 * Builds a minimal RSS document with one item per title, using the title as both title and
	 * description, and returns its file URL. Titles are inserted unescaped, so they must not
	 * contain XML markup. Writing again under the same name replaces the feed a Blog already
	 * points at, which is how the tests make a feed change.
	 */
	private static URL writeFeed(String name, String... titles) throws Exception
	{
		String feed = "<rss><channel><title>Local</title>";
		for (String title : titles)
			feed += "<item><title>" + title + "</title><description>" + title + "</description></item>";
		File fd = new File("tests_dust/" + name + ".xml");
		FileOutputStream fos = new FileOutputStream(fd);
		fos.write((feed + "</channel></rss>").getBytes());
		fos.close();
		return fd.toURI().toURL();
	}

	private static Blog readBack(String channel) throws Exception
	{
		// Blogs are matched by channel, which the tests set through the second constructor
		// argument. A null result means no saved blog has that channel.
		for (Blog blog : Util.getBlogs(BLOGS))
			if (blog.getChannel().equals(channel))
				return blog;
		return null;
	}

	@Test
	public void testSubscribeToFeed() throws Exception
	{
		Blog blog = new Blog(new URL(FEED), "subscribed");
		List<UpdateCompleteEvent> events = new ArrayList<UpdateCompleteEvent>();
		// The listener collects each UpdateCompleteEvent so the test can compare the posts it
		// reports with the blog's own list.
		blog.update(e -> events.add(e));

		assertEquals("El lado del mal", blog.getTitle());
		assertEquals("Maligno", blog.getOwner());
		assertEquals(blog.getPosts(), events.get(0).getPostsAdded());
		assertEquals(2, blog.getPosts().size());
		assertTrue(blog.getPost(0).isActual());
		assertEquals(Blog.Update_type.HTTP, blog.getPost(0).getUpdateType());

		// Text that is not http: an empty blog at once.
		blog = new Blog("not a feed", "empty");
		blog.update(e -> events.add(e));
		assertTrue(events.get(1).getPostsAdded().isEmpty());

		// A feed that cannot be read, with no key to fall back on, throws.
		try
		{
			new Blog(new URL("http://www.informatica64.com/missing.xml"), "missing").update();
			fail("An unreadable feed must throw.");
		}
		catch (Exception e)
		{
		}
	}

	@Test
	public void testUpdateAddsNewAndArchivesGonePosts() throws Exception
	{
		// The first update reads "first" and "second". Then a second source adds "third" and the
		// first feed drops "first". The next update must therefore report only "third" as added,
		// archive post 0 and keep post 1 actual.
		Blog blog = new Blog(writeFeed("update", "first", "second"), "update");
		blog.update();
		blog.addUrl(writeFeed("update-more", "third"));
		List<UpdateCompleteEvent> events = new ArrayList<UpdateCompleteEvent>();
		writeFeed("update", "second");
		blog.update(e -> events.add(e));

		assertEquals(1, events.get(0).getPostsAdded().size());
		assertEquals("third", events.get(0).getPostsAdded().get(0).getTitle());
		assertTrue(blog.getPost(0).isArchived());
		assertTrue(blog.getPost(1).isActual());
	}

	@Test
	public void testSourcesAndKeys() throws Exception
	{
		Blog blog = new Blog("sources", "sources");
		List<URL> added = new ArrayList<URL>();
		blog.addAddedSourceListener(e -> added.add(e.getUrl()));
		List<PGPPublicKey> keys = new ArrayList<PGPPublicKey>();
		blog.addAddedPublisherListener(e -> keys.add(e.getPublicKey()));

		URL url = new URL(FEED);
		blog.addUrl(url);
		blog.addPublicKey(KeyUtils.recoverPublicKey("keys/publisher-public.gpg"), "keys/publisher-public.gpg");
		assertEquals(url, added.get(0));
		assertEquals(PUBLISHER, keys.get(0).getUserIDs().next());
		try
		{
			// Reading a file with no usable key must end in IllegalArgumentException, thrown
			// either while loading the key or by addPublicKey.
			blog.addPublicKey(KeyUtils.recoverPublicKey("tests_dust/peers"), "tests_dust/peers");
			fail("A file with no key must be refused.");
		}
		catch (IllegalArgumentException e)
		{
		}

		// The keys are read again after the blog is read back.
		blog.save(BLOGS);
		// Reloading from disk checks that the key is restored, compared by key ID, and not merely
		// kept in memory.
		blog = readBack("sources");
		assertEquals(keys.get(0).getKeyID(), blog.getPublicKeys().get(0).getKeyID());

		assertFalse(blog.removeUrl("http://unknown.example/"));
		assertTrue(blog.removeUrl(FEED));
		assertTrue(blog.removePublicKey(PUBLISHER));
		assertTrue(blog.getUrls().isEmpty());
		assertTrue(blog.getPublicKeys().isEmpty());
	}

	@Test
	public void testSavedStatesAndDeletions() throws Exception
	{
		Blog blog = new Blog(writeFeed("saved", "kept", "gone"), "saved");
		blog.update();
		writeFeed("saved", "kept");
		// The second update drops "gone" from the feed, which is what leaves post 1 archived after
		// the reload.
		blog.update();
		blog.getPost(0).markAsRead();
		blog.save(BLOGS);

		blog = readBack("saved");
		assertTrue(blog.getPost(0).hasBeenRead());
		assertTrue(blog.getPost(1).isArchived());
		assertTrue(blog.removePost(blog.getPost(1)));
		// A post that never belonged to the blog returns false and changes nothing.
		assertFalse(blog.removePost(new Post()));
		assertEquals(1, blog.getPosts().size());

		// Once the saved file is deleted, readBack finds nothing.
		blog.searchAndDelete(BLOGS);
		assertEquals(null, readBack("saved"));
	}

	@Test
	public void testPublishThenUpdateOverP2P() throws Exception
	{
		Blog published = new Blog(new URL(FEED), "published");
		published.update();
		published.publishBlog(SHARED, KeyUtils.recoverSecretKey("keys/publisher-secret.gpg"),
				KeyUtils.recoverPublicKey("keys/publisher-public.gpg"), "dust");
		PGPPublicKey key = KeyUtils.recoverPublicKey("keys/publisher-public.gpg");
		// The shared file name is the publisher key ID as 16 upper-case hex digits followed by
		// Blog.EXTENSION. A key ID of 0x1234 gives "0000000000001234" plus the extension.
		String name = String.format("%016X", key.getKeyID()) + Blog.EXTENSION;
		assertTrue(new File(SHARED + name + ".asc").exists());
		// Only the signed ".asc" copy may remain in the shared folder, not the plain file.
		assertFalse(new File(SHARED + name).exists());

		Blog blog = new Blog("from peers", "from-peers");
		blog.addPublicKey(key, "keys/publisher-public.gpg");
		List<UpdateCompleteEvent> events = new ArrayList<UpdateCompleteEvent>();
		blog.update(e -> events.add(e));

		assertEquals(2, events.get(0).getPostsAdded().size());
		assertEquals(PUBLISHER, blog.getOwner());
		Post post = blog.getPost(1);
		assertEquals("Entrevista a Lorenzo de SecurityByDefault", post.getTitle());
		assertEquals(Blog.Update_type.GNUTELLA, post.getUpdateType());
		Img image = published.getPost(1).getImages().get(0);
		// Images are expected to be rewritten to absolute local paths built from the image hash
		// and type, with no link to the remote image host left in the content.
		String image_path = new File(SHARED + image.getHash() + "." + image.getType()).getAbsolutePath();
		assertTrue(post.getContent().contains("src=\"" + image_path + "\""));
		assertFalse(post.getContent().contains("images-host"));
	}

	@Test
	public void testFileSignedByAnotherKeyAddsNothing() throws Exception
	{
		Blog published = new Blog(new URL(FEED), "forged");
		published.update();
		// Named by the other key, but signed by the publisher.
		published.publishBlog(SHARED, KeyUtils.recoverSecretKey("keys/publisher-secret.gpg"),
				KeyUtils.recoverPublicKey("keys/other-public.gpg"), "dust");

		// A blog that trusts only the other key must add no posts, since the file was signed with
		// the publisher key.
		Blog blog = new Blog("forged", "forged");
		blog.addPublicKey(KeyUtils.recoverPublicKey("keys/other-public.gpg"), "keys/other-public.gpg");
		List<UpdateCompleteEvent> events = new ArrayList<UpdateCompleteEvent>();
		blog.update(e -> events.add(e));

		assertTrue(events.get(0).getPostsAdded().isEmpty());
		assertTrue(blog.getPosts().isEmpty());
	}

	@Test
	public void testWrongPassphraseWritesNothing() throws Exception
	{
		Blog blog = new Blog(new URL(FEED), "wrong-pass");
		blog.update();
		File shared = new File("tests_dust/unpublished");
		// The folder is emptied and recreated so the final check can count files. A wrong
		// passphrase must fail before anything is written.
		Util.rmdirInDepth(shared.getPath());
		shared.mkdir();
		try
		{
			blog.publishBlog(shared.getPath(), KeyUtils.recoverSecretKey("keys/other-secret.gpg"),
					KeyUtils.recoverPublicKey("keys/other-public.gpg"), "not the passphrase");
			fail("A wrong passphrase must throw.");
		}
		catch (PGPException e)
		{
		}
		assertEquals(0, shared.list().length);
	}
}
