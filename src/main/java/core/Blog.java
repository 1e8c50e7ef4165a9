package core;

import events.AddedPublicKeyEvent;
import events.AddedPublicKeyListener;
import events.AddedSourceEvent;
import events.AddedSourceListener;
import events.FileDownloadedEvent;
import events.FileDownloadedListener;
import events.FileFoundEvent;
import events.FileFoundListener;
import events.UpdateCompleteEvent;
import events.UpdateCompleteListener;

import melrorix.MelroRix;

import obrevik.Item;
import obrevik.ObreVik;

import pelmenex.LogController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SignatureException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A subscription: its HTTP sources, the public keys of its publishers and its posts.
 * An update reads the RSS 2.0 feeds of the sources; when none can be read and the blog
 * has public keys, the posts are fetched from the Gnutella peers, where a publisher
 * left them signed with publishBlog().
 */
public class Blog implements Serializable {

	/**
	 * Changing it makes every saved .blog file unreadable by Util.getBlogs.
	 */
	private static final long serialVersionUID = 1L;

	public static final String EXTENSION = ".blog";
	private static final String SIGNED_EXT = ".asc";
	private static final String NOUSERID_MSG = "Key without User IDs.";
	private static final String RFC822_DATE = "EEE, dd MMM yyyy HH:mm:ss Z";
	/**
	 * Waited once per search, so an update can wait this long for each key and each image hash
	 * that gets no answer.
	 */
	private static final long P2P_TIMEOUT = 10000; // ms waited for a peer's file

	public enum Update_type { NO_UPDATE, HTTP, GNUTELLA };

	private String title = null;
	private String owner = null;
	private String channel = null;
	private Update_type update_type = Update_type.NO_UPDATE;
	private List<URL> urls = new ArrayList<URL>();
	private List<String> key_paths = new ArrayList<String>();
	private List<Post> posts = new ArrayList<Post>();

	/**
	 * Rebuilt from key_paths by getPublicKeys after the blog is read back. It stays aligned by
	 * index with key_paths, which removePublicKey relies on.
	 */
	private transient List<PGPPublicKey> keys = null;
	private transient List<AddedSourceListener> as_listeners = null;
	private transient List<AddedPublicKeyListener> apk_listeners = null;
	/**
	 * Set by stopUpdate from another thread and read by update between sources.
	 */
	private transient volatile boolean stop = false;

	private static String childText(Element parent, String name) {
		NodeList children = parent.getChildNodes();
		for ( int i = 0; i < children.getLength(); i++ ) {
			Node child = children.item(i);
			// Only direct children match, so an item's title is never taken for the channel's. The
			// first match wins, and null means absent.
			if ( child instanceof Element && child.getNodeName().equals(name) ) return child.getTextContent();
		} // for
		return null;
	} // childText

	private static String keyName(PGPPublicKey key) {
		// Sixteen uppercase hex digits, zero-padded: key ID 0x1234 gives "0000000000001234".
		// publishBlog names the file with it and updateFromPeers searches by it, so both must keep
		// this format.
		return String.format("%016X", key.getKeyID());
	} // keyName

	private static String firstUserId(PGPPublicKey key) {
		Iterator<?> userids = key.getUserIDs();
		// Only the first user ID counts. All keys without one share NOUSERID_MSG, so
		// removePublicKey cannot tell them apart.
		return userids.hasNext() ? (String) userids.next() : NOUSERID_MSG;
	} // firstUserId

	private String fileName(String path) {
		// Named by the channel, so two blogs with the same channel share one file in a folder.
		return Util.checkDirectoryPath(path) + this.channel + Blog.EXTENSION;
	} // fileName

	/**
	 * Reads the channel's title and managing editor, and a post for each item.
	 */
	private List<Post> readFeed(URL url) throws Exception {
		InputStream is = url.openStream();
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
		} finally {
			is.close();
		}

		// A document without a channel gives a null element, and childText then throws; update
		// treats that like an unreadable source.
		Element rss_channel = (Element) doc.getElementsByTagName("channel").item(0);
		// A feed without a title keeps the current one, which after constructor 2 is the channel
		// name. managingEditor overwrites owner even when it is missing.
		if ( childText(rss_channel, "title") != null ) this.title = childText(rss_channel, "title");
		this.owner = childText(rss_channel, "managingEditor");

		List<Post> read = new ArrayList<Post>();
		// English locale, so day and month names parse whatever the default locale is.
		SimpleDateFormat date_fmt = new SimpleDateFormat(RFC822_DATE, Locale.ENGLISH);
		// Every item below the channel, nested or not.
		NodeList items = rss_channel.getElementsByTagName("item");
		for ( int i = 0; i < items.getLength(); i++ ) {
			Element item = (Element) items.item(i);
			Date date = null;
			URL link = null;
			try {
				// A missing pubDate passes null, the parse throws, and the post keeps a null date;
				// a missing or malformed link ends the same way.
				date = date_fmt.parse(childText(item, "pubDate"));
			} catch (Exception e) {} // && no date
			try {
				link = new URL(childText(item, "link"));
			} catch (Exception e) {} // && no link
			read.add(new Post(date, childText(item, "title"), link, childText(item, "author"),
							  childText(item, "description")));
		} // for

		return read;
	} // readFeed

	/**
	 * Appends the posts whose title the blog lacks, marks every listed post as actual and
	 * the rest as archived.
	 * @return the posts appended.
	 */
	private synchronized List<Post> merge(List<Post> listed, Update_type type) {
		List<Post> new_posts = new ArrayList<Post>();
		List<Post> actual = new ArrayList<Post>();

		for ( Post post : listed ) {
			Post known = null;
			// A title listed twice is added once: the second copy finds the first, appended just
			// above.
			for ( Post old : posts ) if ( old.getTitle().equals(post.getTitle()) ) known = old;
			if ( known == null ) {
				known = post;
				posts.add(post);
				new_posts.add(post);
			} // if
			known.setActual();
			known.setUpdateType(type);
			actual.add(known);
		} // for

		// All sources are merged in one call, so a post is archived only when no source listed it.
		for ( Post post : posts ) if ( ! actual.contains(post) ) post.setArchived();
		this.update_type = type;

		return new_posts;
	} // merge

	/**
	 * Searches the peers for a file whose name holds the pattern and ends with the
	 * suffix, and downloads the first one found.
	 * @return the downloaded file's path, or null when none came in time.
	 */
	private String fetchFromPeers(String pattern, final String suffix) throws InterruptedException {
		final BlockingQueue<String> downloaded = new LinkedBlockingQueue<String>();
		final AtomicBoolean asked = new AtomicBoolean(false);

		// Results may come in on other threads.
		ObreVik.searchInName(pattern, new FileFoundListener() {
			public void handleEvent(FileFoundEvent event) {
				Item item = event.getItemFound();
				// The suffix is checked first so that a non-matching name never takes the single
				// download. compareAndSet lets only the first match download, and an empty suffix
				// accepts any name.
				if ( ! item.getName().endsWith(suffix) || ! asked.compareAndSet(false, true) ) return;
				ObreVik.downloadItem(item, new FileDownloadedListener() {
					public void handleEvent(FileDownloadedEvent event) {
						downloaded.add(Util.checkDirectoryPath(MelroRix.getTempFolder()) + event.getFileName());
					}
				});
			}
		});

		// Null after the timeout; a download that finishes later stays in the queue unread.
		return downloaded.poll(P2P_TIMEOUT, TimeUnit.MILLISECONDS);
	} // fetchFromPeers

	/**
	 * Fetches the posts that the publishers of the blog signed, and their images.
	 * @return the posts appended.
	 */
	@SuppressWarnings("unchecked")
	private List<Post> updateFromPeers() throws Exception {
		List<Post> listed = new ArrayList<Post>();

		for ( PGPPublicKey key : getPublicKeys() ) {
			// Searched by the key ID that publishBlog put in the file name, plus the signature
			// suffix.
			String signed = fetchFromPeers(keyName(key), SIGNED_EXT);
			if ( signed == null ) continue;
			// "/tmp/0000000000001234.blog.asc" gives "/tmp/0000000000001234.blog", which is read
			// only after the signature checks out.
			String plain = signed.substring(0, signed.length() - SIGNED_EXT.length());

			try {
				FileInputStream fis = new FileInputStream(signed);
				try {
					// Thrown so that the catch below refuses the file like any other failure.
					if ( ! KeyUtils.verifyFile(fis, key, plain) ) throw new SignatureException();
				} finally {
					fis.close();
				}
				ObjectInputStream ois = new ObjectInputStream(new FileInputStream(plain));
				try {
					listed.addAll((List<Post>) ois.readObject());
				} finally {
					ois.close();
				}
				// When several keys are accepted, the owner is the user ID of the last one.
				this.owner = firstUserId(key);
			} catch (Exception e) {
				LogController.log("File " + signed + " isn't signed by " + firstUserId(key) + ": refused.");
			} // try
		} // for

		// Nothing accepted leaves the blog as it was: there is no merge, so no post is archived.
		if ( listed.isEmpty() ) return listed;
		List<Post> new_posts = merge(listed, Update_type.GNUTELLA);

		// Only the posts appended now get their images. Each marker's hash is searched with no
		// suffix.
		Pattern alt_pat = Pattern.compile("GNUTELLA:(\\w+)");
		for ( Post post : new_posts ) {
			Matcher alt_mat = alt_pat.matcher(post.getContent());
			while ( alt_mat.find() ) {
				String hash = alt_mat.group(1);
				String fname = fetchFromPeers(hash, "");
				if ( fname == null ) continue;

				// Downloads are moved out of the temporal folder, which may be cleared.
				File image = new File(Util.checkDirectoryPath(MelroRix.getSharedFolder()) + new File(fname).getName());
				Files.move(new File(fname).toPath(), image.toPath(), StandardCopyOption.REPLACE_EXISTING);
				post.modifyImgSrcFromAlt(hash, image.getAbsolutePath());
			} // while
		} // for

		return new_posts;
	} // updateFromPeers

	public Blog(String title, String channel) {
		this.title = title;
		this.channel = channel;
	} // Constructor 1

	public Blog(URL url, String channel) {
		// The channel stands as the title until a feed brings one.
		this(channel, channel);
		this.urls.add(url);
	} // Constructor 2

	public String getTitle() {
		return title;
	}

	public String getOwner() {
		return owner;
	}

	public String getChannel() {
		return channel;
	}

	public Update_type getUpdateType() {
		return update_type;
	}

	public List<URL> getUrls() {
		// The live list: changes made through it fire no listener.
		return urls;
	}

	public List<Post> getPosts() {
		return posts;
	}

	public Post getPost(int i) {
		return posts.get(i);
	}

	/**
	 * The keys are kept by path, and read again after the blog is read back.
	 */
	public List<PGPPublicKey> getPublicKeys() {
		if ( keys == null ) {
			keys = new ArrayList<PGPPublicKey>();
			// Iterates a copy because failing paths are removed from key_paths, which keeps the
			// two lists aligned by index.
			for ( String path : new ArrayList<String>(key_paths) ) {
				try {
					keys.add(KeyUtils.recoverPublicKey(path));
				} catch (Exception e) {
					LogController.log("Cannot read key " + path + " of blog " + title + ": dropped.");
					key_paths.remove(path);
				} // try
			} // for
		} // if
		return keys;
	} // getPublicKeys

	public void addAddedSourceListener(AddedSourceListener listener) {
		if ( as_listeners == null ) as_listeners = new ArrayList<AddedSourceListener>();
		as_listeners.add(listener);
	} // addAddedSourceListener

	public void addAddedPublisherListener(AddedPublicKeyListener listener) {
		if ( apk_listeners == null ) apk_listeners = new ArrayList<AddedPublicKeyListener>();
		apk_listeners.add(listener);
	} // addAddedPublisherListener

	public void addUrl(URL url) {
		urls.add(url);
		// Listeners hear of the source only after it is in the list.
		if ( as_listeners == null ) return;
		AddedSourceEvent event = new AddedSourceEvent(this, url);
		for ( AddedSourceListener listener : as_listeners ) listener.handleEvent(event);
	} // addUrl

	public boolean removeUrl(String url) {
		for ( URL source : urls ) {
			// Returns at once, so removing inside the loop cannot disturb the iteration.
			if ( source.toString().equals(url) ) return urls.remove(source);
		} // for
		return false;
	} // removeUrl

	public void addPublicKey(PGPPublicKey key, String path) {
		// Refused before anything is stored, so keys and key_paths stay aligned.
		if ( key == null ) throw new IllegalArgumentException("File " + path + " holds no public key.");
		// Loads the stored keys first, so the new key lands at the same index as its path.
		getPublicKeys().add(key);
		key_paths.add(path);
		if ( apk_listeners == null ) return;
		AddedPublicKeyEvent event = new AddedPublicKeyEvent(this, key);
		for ( AddedPublicKeyListener listener : apk_listeners ) listener.handleEvent(event);
	} // addPublicKey

	/**
	 * @param userid the key's first user ID, as the keys table shows it.
	 */
	public boolean removePublicKey(String userid) {
		List<PGPPublicKey> keys = getPublicKeys();
		for ( int i = 0; i < keys.size(); i++ ) {
			// Only the first key with that user ID is removed, and its path goes by the same
			// index.
			if ( firstUserId(keys.get(i)).equals(userid) ) {
				keys.remove(i);
				key_paths.remove(i);
				return true;
			} // if
		} // for
		return false;
	} // removePublicKey

	public boolean removePost(Post post) {
		return posts.remove(post);
	} // removePost

	public void update() throws Exception {
		update(new ArrayList<UpdateCompleteListener>());
	} // update

	public void update(UpdateCompleteListener listener) throws Exception {
		List<UpdateCompleteListener> listeners = new ArrayList<UpdateCompleteListener>();
		listeners.add(listener);
		update(listeners);
	} // update

	/**
	 * Reads the HTTP sources; when none can be read and the blog has public keys, the
	 * posts come from the peers. Without keys, a source that can't be read throws.
	 */
	public void update(List<UpdateCompleteListener> listeners) throws Exception {
		// Reset so that a stop asked during an earlier update does not cancel this one.
		stop = false;
		List<Post> listed = new ArrayList<Post>();
		boolean read = false;

		// Iterates a copy, so a source added meanwhile does not break the loop.
		for ( URL url : new ArrayList<URL>(urls) ) {
			// Stopping returns without merging and without calling the listeners.
			if ( stop ) return;
			try {
				listed.addAll(readFeed(url));
				read = true;
			} catch (Exception e) {
				// With keys, a failing source is skipped. Without keys, the first failure ends the
				// update and no listener is called.
				if ( getPublicKeys().isEmpty() ) throw e;
			} // try
		} // for

		List<Post> new_posts = new ArrayList<Post>();
		// One readable source is enough to skip the peers. With no sources and no keys, nothing is
		// read and the event holds no posts.
		if ( read ) new_posts = merge(listed, Update_type.HTTP);
		else if ( ! getPublicKeys().isEmpty() ) new_posts = updateFromPeers();

		UpdateCompleteEvent event = new UpdateCompleteEvent(this);
		event.addNewPosts(new_posts);
		// Called on the updating thread, even when nothing is new.
		for ( UpdateCompleteListener listener : listeners ) listener.handleEvent(event);
	} // update

	public void stopUpdate() {
		stop = true;
	} // stopUpdate

	/**
	 * Writes the posts signed into the shared folder, named by the public key's ID, and
	 * their images by hash. A wrong passphrase throws before anything is written.
	 */
	public void publishBlog(String shared_folder, PGPSecretKey secret, PGPPublicKey pub, String pass)
	throws Exception {
		String shared = Util.checkDirectoryPath(shared_folder);
		List<Img> images = new ArrayList<Img>();

		for ( Post post : posts ) {
			post.loadImages();
			post.mangleAlts();
			for ( Img image : post.getImages() ) {
				image.getCompressImage();
				images.add(image);
			} // for
		} // for

		// "shared/0000000000001234.blog": named by pub while signed with secret. When the two
		// belong to different keys, subscribers of pub refuse the file.
		String fname = shared + keyName(pub) + Blog.EXTENSION;
		ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(fname));
		// Written as a copy in an ArrayList, which updateFromPeers reads back as a List<Post>.
		oos.writeObject(new ArrayList<Post>(posts));
		oos.close();

		// Only the signed file is served.
		try {
			KeyUtils.signFile(fname, secret, pass);
		} finally {
			// The plain file is removed whether signing succeeded or threw.
			new File(fname).delete();
		} // try

		// Images are written only after signing, so a failed signature leaves none. The name
		// hash.type is what updateFromPeers finds by searching the hash.
		for ( Img image : images ) image.save2File(shared + image.getHash() + "." + image.getType());
	} // publishBlog

	/**
	 * Synchronized with merge, so the posts are not written mid-merge.
	 */
	public synchronized void save(String path) throws IOException {
		ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(fileName(path)));
		oos.writeObject(this);
		oos.close();
	} // save

	public void searchAndDelete(String path) {
		File file = new File(fileName(path));
		// A missing file is not an error.
		if ( file.exists() ) file.delete();
	} // searchAndDelete

} // Blog
