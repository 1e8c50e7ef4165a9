/*
 * Signs files and checks signed files with OpenPGP keys from Bouncy Castle, which must be
 * registered as the "BC" provider before any call. signFile writes an armored "<name>.asc" that
 * holds a one-pass signature packet, a literal data packet with the file contents, and then the
 * signature packet. verifyFile reads back exactly that order. recoverSecretKey and
 * recoverPublicKey load key ring files and pick the keys the other two methods take.
 */
package core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.util.Iterator;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.BCPGOutputStream;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPUtil;

public class KeyUtils
{
	public static void signFile(String fname, PGPSecretKey secret, String pass) 
			throws NoSuchProviderException, PGPException, NoSuchAlgorithmException, IOException,
			SignatureException 
	{
		int digest = PGPUtil.SHA256;

		// The passphrase is checked here, before any output file is opened. A wrong one throws
		// PGPException and leaves nothing on disk.
		PGPPrivateKey priv_key = secret.extractPrivateKey(pass.toCharArray(), "BC");
		PGPPublicKey  pub_key  = secret.getPublicKey();

		// set the signer user id as hashed subpacket
		PGPSignatureSubpacketGenerator    sp_gen = new PGPSignatureSubpacketGenerator();
		PGPSignatureGenerator             sig_gen = new PGPSignatureGenerator(pub_key.getAlgorithm(), digest, "BC");
		// para despues verificarlo.
		sig_gen.initSign(PGPSignature.BINARY_DOCUMENT, priv_key);

		@SuppressWarnings("unchecked")
		Iterator<String> userid_iter = pub_key.getUserIDs();

		// Only the first user ID, if the key has any, goes into the signer user ID subpacket. A
		// key with none yields a signature without that subpacket.
		if (userid_iter.hasNext())
		{
			sp_gen.setSignerUserID(false, userid_iter.next());
			sig_gen.setHashedSubpackets(sp_gen.generate());
		}

		// open the input file 
		File fd = new File(fname);
		FileInputStream  fis  = new FileInputStream(fname);
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(fname + ".asc");
			ArmoredOutputStream aos = new ArmoredOutputStream(fos);
			BCPGOutputStream bos = new BCPGOutputStream(aos);
			PGPLiteralDataGenerator ldata_gen = new PGPLiteralDataGenerator();
			// The one-pass header must come before the literal data so that a reader can hash the
			// contents while streaming them.
			sig_gen.generateOnePassVersion(false).encode(bos);
			OutputStream os = ldata_gen.open(bos, PGPLiteralData.BINARY, fd);

			int ch;
			// Each byte goes both into the literal packet and into the signature hash, so the
			// signed data is exactly the file contents.
			while ((ch = fis.read()) >= 0)
			{
				os.write(ch);
				sig_gen.update((byte) ch);
			}

			// Closing the literal generator ends the literal packet before the signature packet is
			// appended. aos.close then writes the armor footer, and fos is closed again in the
			// finally block.
			ldata_gen.close();
			sig_gen.generate().encode(bos);
			aos.close();
		}
		finally
		{
			fis.close();
			if (fos != null)
				fos.close();
		}

	}

	public static boolean verifyFile(InputStream in, PGPPublicKey key, String fname) throws Exception 
	{
		boolean result = false;

		in = PGPUtil.getDecoderStream(in);
		PGPObjectFactory pgpFact = new PGPObjectFactory(in);
		// Input whose packets come in any other order makes one of these casts throw
		// ClassCastException.
		PGPOnePassSignatureList p1 = (PGPOnePassSignatureList) pgpFact.nextObject();

		PGPOnePassSignature ops = p1.get(0);
		PGPLiteralData p2 = (PGPLiteralData) pgpFact.nextObject(); 
		InputStream dIn = p2.getInputStream();
		int ch;
	
		// Contents are buffered in memory and written to fname only after the signature checks, so
		// a failed check leaves no output file.
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		ops.initVerify(key, "BC");

		while ((ch = dIn.read()) >= 0) 
		{
			ops.update((byte) ch);
			data.write(ch);
		}

		PGPSignatureList p3 = (PGPSignatureList) pgpFact.nextObject();
		// Only the first signature in the list is checked.
		result = ops.verify(p3.get(0));

		if (result)
		{
			FileOutputStream out = new FileOutputStream(fname);
			try
			{
				data.writeTo(out);
			}
			finally
			{
				out.close();
			}
		}

		return result;
	}

	public static PGPSecretKey recoverSecretKey(String key_path) 
			throws IOException, PGPException 
	{
		FileInputStream fis = new FileInputStream(key_path);
		PGPSecretKeyRingCollection pgpSec;
		try
		{
			// The collection is parsed fully here, so the stream can be closed before the rings
			// are walked.
			pgpSec = new PGPSecretKeyRingCollection(PGPUtil.getDecoderStream(fis));
		}
		finally
		{
			fis.close();
		}

		@SuppressWarnings("unchecked")
		Iterator<PGPSecretKeyRing> keyring_iter = pgpSec.getKeyRings();

		// Returns the first key marked for signing, walking rings and keys in collection order. If
		// none is found, it throws IllegalArgumentException.
		while (keyring_iter.hasNext())
		{
			PGPSecretKeyRing keyRing = keyring_iter.next();

			@SuppressWarnings("unchecked")
			Iterator<PGPSecretKey> key_iter = keyRing.getSecretKeys();

			while (key_iter.hasNext())
			{
				PGPSecretKey key = key_iter.next();

				if (key.isSigningKey())
				{
					return key;
				}
			} 
		}

		throw new IllegalArgumentException("Can't find signing key in key ring.");
	}

	@SuppressWarnings({ "rawtypes", "unchecked" }) 
	public static PGPPublicKey recoverPublicKey(String key_path) 
			throws IOException, PGPException {
		PGPPublicKey pub_key = null;

		FileInputStream fis = new FileInputStream(key_path);
		PGPPublicKeyRingCollection keyring_list;
		try
		{
			InputStream is = PGPUtil.getDecoderStream(fis);

			keyring_list = new PGPPublicKeyRingCollection(is);
		}
		finally
		{
			fis.close();
		}

		Iterator keyring_iter = keyring_list.getKeyRings();

		// only the first key ring is used
		if (keyring_iter.hasNext())
		{
			PGPPublicKeyRing keyring = (PGPPublicKeyRing) keyring_iter.next();

			Iterator key_iter = keyring.getPublicKeys();

			// only the first public key is used
			if (key_iter.hasNext())
				pub_key = (PGPPublicKey) key_iter.next();
		}

		// Returns null when the file holds no key ring or the first ring has no public key. Later
		// rings are never looked at.
		return pub_key;
	}
}
