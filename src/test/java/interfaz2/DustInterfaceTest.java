/*
 * Starts the whole interface with a blogs folder holding one saved blog. It checks the toolbar and
 * that the subscription tree lists that blog by its title. It then disposes the main window and
 * checks that the blog's file is written again.
 */
package interfaz2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import core.Blog;
import core.Util;

import java.io.File;

import obrevik.PeerNet;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.junit.Test;

public class DustInterfaceTest {

	@Test
	public void testStartShowsSavedBlogsAndClosingSavesThem() throws Exception {
		PeerNet.start();
		// The folder is emptied and made again, so the tree's count of one depends only on the
		// blog saved next.
		Util.rmdirInDepth("tests_dust/blogs");
		new File("tests_dust/blogs").mkdir();
		// save names the file after the channel plus the .blog extension, which is the file
		// deleted and checked for below.
		new Blog("Saved blog", "saved-at-start").save("tests_dust/blogs");
		// DustInterface makes its own display.
		if (Display.getCurrent() != null) Display.getCurrent().dispose();

		new DustInterface();
		Display display = Display.getCurrent();
		// The display is the one DustInterface made on this thread, and its first shell is the
		// main window.
		Shell shell = display.getShells()[0];
		ToolBar toolbar = (ToolBar) shell.getChildren()[0];
		assertEquals(5, toolbar.getItemCount());
		assertEquals("Subscription", toolbar.getItem(0).getText());
		assertEquals("Publication", toolbar.getItem(1).getText());
		// Of the five toolbar items, only the first two labels and the disabled state of item 3
		// are pinned.
		assertFalse(toolbar.getItem(3).getEnabled());
		SubscriptionComposite subscriptions = (SubscriptionComposite) ((Composite) shell.getChildren()[1]).getChildren()[0];
		Tree tree = subscriptions.getBlogsTree();
		assertEquals(1, tree.getItemCount());
		// The tree node shows the blog's title, not its channel.
		assertEquals("Saved blog", tree.getItem(0).getText());

		// Closing the window saves every blog of the tree.
		new File("tests_dust/blogs/saved-at-start.blog").delete();
		shell.dispose();
		assertTrue(new File("tests_dust/blogs/saved-at-start.blog").exists());
	}
}
