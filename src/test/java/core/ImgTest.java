/*
 * Checks Img against images served by a remote host, comparing the returned bytes with reference
 * files in tests_images/ that setUpClass loads once. Compressed results are compared byte for byte
 * with stored JPEG files, so any change in the JPEG writer's output breaks those checks. Each case
 * sits in its own try block, and an unexpected exception becomes a failure. The error cases pass
 * only when the call throws. The tests need network access to the image host.
 */
package core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class ImgTest
{
	/**
	 * The path is relative to the working directory, like the feed and key paths in the other
	 * tests.
	 */
	private static final String tests_path = "tests_images/";
	private static byte[] local_jpg  = null;
	private static byte[] local_bmp  = null;
	private static byte[] local_gif  = null;
	private static byte[] local_png  = null;
	/**
	 * Expected results of getCompressImage for each source format. All four reference files are
	 * JPEG because every re-encoding writes JPEG.
	 */
	private static byte[] local_compress_jpg    = null;
	private static byte[] local_compress_gif    = null;
	private static byte[] local_compress_bmp    = null;
	private static byte[] local_compress_png    = null;
	/**
	 * Shared by the jpg, gif and bmp sources, so those three must decode to images that scale to
	 * identical JPEG bytes.
	 */
	private static byte[] local_compress_scaledwidth_jpg	= null;
	private static byte[] local_compress_scaledheight_jpg	= null;

	/**
	 * Recomputed here with the same SHA-1 over the URL text that the Img constructor uses.
	 */
	private static String local_hash_image	= null;

	private static byte[] preparaTestImagen(String name) throws IOException
	{
		File fd = new File(name);
		FileInputStream  fdin = new FileInputStream(name);

		// Reads the whole file, passing its length as the expected size.
		return Util.recoverDatafromInputStream(fdin,(int) fd.length());
	}

	private static String preparaHash(String urlstr) throws NoSuchAlgorithmException, IOException
	{
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.update(urlstr.getBytes());
		return Util.byteArray2HexStr(md.digest());
	}

	@BeforeClass
	public static void setUpClass() throws Exception
	{
		local_jpg	= preparaTestImagen(tests_path + "RootedLabs.jpg"); 
		local_gif	= preparaTestImagen(tests_path + "RootedLabs.gif"); 
		local_bmp	= preparaTestImagen(tests_path + "RootedLabs.bmp"); 
		local_png	= preparaTestImagen(tests_path + "RootedLabs.png"); 

		local_compress_jpg			= preparaTestImagen(tests_path + "RootedLabsCompress.jpg");
		local_compress_gif			= preparaTestImagen(tests_path + "RootedLabsCompressFromGif.jpg");
		local_compress_bmp			= preparaTestImagen(tests_path + "RootedLabsCompressFromBmp.jpg");
		local_compress_png			= preparaTestImagen(tests_path + "RootedLabsCompressFromPng.jpg");
		local_compress_scaledwidth_jpg	= preparaTestImagen(tests_path + "RootedLabsCompressScaledWidth.jpg");
		local_compress_scaledheight_jpg	= preparaTestImagen(tests_path + "RootedLabsCompressScaledHeight.jpg");
		local_hash_image				= preparaHash("http://www.images-host.example/dust/images/RootedLabs.jpg");
	}

	@Test
	public void testImg()
	{
		try
		{
			URL url = new URL("http://www.images-host.example/dust/images/RootedLabs.jpg");
			Img imagen = new Img(url);

			Assert.assertEquals(imagen.getUrl(),url);
		}
		catch (Exception e)
		{
			Assert.fail("Exception thrown.");
		}
	}

	@Test
	public void testSetTypeFromFile()
	{
		try
		{
			String name = "nombre_correcto.jpg.dust";
			URL url = new URL("http://noserver/nofile");
			Img imagen = new Img(url);
			// The name has two dots, so the type is the text between them, "jpg".
			imagen.setTypeFromFile(name);

			Assert.assertArrayEquals(imagen.getType().toCharArray(),"jpg".toCharArray());
		}
		catch (Exception e)
		{
			Assert.fail("Exception thrown.");
		}

	
		try
				{
			String name = "nombre_incorrecto";
			URL url = new URL("http://noserver/nofile");
			Img imagen = new Img(url);

			// Throwing inside the try sends a true result into the catch, which fails the test. A
			// name with no dot must return false.
			if (imagen.setTypeFromFile(name))
				throw new Exception("");
		}
		catch (Exception e)
		{
			Assert.fail("Exception thrown.");
		}


		try
		{
			String name = "nombre_incorrecto_sin_dos_puntos.jpg";
			URL url = new URL("http://noserver/nofile");
			Img imagen = new Img(url);

			// One dot is not enough, because a second dot is required, so this must return false
			// as well.
			if (imagen.setTypeFromFile(name))
				throw new Exception("");
		}

		catch (Exception e)
		{
			Assert.fail("Exception thrown.");
		}
	}

	@Test
	public void testGetImage()
	{
		try
		{
			URL url = new URL("http://www.images-host.example/dust/images/RootedLabs.jpg");
			Img imagen = new Img(url);
			// getImage must return the bytes exactly as served, with no decoding.
			Assert.assertArrayEquals(imagen.getImage(),local_jpg);
		}
		catch (Exception e)
		{
			Assert.fail("Exception thrown in correct case.");
		}

		try
		{
			URL url = new URL("http://www.images-host.example/dust/images/RootedLabs.gif");
			Img imagen = new Img(url);
			Assert.assertArrayEquals(imagen.getImage(), local_gif);
		}
		catch (Exception e)
		{
			Assert.fail("Exception thrown in correct case.");
		}

		try
		{
			URL url = new URL("http://www.images-host.example/dust/images/RootedLabs.bmp");
			Img imagen = new Img(url);
			Assert.assertArrayEquals(imagen.getImage(), local_bmp);
		}
		catch (Exception e)
		{
			Assert.fail("Exception thrown in correct case.");
		}

		try
		{
			URL url = new URL("http://www.images-host.example/dust/images/RootedLabs.png");
			Img imagen = new Img(url);
			Assert.assertArrayEquals(imagen.getImage(), local_png);
		}
		catch (Exception e)
		{
			Assert.fail("Exception thrown in correct case.");
		}

		// The next three requests must all throw. A missing file fails the status check, and a
		// host name that cannot be resolved fails when connecting.
		try
		{
			URL url = new URL("http://www.marca.com/superman8.jpg");
			Img imagen = new Img(url);
			imagen.getImage();
			Assert.fail("An exception should be thrown.");
		}
		catch (Exception e)
		{
		}

		// The host answers with a page that is not an image, so it must raise an exception.
		try
		{
			URL url = new URL("http://www.informatica64.com/dust/elladodelmal.xml");
			Img imagen = new Img(url);
			imagen.getImage();
			Assert.fail("An exception should be thrown.");
		}
		catch (Exception e)
		{
		}

		try
		{
			URL url = new URL("http://mierda/superman8.jpg");
			Img imagen = new Img(url);
			imagen.getImage();
			Assert.fail("An exception should be thrown.");

		}
		catch (Exception e)
		{

		}
	}

	@Test
	public void testGetCompressImage()
	{
		try
		{
			URL url = new URL("http://www.images-host.example/dust/images/RootedLabs.jpg");
			Img imagen = new Img(url);
			// The no-argument call passes the image's own size, so a JPEG source is returned as
			// fetched. png, gif and bmp sources are always re-encoded.
			Assert.assertArrayEquals(imagen.getCompressImage(),local_compress_jpg);
		}
		catch (Exception e)
		{
			Assert.fail("Exception thrown in correct case.");
		}

		try
		{
			URL url = new URL("http://www.images-host.example/dust/images/RootedLabs.png");
			Img imagen = new Img(url);
			Assert.assertArrayEquals(imagen.getCompressImage(),local_compress_png);
		}
		catch (Exception e)
		{
			Assert.fail("Exception thrown in correct case.");
		}

		try
		{
			URL url = new URL("http://www.images-host.example/dust/images/RootedLabs.gif");
			Img imagen = new Img(url);
			Assert.assertArrayEquals(imagen.getCompressImage(),local_compress_gif);
		}
		catch (Exception e)
		{
			Assert.fail("Exception thrown in correct case.");
		}

		try
		{
			URL url = new URL("http://www.images-host.example/dust/images/RootedLabs.bmp");
			Img imagen = new Img(url);
			Assert.assertArrayEquals(imagen.getCompressImage(),local_compress_bmp);
		}
		catch (Exception e)
		{
			Assert.fail("Exception thrown in correct case.");
		}

		try
		{
			URL url = new URL("http://www.images-host.example/dust/images/RootedLabs.jpg");
			Img imagen = new Img(url);
			// A width of 100 with height -1 keeps the aspect ratio. This asks for a downscale,
			// which forces a re-encode even for the JPEG source.
			Assert.assertArrayEquals(imagen.getCompressImage(100,-1),local_compress_scaledwidth_jpg);
		}
		catch (Exception e)
		{
			Assert.fail("Exception thrown in correct case.");
		}

		try
		{
			URL url = new URL("http://www.images-host.example/dust/images/RootedLabs.gif");
			Img imagen = new Img(url);
			Assert.assertArrayEquals(imagen.getCompressImage(100,-1),local_compress_scaledwidth_jpg);
		}
		catch (Exception e)
		{
			Assert.fail("Exception thrown in correct case.");
		}

		try
		{
			URL url = new URL("http://www.images-host.example/dust/images/RootedLabs.bmp");
			Img imagen = new Img(url);
			Assert.assertArrayEquals(imagen.getCompressImage(100,-1),local_compress_scaledwidth_jpg);
		}
		catch (Exception e)
		{
			Assert.fail("Exception thrown in correct case.");
		}

		try
		{
			URL url = new URL("http://www.images-host.example/dust/images/RootedLabs.jpg");
			Img imagen = new Img(url);
			// The same check with the height fixed at 25 and the width following the ratio.
			Assert.assertArrayEquals(imagen.getCompressImage(-1,25),local_compress_scaledheight_jpg);
		}
		catch (Exception e)
		{
			Assert.fail("Exception thrown in correct case.");
		}

		try
		{
			URL url = new URL("http://www.images-host.example/dust/images/RootedLabs.gif");
			Img imagen = new Img(url);
			Assert.assertArrayEquals(imagen.getCompressImage(-1,25),local_compress_scaledheight_jpg);
		}
		catch (Exception e)
		{
			Assert.fail("Exception thrown in correct case.");
		}

		try
		{
			URL url = new URL("http://www.images-host.example/dust/images/RootedLabs.bmp");
			Img imagen = new Img(url);
			Assert.assertArrayEquals(imagen.getCompressImage(-1,25),local_compress_scaledheight_jpg);
		}
		catch (Exception e)
		{
			Assert.fail("Exception thrown in correct case.");
		}

		try
		{
			URL url = new URL("http://www.images-host.example/dust/images/RootedLabs.jpg");
			Img imagen = new Img(url);
			// Only checks that this width runs without an exception. The result is not compared.
			imagen.getCompressImage(258,-1);
		}
		catch (Exception e)
		{
			Assert.fail("Exception thrown.");
		}
	}

	@Test
	public void testGetType()
	{
		try
		{
			URL url = new URL("http://www.images-host.example/dust/images/RootedLabs.bmp");
			Img imagen = new Img(url);
			// type stays null until getImage sets it.
			imagen.getImage();
			// type comes from the Content-Type header, so the jpg file reports "jpeg" rather than
			// its extension.
			Assert.assertArrayEquals(imagen.getType().toCharArray(),"bmp".toCharArray());
		}
		catch (Exception e)
		{
			Assert.fail("Exception thrown in correct case.");
		}

		try
		{
			URL url = new URL("http://www.images-host.example/dust/images/RootedLabs.jpg");
			Img imagen = new Img(url);
			imagen.getImage();
			Assert.assertArrayEquals(imagen.getType().toCharArray(),"jpeg".toCharArray());
		}
		catch (Exception e)
		{
			Assert.fail("Exception thrown in correct case.");
		}
	}

	@Test
	public void testGetHash()
	{
		try
		{
			URL url = new URL("http://www.images-host.example/dust/images/RootedLabs.jpg");
			Img imagen  = new Img(url);
			Assert.assertArrayEquals(imagen.getHash().toCharArray(),local_hash_image.toCharArray());
		}
		catch (Exception e)
		{
			Assert.fail("Exception thrown.");
		}
	}

	@Test
	public void testSave2File() throws MalformedURLException
	{
		// save correctly
		String fname = "testsavingimage";

		URL url = new URL("http://www.images-host.example/dust/images/RootedLabs.jpg"); 
		try
		{
			Img   imagen = new Img(url);
			imagen.getImage();
			// save2File needs the bytes that getImage loaded first.
			imagen.save2File(fname);

			File img_fd = new File(fname);
			if (!img_fd.exists())
				Assert.fail("Image not saved.");
			else
				img_fd.delete();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Assert.fail("Exception was thrown.");
		}

		// save without load image
		try
		{
			Img imagen = new Img(url);
			// Without a prior load raw_data is null, and save2File throws RuntimeException.
			imagen.save2File(fname);
			Assert.fail("Exception was not thrown.");
		}
		catch(Exception e)
		{
		}

		// save invalid file path
		try
		{
			Img imagen = new Img(url);
			// A missing parent directory makes FileOutputStream throw before anything is written.
			imagen.save2File("non_existent_path/image");
			Assert.fail("Exception was not thrown.");
		}
		catch(Exception e)
		{
		}
	}
}
