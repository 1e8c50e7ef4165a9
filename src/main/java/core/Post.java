/*
 * Holds one blog entry (date, title, author, HTML content, URL) together with a read flag and a
 * lifecycle state whose changes are pushed to registered listeners. The HTML content is rewritten
 * in place by methods that share the Images map. loadImages must run first: it keeps each img tag
 * whose image could be opened, keyed by the full tag text. mangleAlts then adds a hash-bearing alt
 * to each of those tags and rekeys the map by the new tag text, and modifyImgSrcFromAlt later
 * swaps the src of tags that carry a given alt. createZip loads the images, copies them into a new
 * folder, points the tags at the copies, writes the HTML and zips the folder; the image map and
 * listener list are transient and are absent after deserialization.
 */
package core;

import events.PostStateChangedEvent;
import events.PostStateChangedListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.BadLocationException;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class is designed to represent a post of a blog. For this purpose it only
 * stores a minimal information such as the title, the content, the images
 * of the post, etc.
 *
 * The post's content is searched and modified by:
 *  - loadImages(): load all images into the object, checking that all <img> tags
 *                  refer to a valid image (URL or absolute local path).
 *  - mangleAlts(): set the alt attribute of all loaded <img> tags of the content
 *                  to "GNUTELLA:" followed by the hash of the image, so that
 *                  modifyImgSrcFromAlt() can later change the correspondent src
 *                  attribute.
 */
@XmlRootElement
public class Post implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Subfolder name, trailing slash included, that createZip appends to the post folder to hold
	 * the copied images.
	 */
	private static final String IMG_DIRNAME = "img/";
	private static final String POST_EXT = "html";
	private static final String ZIP_EXT = "zip";
	private static final String NOTITLE_MSG = "Post with no title";

	/**
	 * A post starts as UNKNOWN; setActual and setArchived move it and notify listeners only when
	 * the state really changes.
	 */
	public enum Post_state { UNKNOWN, ACTUAL, ARCHIVED };

	private Date date = null;
	private String title  = null;
	private String author = null;
	private String content= null;
	private URL url = null;

	/**
	 * Keyed by the whole matched img tag, so identical tags repeated in the content share one
	 * entry. Null means not loaded yet, and getImages, mangleAlts and modifySrcAttrOfImgTags throw
	 * a RuntimeException in that case.
	 */
	private transient HashMap<String,Img> Images = null;
	private boolean already_read = false;
	private Blog.Update_type update_type = Blog.Update_type.NO_UPDATE;
	private Post_state state = Post_state.UNKNOWN;
	/**
	 * Null after the no-argument constructor or deserialization; addPostStateChangedListener
	 * creates it on demand and the state setters skip notification while it is null.
	 */
	private transient List<PostStateChangedListener> psc_listeners = null;

	private void modifySrcAttrOfImgTags(String src_to_search, String src_to_replace)
    throws IOException, BadLocationException {

        // The map itself is not read here; the check only enforces that loadImages ran before
        // content is rewritten.
        if ( Images == null ) throw new RuntimeException("Images haven't been loaded.");

        String imgtag_regex = "(<img[^>]+src\\s*=\\s*[\"'])";
        imgtag_regex += Util.escapeRegExChars(src_to_search.toCharArray());
        imgtag_regex += "([\"'][^>]*>)"; // regex to search
        String replacement_str = "$1" + Util.escapeRegExChars(src_to_replace.toCharArray()) + "$2"; // replacement string

        content = content.replaceAll(imgtag_regex,replacement_str);

    } // modifySrcAttrOfImgTags */


	public Post() {}

	public Post(Date date, String title, URL url, String author, String content) {
		this.date = date;
		// A null title is replaced here, so posts built this way never start with a null title;
		// setTitle can still set one.
		this.title= title != null ? title : Post.NOTITLE_MSG;
		this.url = url;
		this.author = author;
		this.content = content;
		already_read = false;
		this.psc_listeners = new ArrayList<PostStateChangedListener>();
	} // Constructor 1*/

	public void addPostStateChangedListener(PostStateChangedListener handler) {
		if ( psc_listeners == null ) this.psc_listeners = new ArrayList<PostStateChangedListener>();
		this.psc_listeners.add(handler);
	} // addPostStateChangedListener


	/**
	 * Empties the src value of every tag that starts with "<img " and keeps both quotes, e.g. <img
	 * src="a.png" alt="x"> becomes <img src="" alt="x">. The Images map is left untouched.
	 */
	public String cleanSrcs() {
		String regex = "(<img [^>]*src\\s*=\\s*['\"])[^'\"]*(['\"][^>]*>)";
		String repl_str = "$1$2";

		this.content = this.content.replaceAll(regex, repl_str);

		return this.content;

	} // cleanSrcs

	/**
	 * Builds path+zipname as a new folder with an img subfolder, copies each loaded image there,
	 * rewrites the matching src values to the copies' relative names, saves the HTML under the
	 * title, zips the folder next to it and deletes the folder. It returns the zip path and leaves
	 * this post's content pointing at the relative image names.
	 */
	public String createZip(String path, String zipname)
	throws IOException, NoSuchAlgorithmException, BadLocationException {
		String checked_path = Util.checkDirectoryPath(path);
		String post_dir = checked_path + zipname;
		File post_fd = new File(post_dir);

		// Refusing an existing folder keeps the final recursive delete from removing files this
		// call did not create.
		if (  post_fd.exists() ) throw new RuntimeException("Folder " + post_dir + " already exists.");

		post_fd.mkdir();

		String images_dir = Util.checkDirectoryPath(post_fd.getAbsolutePath());
		images_dir += Post.IMG_DIRNAME;
		File images_fd = new File(images_dir);

		if ( images_fd.exists() ) throw new RuntimeException("Folder " + images_fd.getAbsolutePath() + " already exists.");
		images_fd.mkdir();
		// If images were already loaded, this returns at once and the existing map, possibly
		// rekeyed by mangleAlts, is reused.
		this.loadImages();
		List<Img> images_list = this.getImages();

		for ( Img image : images_list ) {

			image.getImage();
			// The name comes from the image's position in the list and its type; the third image
			// of type png becomes image2.png. HashMap order decides that position, so numbering
			// can differ between runs.
			String img_fname = "image" + images_list.indexOf(image) + "." + image.getType();
			String abs_img_name = Util.checkDirectoryPath(images_fd.getAbsolutePath()) + img_fname;
			image.save2File( abs_img_name );

			String src = image.getUrl().toString();
			// Name relative to the post folder, so the saved HTML finds the copy inside the
			// archive.
			String rel_img_name = Util.checkDirectoryPath(images_fd.getName()) + img_fname;

			this.modifySrcAttrOfImgTags(src, rel_img_name);

		} // for

		// The title becomes the file name of the HTML page inside the post folder.
		String post_fname = Util.checkDirectoryPath(post_fd.getAbsolutePath()) +
							this.getTitle() + "." + Post.POST_EXT;

		// Canonical paths resolve any ".." in the title; a title such as ../x lands outside the
		// folder, which is then removed before throwing. The appended separator keeps a sibling
		// folder whose name merely begins the same way from passing.
		String post_dir_canon = post_fd.getCanonicalPath() + File.separator;
		if ( ! new File(post_fname).getCanonicalPath().startsWith(post_dir_canon) ) {
			Util.rmdirInDepth(post_dir);
			throw new RuntimeException("The title of the post leads outside folder " + post_dir);
		} // if


		this.save2File(post_fname);

		String complete_zipname = checked_path + zipname + "." + Post.ZIP_EXT;

		// For path tests_post and zipname abc, the archive sits beside the folder as abc.zip in
		// tests_post.
		Util.zipDir(post_dir, complete_zipname);
		if (! Util.rmdirInDepth(post_dir) ) throw new RuntimeException("Cannot delete directory " + post_dir);

		return complete_zipname;

	} // createZip */

	public String getAuthor() {
		return author;
	}

	public String getContent() {
		return content;
	}

	public Date getDate() {
		return date;
	}

	/**
	 * Returns a new list on each call, in HashMap order rather than the order the tags appear in
	 * the content.
	 */
	public java.util.List<Img> getImages() {
		if ( Images == null ) throw new RuntimeException("Images haven't been loaded.");

		List<Img> res = new ArrayList<Img>();
		for ( Img image : Images.values() ) res.add(image);

		return res;
	}

	public Post_state getState() {
		return this.state;
	}

	public String getTitle() {
		return title;
	}

	public Blog.Update_type getUpdateType() {
		return this.update_type;
	}

	public URL getUrl() {
		return url;
	}

	public boolean hasBeenRead() {
		return already_read;
	}

	public boolean isActual() {
		if ( this.state == Post_state.ACTUAL ) return true;
		else return false;
	}

	public boolean isArchived() {
		if ( this.state == Post_state.ARCHIVED ) return true;
		else return false;
	}

	/*
	 * The only allowed src attributes value are:
	 *  + http://www.website.com/stuffs/image.png (when the image
	 *    is in a website)
	 *  + https://www.website.com/stuffs/image.png (when the image
	 *    is in a website)
	 *  + /image.png or f:/image.png (when the image is locally
	 *    in the same machine that the program's running)
	 */
	public int loadImages() throws NoSuchAlgorithmException, IOException {

		// Only matches tags with a space right after img and src immediately followed by "=";
		// other spellings are neither loaded nor rejected.
		String imgtag_regex = "<img [^>]*src=[\"']([^\"']*)[\"'][^>]*>"; // regex exp
		String http_prefix  = "http://"; // allowed protocol
		String https_prefix = "https://"; // allowed protocol
		// Accepts a value beginning with a slash or with a letter and colon; folder/image.png and
		// ./folder/image.png both fail and make the method throw.
		String local_prefix = "^(\\/.*|[a-zA-Z]:.*)"; // allowed absolute local path

	    Pattern imgtag_pat = Pattern.compile(imgtag_regex);
	    Matcher imgtag_mat = imgtag_pat.matcher(this.content);

	    // Once loaded, the count is returned without rescanning, so later content edits are not
	    // reflected.
	    if ( this.Images != null ) return this.Images.size();
	    this.Images = new HashMap<String, Img>();

	    while (imgtag_mat.find()) { // for each <img> tag...

	    	String imgtag_content = imgtag_mat.group(0); // the whole tag
	    	String img_locator = imgtag_mat.group(1); // the src value
	    	Img image;

	    	// A value with no allowed form throws after the map was created, so entries found so
	    	// far remain and a later call returns their count.
	    	if ( img_locator.startsWith(http_prefix) ||
	    		 img_locator.startsWith(https_prefix) )  image = new Img(new URL(img_locator));
	    	else if ( img_locator.matches(local_prefix) ) image = new Img(img_locator);
	    	else throw new RuntimeException("The src value of an image was bad-formed: " + img_locator);

	    	try {
	    		// We must try to use the image (open it once) in order to assess
	    		// its validity.
		    	image.getImage();
				// A repeated identical tag overwrites the same key, so the count is of distinct
				// tags whose image opened.
				this.Images.put(imgtag_content, image);
	    	}catch( IOException ioe ) {} // && continue

	    } // while

	    return this.Images.size();

	} // loadImages

	/**
	 * For each loaded tag, adds alt="GNUTELLA:<hash>", replaces every copy of the old tag text in
	 * the content, and rebuilds the map under the new tag text so keys keep matching the content.
	 * Returns the new content.
	 */
	public String mangleAlts() {

		HashMap<String,Img> new_Images = new HashMap<String, Img>();

		if ( this.Images == null ) throw new RuntimeException("Images hadn't been loaded.");

		for ( String imgtag : Images.keySet() ) {

			Img image = Images.get(imgtag);
			String imghash = image.getHash();
			String altattr_val = "GNUTELLA:" + imghash;
			String new_imgtag = Util.addAltAttrWithValue(imgtag, altattr_val);

		    String imgtag_regex = Util.escapeRegExChars(imgtag.toCharArray());

			// Escaping the replacement keeps characters such as $ in the tag literal instead of
			// being read as group references.
			this.content = this.content.replaceAll(imgtag_regex,Util.escapeRegExChars(new_imgtag.toCharArray()));
			new_Images.put(new_imgtag, image);

		} // for

		this.Images = new_Images;

		return this.content;

	} // mangleAlts

	public void markAsRead() {
		already_read = true;
	} // markAsRead

	public synchronized void modifyImgSrcFromAlt(String alt_to_search, String new_src) {

		// Cheap exit when the value is absent, avoiding the regex work below.
		if ( this.content.contains(alt_to_search) == false ) {
			return;
		} // if

		// The lookahead before each src character rejects values containing new_src, which is what
		// ends the loop after every tag is rewritten.
		String regex = "<img[^>]*?( src\\s*=\\s*[\"']((?!";
		regex += Util.escapeRegExChars(new_src.toCharArray());
		regex += ")[^\"'])*[\"'][^>]*? alt\\s*=\\s*[\"']GNUTELLA:";
		regex += Util.escapeRegExChars(alt_to_search.toCharArray());
		regex += "[\"']| alt\\s*=\\s*[\"']GNUTELLA:";
		regex += Util.escapeRegExChars(alt_to_search.toCharArray());
		regex += "[\"'][^>]*? src\\s*=\\s*[\"']((?!";
		regex += Util.escapeRegExChars(new_src.toCharArray());
		regex += ")[^\"'])*[\"'])[^>]*?>";


		String mod_cont = this.content;

		Pattern pat = Pattern.compile(regex);
		Matcher mat = pat.matcher(mod_cont);
		while ( mat.find() ) {
			String imgtag = mat.group(0);
			// The greedy .* makes this replace the value of the last " src=" in the tag.
			String regex2 = "^(.* src\\s*=\\s*[\"'])[^\"']*([\"'].*)$";
			Pattern pat2 = Pattern.compile(regex2);
			String repl_str = "$1" + Util.escapeRegExChars(new_src.toCharArray()) + "$2";
			String imgtag_mod = imgtag.replaceAll(regex2, repl_str);

			imgtag_mod = Util.escapeRegExChars(imgtag_mod.toCharArray());
			pat2 = Pattern.compile(Util.escapeRegExChars(imgtag.toCharArray()));
			Matcher mat2 = pat2.matcher(mod_cont);
			mod_cont = mat2.replaceAll(imgtag_mod);

			// The old matcher points into the previous text, so matching restarts from the
			// beginning of the updated content.
			mat = pat.matcher(mod_cont);
		} // while

		this.content = mod_cont;

	} // modifyImgSrcFromAlt

	/**
	 * Overwrites fname with the content encoded in the platform default charset; the stream is
	 * closed even when writing fails.
	 */
	public void save2File(String fname) throws IOException {
		FileOutputStream fos = new FileOutputStream( fname );
		try {
			fos.write(this.content.getBytes());
		} finally {
			fos.close();
		}
	} //save2File */

	/**
	 * The event records the state before the change, so listeners learn both old and new state.
	 * Handlers run synchronously in the order they were added.
	 */
	public void setActual() {
		if ( this.state != Post_state.ACTUAL ) {
			PostStateChangedEvent event = new PostStateChangedEvent(this,this.state);
			this.state = Post_state.ACTUAL;

			if ( psc_listeners != null ) {
				for ( PostStateChangedListener handler : psc_listeners ) {
					handler.handleEvent(event);
				} // for
			} // if

			return;

		} else return;// if

	} // setActual

	public void setArchived() {
		if ( this.state != Post_state.ARCHIVED ) {
			PostStateChangedEvent event = new PostStateChangedEvent(this,this.state);
			this.state = Post_state.ARCHIVED;

			if ( psc_listeners != null ) {
				for ( PostStateChangedListener handler : psc_listeners ) {
					handler.handleEvent(event);
				} // for
			} // if

			return;

		} else return;// if

	} // setArchived

	/**
	 * Unlike the constructor, a null title is stored as is.
	 */
	public void setTitle(String title) {
		this.title = title;
	} // setTitle

	public void setUpdateType(Blog.Update_type updatetype) {
		this.update_type = updatetype;
	} // setUpdateType

} // Post
