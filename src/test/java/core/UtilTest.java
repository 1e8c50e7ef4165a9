/*
 * Checks Util's regex escaping, its path checks, and zipping a folder then deleting it
 * recursively, each on small literal inputs.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;

public class UtilTest
{
	@Test
	public void testEscapedTextStandsLiterally()
	{
		String text = "a.b$1\\(c)*";
		String escaped = Util.escapeRegExChars(text.toCharArray());
		// Wrapping with x and y shows the escaped pattern matches the text itself inside a larger
		// pattern.
		assertTrue(("x" + text + "y").matches("x" + escaped + "y"));
		// An X in place of the dot must not match, so the dot is escaped rather than left as a
		// wildcard.
		assertFalse("aXb$1\\(c)*".matches(escaped));
		// Used as a replacement, the escaped text must also keep $1 and the backslash literal,
		// giving "<a.b$1\(c)*>".
		assertEquals("<" + text + ">", "<old>".replaceAll("old", escaped));
	}

	@Test
	public void testTraversePath()
	{
		assertFalse(Util.checkTraversePath("blog.asc"));
		assertTrue(Util.checkTraversePath("../dust.conf"));
		assertTrue(Util.checkTraversePath("/etc/passwd"));
		// Any separator counts, so even a relative subpath is flagged; only a bare file name
		// passes.
		assertTrue(Util.checkTraversePath("shared/blog.asc"));
		assertTrue(Util.checkTraversePath(".."));
	}

	@Test
	public void testZipAndDeleteFolder() throws Exception
	{
		File dir = new File("tests_post/zipped");
		new File(dir, "img").mkdirs();
		new FileOutputStream(new File(dir, "post.html")).close();
		new FileOutputStream(new File(dir, "img/image0.jpg")).close();

		Util.zipDir(dir.getPath(), "tests_post/zipped.zip");
		assertTrue(Util.rmdirInDepth(dir.getPath()));
		assertFalse(dir.exists());

		ZipFile zip = new ZipFile("tests_post/zipped.zip");
		List<String> names = new ArrayList<String>();
		for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();)
			names.add(e.nextElement().getName());
		zip.close();
		new File("tests_post/zipped.zip").delete();
		assertTrue(names.contains("post.html"));
		assertTrue(names.contains("img/image0.jpg"));
		// Entry names are relative to the zipped folder and the img directory adds no entry of its
		// own, so exactly two are listed.
		assertEquals(2, names.size());
	}
}
