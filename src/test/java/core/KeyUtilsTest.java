/*
 * Signs a small file with the publisher's secret key and checks that it verifies against the
 * matching public key, which writes the signed content out. It also checks that a different public
 * key is refused and that nothing is written for it.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;

public class KeyUtilsTest
{
	@Test
	public void testSignThenVerifyAndAnotherKeyRefused() throws Exception
	{
		// The BouncyCastle provider is registered before any key is read or used.
		Security.addProvider(new BouncyCastleProvider());
		new File("tests_dust").mkdir();
		FileOutputStream fos = new FileOutputStream("tests_dust/signed.txt");
		fos.write("posts".getBytes());
		fos.close();
		// signFile leaves its output beside the input with .asc appended, and both verify calls
		// below read that file.
		KeyUtils.signFile("tests_dust/signed.txt", KeyUtils.recoverSecretKey("keys/publisher-secret.gpg"), "dust");

		assertTrue(KeyUtils.verifyFile(new FileInputStream("tests_dust/signed.txt.asc"),
				KeyUtils.recoverPublicKey("keys/publisher-public.gpg"), "tests_dust/verified.txt"));
		assertEquals("posts", new String(Files.readAllBytes(Paths.get("tests_dust/verified.txt"))));

		// The output is deleted first, so the check at the end shows that the refused verification
		// wrote nothing, and is not fooled by a file left over from an earlier run.
		new File("tests_dust/refused.txt").delete();
		assertFalse(KeyUtils.verifyFile(new FileInputStream("tests_dust/signed.txt.asc"),
				KeyUtils.recoverPublicKey("keys/other-public.gpg"), "tests_dust/refused.txt"));
		assertFalse(new File("tests_dust/refused.txt").exists());
	}
}
