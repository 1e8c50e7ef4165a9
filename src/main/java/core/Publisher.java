/*
 * Represents a named publisher that owns a DSA key pair and a list of blogs, and stores itself
 * through Java serialization. The two-argument constructor generates a new key pair and writes the
 * encoded public (X.509) and private (PKCS#8) keys into files named after the publisher in a given
 * folder. The import methods read such files back through a KeyFactory, and the export methods
 * write the encoded bytes out. save, createPublisher and remove write, read and delete the
 * serialized object, whose file name is built from the folder and the publisher name.
 */
package core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

public class Publisher implements Serializable {
	/**
	 * Used both to generate keys and to decode imported files, so imported keys must be DSA.
	 */
	public static final String ALGORITHM = "DSA";
	private static final String RANDGEN_ALG = "SHA1PRNG";
	private static final int KEYSIZE = 1024;
	public static final String GENERIC_PUBLICKEY_FNAME = "public.key";
	public static final String GENERIC_PRIVATEKEY_FNAME = "private.key";
	/**
	 * Selectors for buildKeyPath; any other value makes it throw IllegalArgumentException.
	 */
	public static final int PUBLIC = 1;
	public static final int PRIVATE = 2;
	/**
	 * Suffix of the serialized publisher file, e.g. news.pub for a publisher called news.
	 */
	public static final String PUBLISHEREXT = ".pub";

	private static final long serialVersionUID = 1L;

	private String name = null;
	private DSAPublicKey  pub_key = null;
	private PrivateKey priv_key = null;
	/**
	 * Written with the publisher by save, so every Blog in it must be serializable or writeObject
	 * fails.
	 */
	private List<Blog> blogs;

	private void setPublicKey( DSAPublicKey pubkey) {
		this.pub_key = pubkey;
	} // setPublicKey

	private void setPrivateKey( PrivateKey privkey) {
		this.priv_key = privkey;
	} // setPrivateKey

	/**
	 * Builds the key's path from the key's data.
	 * @param path -> path where the public key are expected to be found with
	 * 				  separators already added (in the case that it is needed)
	 * @param publisher -> publisher name
	 * @param pub_or_priv -> either (if exists) Publisher.PRIVATE or Publisher.PUBLIC
	 * @return The key's path
	 */
	private String buildKeyPath(String path, String publisher, int pub_or_priv)
	throws Exception {

		// For folder keys, publisher news and PUBLIC this gives news-public.key inside keys;
		// PRIVATE gives news-private.key.
		String res = Util.checkDirectoryPath(path);
		res += publisher;
		res += '-'; // for a quick visual search of the keypair
		if ( pub_or_priv == Publisher.PUBLIC ) res += GENERIC_PUBLICKEY_FNAME;
		else if ( pub_or_priv == Publisher.PRIVATE ) res += GENERIC_PRIVATEKEY_FNAME;
		else throw new IllegalArgumentException("");

		return res;

	} // buildKeyPath

	/**
	 * Leaves name and both keys null; callers must import keys before using them.
	 */
	public Publisher() {
		this.blogs = new ArrayList<Blog>();
	} // Default constructor

	/**
	 * Chains to the one-argument constructor to set the name and the empty blog list, then creates
	 * and stores a new key pair.
	 */
	public Publisher(String name, String path) throws Exception {

		this(name);

		String fname_pub = this.buildKeyPath(path, name, PUBLIC);
		String fname_priv = this.buildKeyPath(path, name, PRIVATE);

		File fd_pub = new File(fname_pub);
		File fd_priv = new File(fname_priv);
		// Either file existing aborts before anything is written, so an existing pair is never
		// overwritten.
		if ( fd_pub.exists() || fd_priv.exists() ) throw new Exception("There were some of the key files");

		FileOutputStream fos_pub = new FileOutputStream(fname_pub);
		FileOutputStream fos_priv= new FileOutputStream(fname_priv);

		System.out.println( "BEWARE!!!: Ensure (and change if so) that the private " +
				            "key file has read permissions just for the owner. Java " +
		               		"doesn't let change it from the code. Sorry.");

		KeyPairGenerator kpg = KeyPairGenerator.getInstance(ALGORITHM);
		SecureRandom randgen = SecureRandom.getInstance(RANDGEN_ALG);
		KeyPair kp;

		// The generated keys are kept in memory and in files.
		kpg.initialize(KEYSIZE, randgen);
		// A 1024-bit pair seeded from a SHA1PRNG generator.
		kp = kpg.generateKeyPair();

		this.priv_key = kp.getPrivate();
		// The cast holds because the generator was requested for DSA.
		this.pub_key = (DSAPublicKey) kp.getPublic();

		byte[] pubkeyenc = pub_key.getEncoded();
		byte[] privkeyenc= priv_key.getEncoded();

		// Write the keys to the filesystem
		fos_pub.write(pubkeyenc);
		fos_priv.write(privkeyenc);

		fos_pub.close();
		fos_priv.close();

	} // constructor2

	public Publisher(String name) {
		this.name = name;
		this.blogs =  new ArrayList<Blog>();

	} // constructor 1*/

	public String getName() {
		return this.name;
	} // getName

	public PrivateKey getPrivateKey() {
		return this.priv_key;
	} // getPrivateKey

	public PublicKey getPublicKey() {
		return this.pub_key;
	} // getPublicKey



	/**
	 * Reads the whole file into a buffer sized by its length, decodes it as an X.509 DSA public
	 * key through the SUN provider and replaces the current public key.
	 */
	public void importPublicKey(String fname )
	throws IOException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {

		File fd = new File(fname);
		FileInputStream keyfis = new FileInputStream(fd);
		byte[] encKey = new byte[(int) fd.length()];
		keyfis.read(encKey);
		keyfis.close();

		X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(encKey);
		KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM, "SUN");
		DSAPublicKey pubKeyReaded = (DSAPublicKey) keyFactory.generatePublic(pubKeySpec);

		this.setPublicKey(pubKeyReaded);

	} // importPublicKey


	/**
	 * Decodes the file as a PKCS#8 DSA private key. With a non-empty password it returns without
	 * changing anything, and a null password throws NullPointerException from isEmpty.
	 */
	public void importPrivate(String fname, String password ) throws IOException,
																	 NoSuchAlgorithmException,
																	 NoSuchProviderException,
																	 InvalidKeySpecException {

		// Only unencrypted keys (empty password) are imported
		if ( password.isEmpty() ) {

			File fd = new File(fname);
			FileInputStream keyfis = new FileInputStream(fd);
			byte[] encKey = new byte[(int) fd.length()];
			keyfis.read(encKey);
			keyfis.close();

			PKCS8EncodedKeySpec    privKeySpec = new PKCS8EncodedKeySpec(encKey);
			KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM, "SUN");
			PrivateKey privKeyReaded = keyFactory.generatePrivate(privKeySpec);
			this.setPrivateKey(privKeyReaded);
		}// if

	} // importPrivate

	/**
	 * Serializes all non-transient fields, keys and blogs included, to the name-based .pub file in
	 * path, overwriting any existing file.
	 */
	public void save(String path) throws Exception {

		path = Util.checkDirectoryPath(path);
		path += this.getName() + Publisher.PUBLISHEREXT;
		FileOutputStream fichero =  new FileOutputStream(path);
		ObjectOutputStream oos = new ObjectOutputStream(fichero);
		oos.writeObject(this);
		oos.close();

	} // save

	/**
	 * The existence and readability checks give clear messages before opening; the stream is
	 * closed in every case, and a file holding another type fails with ClassCastException.
	 */
	public static Publisher createPublisher(String fname )
	throws IOException, ClassNotFoundException {

        File in = new File(fname);
        if (! in.exists()) throw new IllegalArgumentException("File doesn't exist");
        if (! in.canRead()) throw new IllegalArgumentException("Insufficient " +
        													   "privileges to read " +
        													   "file");
		FileInputStream fichero =  new FileInputStream(fname);
		Publisher publisher_readed;
		try {
			ObjectInputStream oos = new ObjectInputStream(fichero);
			publisher_readed = (Publisher) oos.readObject();
		} finally {
			fichero.close();
		}

	    return publisher_readed;

	} // createPublisher

	/**
	 * Returns false both when the file is absent and when deletion fails.
	 */
	public boolean remove(String path ) throws Exception {

		// Create a new blank boolean for the result
		boolean res = false;

		// Define a checked version of the path (with
		// the file separator character)
		String checkedpath = Util.checkDirectoryPath(path);

		checkedpath += this.getName() + Publisher.PUBLISHEREXT;

		File file = new File(checkedpath);
		if (file.exists()){
		    res = file.delete();
		} // if

		return res;

	} // remove

	/**
	 * Overwrites fname with the raw encoded bytes.
	 */
	private void exportKey(String fname, byte[] data, String password)
	throws IOException {

		// The password is not used: the key is written unencrypted
		FileOutputStream fos = new FileOutputStream(fname);
		fos.write( data );
		fos.close();

	} // exportKey

	public void exportPrivateKey(String fname, String password) throws IOException {
		// Throws NullPointerException when no private key has been generated or imported.
		byte[] data = this.getPrivateKey().getEncoded();
		this.exportKey(fname, data, password);

	} // exportPrivateKey

	public void exportPublicKey(String fname, String password)  throws IOException {
		byte[] data = this.getPublicKey().getEncoded();
		this.exportKey(fname, data, password);

	} // exportPublicKey

	/**
	 * Appends without checking for duplicates.
	 */
	public void AddBlog(Blog blog) {
		this.blogs.add(blog);

	} // AddBlog

	/**
	 * Returns the live list, so changes made by the caller change this publisher.
	 */
	public List<Blog> getBlogs() {
		return this.blogs;

	} // getBlogs

} // Publisher
