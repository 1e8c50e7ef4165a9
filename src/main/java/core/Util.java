package core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Static helpers shared by the core, the p2p module and the interface.
 */
public class Util {

	/**
	 * Ends the path with the file separator; an empty path stays empty.
	 */
	public static String checkDirectoryPath(String path) {
		// "tests_dust/blogs" gains a trailing separator. An empty path stays empty, so names built
		// on it are relative to the working folder.
		if ( path.isEmpty() || path.endsWith(File.separator) ) return path;
		return path + File.separator;
	} // checkDirectoryPath

	/**
	 * Puts a backslash before every char that is not a letter or a digit, so the text
	 * matches literally as a regex and stands literally as a replacement string.
	 */
	public static String escapeRegExChars(char[] chars) {
		StringBuilder res = new StringBuilder();
		for ( char c : chars ) {
			// "a.b" becomes "a\.b". Letters and digits outside ASCII are left unescaped.
			if ( ! Character.isLetterOrDigit(c) ) res.append('\\');
			res.append(c);
		} // for
		return res.toString();
	} // escapeRegExChars

	public static String byteArray2HexStr(byte[] data) {
		StringBuilder res = new StringBuilder();
		// The mask keeps negative bytes to two digits: -1 gives "ff", not a sign-extended value.
		for ( byte b : data ) res.append(String.format("%02x", b & 0xFF));
		return res.toString();
	} // byteArray2HexStr

	/**
	 * Reads the stream to its end; len is only a hint (-1 when unknown).
	 */
	public static byte[] recoverDatafromInputStream(InputStream is, int len) {
		// A hint of -1 or 0 still gives a 1024-byte buffer. The stream is not closed here.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(len, 1024));
		byte[] buffer = new byte[8192];
		try {
			for ( int n = is.read(buffer); n != -1; n = is.read(buffer) ) baos.write(buffer, 0, n);
		} catch (IOException e) {
			// Wrapped unchecked, so callers declare no IOException.
			throw new UncheckedIOException(e);
		} // try
		return baos.toByteArray();
	} // recoverDatafromInputStream

	/**
	 * Returns the img tag with alt="value", replacing the alt it had.
	 */
	public static String addAltAttrWithValue(String imgtag, String value) {
		// Drops every quoted alt; an unquoted alt stays. "<img src='a' alt='x'>" with value v
		// gives "<img alt="v" src='a'>".
		String res = imgtag.replaceAll("\\s+alt\\s*=\\s*(\"[^\"]*\"|'[^']*')", "");
		// Assumes the tag starts with exactly "<img".
		return "<img alt=\"" + value + "\"" + res.substring("<img".length());
	} // addAltAttrWithValue

	/**
	 * Zips the files of the folder, their names relative to it.
	 */
	public static void zipDir(String dir, String zipname) throws IOException {
		File base = new File(dir);
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipname));
		try {
			addToZip(zos, base, "");
		} finally {
			zos.close();
		}
	} // zipDir

	private static void addToZip(ZipOutputStream zos, File dir, String prefix) throws IOException {
		for ( File fd : dir.listFiles() ) {
			if ( fd.isDirectory() ) {
				// Entry names use "/" on every platform. Empty folders add no entry.
				addToZip(zos, fd, prefix + fd.getName() + "/");
				continue;
			} // if
			zos.putNextEntry(new ZipEntry(prefix + fd.getName()));
			FileInputStream fis = new FileInputStream(fd);
			zos.write(recoverDatafromInputStream(fis, (int) fd.length()));
			fis.close();
			zos.closeEntry();
		} // for
	} // addToZip

	/**
	 * Deletes the folder and all in it; true when it is gone.
	 */
	public static boolean rmdirInDepth(String dir) {
		File fd = new File(dir);
		File[] children = fd.listFiles();
		if ( children != null ) {
			// Children go first because a folder can be deleted only when empty. A missing folder
			// also returns true.
			for ( File child : children ) rmdirInDepth(child.getPath());
		} // if
		fd.delete();
		return ! fd.exists();
	} // rmdirInDepth

	/**
	 * True when the file name would lead outside the folder it is asked in.
	 */
	public static boolean checkTraversePath(String fname) {
		// Any separator or "..", even inside a name like "a..b", counts.
		return new File(fname).isAbsolute() || fname.contains("..") ||
			   fname.contains("/") || fname.contains("\\");
	} // checkTraversePath

	/**
	 * Reads back every blog that Blog.save wrote in the folder.
	 */
	public static List<Blog> getBlogs(String path) throws IOException, ClassNotFoundException {
		List<Blog> blogs = new ArrayList<Blog>();
		File[] files = new File(path).listFiles();
		// A missing folder gives an empty list. One unreadable file throws and stops the whole
		// read.
		if ( files == null ) return blogs;
		for ( File fd : files ) {
			if ( ! fd.getName().endsWith(Blog.EXTENSION) ) continue;
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(fd));
			try {
				blogs.add((Blog) ois.readObject());
			} finally {
				ois.close();
			}
		} // for
		return blogs;
	} // getBlogs

} // Util
