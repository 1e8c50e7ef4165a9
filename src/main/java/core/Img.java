/*
 * Wraps one image, reached by URL or by local path, and turns it into bytes. getImage returns the
 * stored bytes unchanged, while getCompressImage decodes them with ImageIO, may rescale them, and
 * re-encodes them as JPEG. Both methods first check that the content type has the form
 * "image/<value>". For URLs that type comes from the HTTP header, and for paths it is built from
 * the file extension. Both store the bytes in raw_data and the format in type, so save2File works
 * only after one of them has run. The hash is fixed at construction from the source text.
 */
package core;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class Img implements Serializable
{
	public static final String	 JPEG_EXTENSION			= "jpg";
	private static final String  HASH_ALGORITHM			= "SHA-1";
	private static final long    serialVersionUID 		= 1L;
	/**
	 * The public constructors set only one of url and location. The methods read from url whenever
	 * it is non-null and use location otherwise. The no-argument constructor leaves both null, and
	 * the loading methods answer that case with a warning and null.
	 */
	private URL		 			 url				= null;
	private String 			 	 location			= null;
	private String	 			 type				= null;
	private String 				 hash				= null;
	/**
	 * Holds the bytes from the last successful getImage or JPEG re-encoding. It stays null until
	 * then, and save2File refuses to run on null.
	 */
	private byte[]	 			 raw_data			= null;

	private BufferedImage Image2BufferedImage(Image in)
	{
		// Redraws the image into an RGB buffer with no alpha channel, the form that is then handed
		// to the JPEG writer.
		BufferedImage out = new BufferedImage(in.getWidth(null),
											  in.getHeight(null),
											  BufferedImage.TYPE_INT_RGB);	
		Graphics g = out.getGraphics();
		g.drawImage(in, 0, 0, null);

		return out;
	}

	private int getHeight() throws IOException
	{
		// Decodes the whole image just to read one dimension. ask4scale calls both getters, so it
		// fetches or reads the source twice.
		BufferedImage buff_img = (url != null) ? ImageIO.read(url) : ImageIO.read(new File(location));
		return buff_img.getHeight();
	}

	private int getWidth() throws IOException
	{
		BufferedImage buff_img = (url != null) ? ImageIO.read(url) : ImageIO.read(new File(location));

		return buff_img.getWidth();
	}

	private boolean ask4scale(int asked_width, int asked_height) throws IOException
	{
		// A negative requested side means "keep the ratio". For a 200x50 image, (200,50), (200,-1)
		// and (-1,-1) all give false, while (100,-1) and (-1,25) give true.
		int width  = getWidth();
		int height = getHeight();

		// asking for same scale ?
		if (width == asked_width && height == asked_height)
			return false;

		// One matching side with the other side negative leaves the size unchanged, because the
		// scaler keeps the ratio.
		if ((width == asked_width && asked_height < 0) || (height == asked_height && asked_width < 0))
			return false;
	
		// both sizes negative: nothing to scale.
		if (asked_width < 0 && asked_height < 0)
			return false;

		return true;
	}

	private boolean isImageContentType(String content_type)
	{
		if (content_type == null)
			return false;

		if (content_type.isEmpty())
			return false;

		if (!content_type.startsWith("image/"))
			return false;

		// Rejects a second slash after "image/", so "image/png" passes and "image/png/x" does not.
		if (content_type.substring(6).contains("/"))
			return false;

		return true;
	}

	private String getExtension2ContentType(String fname)
	{
		// "pics/a.png" yields "image/png". With no dot, lastIndexOf gives -1 and the whole name
		// follows "image/": "pics/photo" becomes "image/pics/photo", which isImageContentType then
		// rejects.
		int dot_index = fname.lastIndexOf('.');

		String extension = fname.substring(dot_index + 1, fname.length());

		return "image/" + extension;
	}

	public Img()
	{
	}

	public Img(URL url) throws NoSuchAlgorithmException
	{
		this.url  = url;
		MessageDigest md = MessageDigest.getInstance(HASH_ALGORITHM);
		// The hash depends only on the URL text, never on the image bytes, so two URLs naming the
		// same picture hash differently.
		md.update(url.toString().getBytes());
		hash = Util.byteArray2HexStr(md.digest());
	}

	public Img(String fname) throws NoSuchAlgorithmException
	{
		this.location = fname;

		MessageDigest md = MessageDigest.getInstance(HASH_ALGORITHM);
		md.update(this.location.getBytes());
		hash = Util.byteArray2HexStr(md.digest());
	}

	public byte[] getCompressImage() throws IOException
	{
		// Passing the real size means a JPEG source is returned as fetched, and any other type is
		// re-encoded at its own size.
		return getCompressImage(getWidth(), getHeight());
	}

	public byte[] getCompressImage(int maxWidth, int maxHeight) throws IOException
	{
		if (url == null && location == null)
		{
			System.err.println("[WARN]: Image with url and location null.");
			return null;
		}

		// getting the content type of the image
		String content_type = null;

		// For URLs this opens a connection only to read the header, closed at once; the image
		// itself is fetched again further down.
		if (url != null)
		{
			HttpURLConnection http_conn = (HttpURLConnection) url.openConnection();
			content_type = http_conn.getContentType();
			http_conn.disconnect();
		}
		else
			content_type = getExtension2ContentType(location);

		// These are the same three content-type checks as in getImage, and they run before any
		// image is decoded.
		if (content_type == null)
			throw new IllegalArgumentException("No existe cabeceraContent-type");
		
		if (content_type.isEmpty())
			throw new IllegalArgumentException("Cabecera Content-type vacÃ­a.");		

		if (!isImageContentType(content_type))
			throw new IllegalArgumentException("Cabecera Content-type not" + "tiene formato\"image/<value>\"");		
		
		// jpeg image and doesn't want scale ?
		if (!content_type.equals("image/jpeg") && !content_type.equals("image/jpg") || ask4scale(maxWidth, maxHeight))
		{
			// Getting Writer for JPEG images
			type = JPEG_EXTENSION;

			Iterator<ImageWriter> jpeg_mod_iter = ImageIO.getImageWritersByFormatName(type);
			// next() throws NoSuchElementException if no JPEG writer is registered.
			ImageWriter			  jpeg_mod 		= jpeg_mod_iter.next();

			BufferedImage buff_img = null;

			if (url != null)
				buff_img = ImageIO.read(url);
			else
				buff_img = ImageIO.read(new File(location));

			// getScaledInstance keeps the aspect ratio when one side is negative, so (100,-1)
			// turns a 200x50 image into 100x25.
			Image     image      = buff_img.getScaledInstance(maxWidth, maxHeight, Image.SCALE_DEFAULT);
			BufferedImage buff_img2  = Image2BufferedImage(image);

			ByteArrayOutputStream baos  	= new ByteArrayOutputStream();
			ImageOutputStream     ios      = ImageIO.createImageOutputStream(baos);
			jpeg_mod.setOutput(ios);
			jpeg_mod.write(buff_img2);
			// The writer is single use here; closing the output stream flushes what it cached
			// into baos, and the bytes are taken from baos afterwards.
			jpeg_mod.dispose();
			ios.close();

			// From here on raw_data holds the re-encoded JPEG, not the source bytes, and type is
			// "jpg".
			raw_data = baos.toByteArray();
			return raw_data;
		}
		else
			return getImage();
	}

	public byte[] getImage() throws IOException
	{
		if (url == null && location == null)
		{
			System.err.println("[WARN]: Image with url and location null.");
			return null;
		}

		String content_type = null;
		int	   content_len  = -1;

		InputStream is = null;

		if (url != null)
		{
			HttpURLConnection http_conn = (HttpURLConnection) url.openConnection();

			// Any status other than 200 ends the call before a stream is opened.
			if (http_conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				http_conn.disconnect();
				throw new FileNotFoundException();
			}

			content_type = http_conn.getContentType();
			content_len  = http_conn.getContentLength();
			is     		 = http_conn.getInputStream();
		}
		else
		{
			content_type = getExtension2ContentType(location);

			File img_fd = new File(location);
			// For a missing file File.length returns 0, and the FileInputStream constructor then
			// throws FileNotFoundException.
			content_len = (int) img_fd.length();
			is			= new FileInputStream(img_fd);
		}

		try
		{
			if (content_type == null)
				throw new IllegalArgumentException("There is no content-type header.");
			
			if (content_type.isEmpty())
				throw new IllegalArgumentException("Content-type header is empty.");		

			if (!isImageContentType(content_type))
				throw new IllegalArgumentException("Content-type header has not \"image/<value>\" format.");

			// type is the text after "image/".
			type = content_type.substring(6);
			raw_data = Util.recoverDatafromInputStream(is, content_len);
		}
		finally
		{
			// Closes the source even when a content-type check throws.
			is.close();
		}

		return raw_data;
	}

	public String getLocation()
	{
		return location;
	}

	public URL getUrl()
	{
		return url;
	}

	public String getType()
	{
		return type;
	}

	public String getHash()
	{
		return hash;
	}

	public void save2File(String fname) throws IOException
	{
		if (raw_data == null)
			throw new RuntimeException("Cannot save image " + fname + ": image haven't been loaded.");
	
		FileOutputStream fos = new FileOutputStream(fname);
		fos.write(raw_data);
		fos.close();
	}

	public boolean setTypeFromFile(String fname)
	{
		// Takes the text between the first and second dots, so "photo.jpg.dust" sets type to
		// "jpg". A name with one dot or none returns false and leaves type unchanged.
		int	 first_dot	 = fname.indexOf(".");

		if (first_dot == -1)
			return false;

		int second_dot	= fname.indexOf(".",first_dot+1);

		if (second_dot == -1)
			return false;

		type =	fname.substring(first_dot+1,second_dot);

		return true;
	}
}
