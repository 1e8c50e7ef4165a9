/*
 * JUnit tests for Post that fetch a live feed before every test and use the post at index 1 as a
 * shared fixture. They check its fields, image loading and caching, alt mangling, saving and
 * zipping against fixed values and against fixture files in tests_post. Several tests also build
 * small posts directly to check that malformed sources or missing image loading throw. Network
 * access and the fixture files are needed, and the expected counts and strings depend on the feed
 * returning the same post.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

public class PostTest {

	final static String TEST_URL = "http://www.informatica64.com/dust/elladodelmal.xml";
	static Blog blog;
	static Post test_post;

	// Run before each test: some tests change the shared post.
	@Before
	public void setUp() throws Exception {

		String blog_name= "Awesomest channel's name ever";
		// Rebuilding the blog before every test gives each test an unchanged post, since
		// createZip, mangleAlts and setTitle alter it.
		blog = new Blog( new URL(PostTest.TEST_URL), blog_name);

		blog.update();
		PostTest.test_post = PostTest.blog.getPost(1);

	} // setUpClass


	@Test
	public void testLoadImages() {

		try {
			int n_images_loaded = test_post.loadImages();
			// Ten distinct tags whose images opened are expected in this post.
			assertEquals(10, n_images_loaded);
		} catch (Exception e) {
			e.printStackTrace();
			fail("loadImages threw " + e);
		} // try */

		try {
			// The second call hits the cached map and must report the same count.
			int n_images_loaded = test_post.loadImages();
			assertEquals(10, n_images_loaded);
		} catch (Exception e) {
			e.printStackTrace();
			fail("loadImages threw " + e);
		} // try */

		// Both cases below use a relative src, which matches neither web prefix nor the local
		// pattern, so loadImages throws before opening anything.
		try {
			Date date = new Date();
			String title = "Test title";
			URL url = new URL("http://non-existant.domain/post");
			String author = "Test author";
			// It must be an absolute path (one from URL, another from local) in
			// order to forze to throw an exception
			String content = "<img src=\"folder/image.png\">";
			Post post = new Post(date, title, url, author, content);
			post.loadImages();
			fail("testLoadImages must throw and exception");
		}
		catch ( Exception e ) {
		} // try */

		try {
			Date date = new Date();
			String title = "Test title";
			URL url = new URL("http://non-existant.domain/post");
			String author = "Test author";
			// It must be an absolute path (one from URL, another from local) in
			// order to forze to throw an exception
			String content = "<img src=\"./folder/image.png\">";
			// A leading ./ is still relative, so this must also throw.
			Post post = new Post(date, title, url, author, content);
			post.loadImages();
			fail("testLoadImages must throw and exception");
		}
		catch ( Exception e ) {
		} // try */

	} // testLoadImages


	@Test
	public void testMangleAlts() throws NoSuchAlgorithmException, IOException {

		Date date = new Date();
		String title = "Test title";
		URL url = new URL("http://non-existant.domain/post");
		String author = "Test author";


		File fd = new File( "tests_post/post_mangled.html" );
		FileInputStream fis = new FileInputStream( fd );
		int len = (int) fd.length();
		// The expected mangled HTML comes from a fixture file, read as bytes in the default
		// charset.
		String content = new String( Util.recoverDatafromInputStream(fis, len) );

		Post post_mangled = new Post(date, title, url, author, content);

		// Test mangleAlts
		test_post.loadImages();
		try {
			String returned_content = test_post.mangleAlts();
			assertEquals(returned_content, post_mangled.getContent());
		} catch (Exception e) {
			e.printStackTrace();
			fail("mangleAlts threw " + e);
		} // try */

		// A tag holding a dollar sign stands as it is in the mangled content
		String dollar_src = "http://www.images-host.example/dust/images/RootedLabs.png?$1";
		Post post_dollar = new Post(date, title, url, author, "<img src=\"" + dollar_src + "\">");
		post_dollar.loadImages();
		// The image host must answer; otherwise the tag is skipped, the list is empty and get(0)
		// throws.
		String hash = post_dollar.getImages().get(0).getHash();
		assertEquals("<img alt=\"GNUTELLA:" + hash + "\" src=\"" + dollar_src + "\">", post_dollar.mangleAlts());

		// Test mangleAlts when images have not been loaded
		Post post_images_not_loaded = new Post(date, title, url, author, content);
		try {
			post_images_not_loaded.mangleAlts();
			fail("testMangleAlts should thrown an exception.");
		} catch (Exception e) {
		} // try */

	} // testMangleAlts


	@Test
	public void testSave2File() {
		try {
			// The file is written and then deleted; a failed delete only prints a warning.
			test_post.save2File("tests_post/longnametoavoidcollitionswithanotherpost.html");
			File fd = new File("tests_post/longnametoavoidcollitionswithanotherpost.html");
			if ( ! fd.delete() ) System.out.println("[WARN]: cannot delete test file.");

		} catch (Exception e) {
			e.printStackTrace();
			fail("save2File threw " + e);
		} // try

	} // testSave2File

	@Test
	public void testCreateZip() {

		try {
			// The target folder must not already exist, or createZip throws and the test fails.
			test_post.createZip("tests_post", "longnametoavoidcollitionswithanotherzip");
			File fd = new File("tests_post/longnametoavoidcollitionswithanotherzip.zip");
			if ( ! fd.delete() ) System.out.println("[WARN]: cannot delete test zip file.");

		} catch (Exception e) {
			e.printStackTrace();
			fail("createZip threw " + e);
		} // try

	} // testCreateZip

	@Test
	public void testGetDate() {

		String date = "Tue Jan 25 08:35:00 CET 2011";
		Date post_date = test_post.getDate();
		// Date.toString uses the default time zone, so this expectation holds only where that zone
		// matches the string.
		assertEquals(post_date.toString(), date);

	} // testGetDate


	@Test
	public void testGetTitle() {

		String title = "Entrevista a Lorenzo de SecurityByDefault";
		String post_title = test_post.getTitle();
		assertEquals(post_title, title);

	} // testGetTitle


	@Test
	public void testGetAuthor() {

		String author = "noreply@blogger.com (Maligno)";
		String post_author = test_post.getAuthor();
		assertEquals(post_author, author);

	} // testGetAuthor


	@Test
	public void testGetContent() throws FileNotFoundException {

		File fd = new File( "tests_post/post_content.html" );
		FileInputStream fis = new FileInputStream( fd );
		int len = (int) fd.length();
		String content = new String( Util.recoverDatafromInputStream(fis, len) );
		String post_content = test_post.getContent();
		// The whole content must equal the fixture file byte for byte after decoding.
		assertEquals(post_content, content);

	} // testGetContent


	@Test
	public void testGetUrl() {

		String url = "http://feedproxy.google.com/~r/ElLadoDelMal/~3/PJJbaQ0rYkE/entrevista-lorenzo-de-securitybydefault.html";
		URL post_url = test_post.getUrl();
		assertEquals(post_url.toString(), url);

	} // testGetUrl

	@Test
	public void testGetImages() throws NoSuchAlgorithmException, IOException {

		int n_images = 10;
		// The return value is ignored; the count is checked through getImages instead.
		test_post.loadImages();

		try {
			int post_n_images = test_post.getImages().size();
			assertEquals(n_images, post_n_images);
		} catch (Exception e) {
			e.printStackTrace();
			fail("getImages threw " + e);
		} // try

		// Test getImages when images have not been loaded
		try {
			Date date = new Date();
			String title = "Test title";
			URL url = new URL("http://non-existant.domain/post");
			String author = "Test author";
			String content = "Test content";
			Post post = new Post(date, title, url, author, content);
			// No loadImages call was made, so getImages must throw.
			post.getImages().size();
			fail("testGetImages should thrown an exception");
		} catch (Exception e) {
		} // try */


	} // testGetImages


	@Test
	public void testSetTitle() {

		String new_title = "New test title";
		test_post.setTitle(new_title);
		assertEquals(test_post.getTitle(), new_title);

	} // testSetTitle


	@Test
	public void testMarkAsReadedAndHasBeenReaded() {

		// setUp builds a fresh post, so it starts unread.
		if ( test_post.hasBeenRead() ) { // The readed flag must be false
			fail("Post is marked as readed and it shouldn't");
		} // if
		test_post.markAsRead();
		if ( test_post.hasBeenRead() == false ) { // The readed flag must be true
			fail("Post has been marked as readed and it says no.");
		} // if

	}// testMarkAsReadedAndHasBeenReaded */


} // PostTest
