/*
 * Each test builds a view inside a MultiViewComposite on a new shell, opens the shell and switches
 * to the view, then checks what its tables hold. The views covered are the sorted keys folder, a
 * blog's sources and keys, and the log, which lists newest first and can be cleaned and exported.
 * Other tests check that a post deleted while its state changes are queued leaves no view, and
 * that the about dialog's title has an image.
 */
package interfaz2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import core.Blog;
import core.KeyUtils;
import core.Post;

import melrorix.MelroRix;

import pelmenex.LogController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;

import obrevik.PeerNet;

import org.bouncycastle.openpgp.PGPPublicKey;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The views as DustInterface builds them: hidden in a MultiViewComposite, shown once the window is open. */
public class ViewsTest {

	/**
	 * The shell and view container are created new for every test, and the shell is disposed after
	 * it, so no widget outlives its test.
	 */
	private Shell shell;
	private MultiViewComposite views;

	@BeforeClass
	public static void setUpClass() throws Exception {
		PeerNet.start();
	}

	@Before
	public void setUp() {
		shell = new Shell(Display.getDefault());
		shell.setLayout(new GridLayout());
		views = new MultiViewComposite(shell, SWT.NONE);
	}

	@After
	public void tearDown() {
		shell.dispose();
	}

	/**
	 * Runs every pending event, then sleeps 10 ms, thirty times over, about 300 ms in all. This
	 * lets changes queued for the UI thread run before the checks.
	 */
	private void pump() throws InterruptedException {
		for (int i = 0; i < 30; i++) {
			while (shell.getDisplay().readAndDispatch());
			Thread.sleep(10);
		}
	}

	/** Opens the window, then shows the view as the toolbar does; its table's rows must have real width. */
	private Table show(DustComposite view, Composite tables, int child) throws InterruptedException {
		// hide() puts the view in the state it has before the toolbar picks it, so the view is
		// only shown after the window is already open.
		view.hide();
		shell.open();
		pump();
		views.changeView(views.getIndexOf(view));
		pump();
		Table table = (Table) tables.getChildren()[child];
		// getItem(0) throws on an empty table, so every caller needs a table with at least one
		// row.
		assertTrue(table.getItem(0).getBounds().width > 1);
		return table;
	}

	@Test
	public void testPublicationListsKeysFolderSorted() throws Exception {
		PublicationComposite view = new PublicationComposite(views, SWT.BORDER);
		// Child 1 of the publication view is its keys table.
		Table table = show(view, view, 1);
		String[] names = new File("keys").list();
		Arrays.sort(names);
		// There is one row for each entry of the keys folder, in the order Arrays.sort gives the
		// names.
		assertEquals(names.length, table.getItemCount());
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], table.getItem(i).getText());

		// A keys folder that doesn't exist gives an empty table.
		FileOutputStream fos = new FileOutputStream("tests_dust/no-keys.conf");
		// The configuration points the keys folder at a path that doesn't exist.
		fos.write("keys_folder = tests_dust/no-keys\npeers_file = tests_dust/peers\n".getBytes());
		fos.close();
		// This configuration is the one in effect when the PublicationComposite is built next.
		new MelroRix("tests_dust/no-keys.conf");
		try {
			// The view is built directly and not passed to show(), because an empty table has no
			// row 0 to measure.
			assertEquals(0, ((Table) new PublicationComposite(views, SWT.BORDER).getChildren()[1]).getItemCount());
		} finally {
			// The class setup's PeerNet.start is repeated here, even when the assertion fails.
			PeerNet.start();
		}
	}

	@Test
	public void testPostDeletedWhileItsStateChangeIsQueued() throws Exception {
		TreeItem blog_node = new TreeItem(new Tree(shell, SWT.NONE), SWT.NONE);
		Post post = new Post(new Date(), "queued", null, "author", "content");
		// The controller is given the blog's tree node, and the post's own node is that node's
		// first child, disposed below.
		PostController controller = new PostController(post, blog_node, null, views);
		// Archiving is the state change whose queued updates then run against a disposed item and
		// view.
		post.setArchived();
		// Deleted as DeletePostListener does, before the queued icon and label changes run.
		blog_node.getItem(0).dispose();
		controller.getView().dispose();
		pump();
		// The one view the controller added is gone once the queued changes have run.
		assertEquals(0, views.getChildren().length);
	}

	@Test
	public void testBlogViewShowsSourcesAndKeys() throws Exception {
		Blog blog = new Blog(new URL("http://www.informatica64.com/dust/elladodelmal.xml"), "view");
		PGPPublicKey key = KeyUtils.recoverPublicKey("keys/publisher-public.gpg");
		blog.addPublicKey(key, "keys/publisher-public.gpg");
		BlogView view = new BlogView(views, blog);
		// Child 4 of the blog view holds the two tables, with sources at index 0 and keys at index
		// 1.
		Composite tables = (Composite) view.getChildren()[4];
		Table keys = show(view, tables, 1);

		assertEquals("http://www.informatica64.com/dust/elladodelmal.xml", ((Table) tables.getChildren()[0]).getItem(0).getText());
		// Column 0 of the keys table shows the key's first user ID.
		assertEquals("Dust Publisher <publisher@dust.example>", keys.getItem(0).getText(0));
		// Column 1 holds 40 hex digits, a full fingerprint, and its last 16 are the key ID in the
		// form Blog uses for file names.
		assertEquals(40, keys.getItem(0).getText(1).length());
		assertEquals(String.format("%016X", key.getKeyID()), keys.getItem(0).getText(1).substring(24));
	}

	@Test
	public void testBlogViewAddedWhileOpenShowsSources() throws Exception {
		// Here the window is already open when the blog view is created; show() then opens it
		// again, which leaves it open.
		shell.open();
		pump();
		Blog blog = new Blog(new URL("http://www.informatica64.com/dust/elladodelmal.xml"), "running");
		BlogView view = new BlogView(views, blog);
		Table sources = show(view, (Composite) view.getChildren()[4], 0);
		assertEquals("http://www.informatica64.com/dust/elladodelmal.xml", sources.getItem(0).getText());
	}

	@Test
	public void testLogNewestFirstCleanAndExport() throws Exception {
		LogView view = new LogView(views, SWT.BORDER);
		// Registering the view makes LogController's log calls add rows to it, and it is
		// unregistered at the end so later logs skip the disposed view.
		LogController.setView(view);
		LogController.log("first");
		LogController.log("second");
		Table table = show(view, view, 1);
		// Row 0 holds the newest entry, with the time in column 0 and the message in column 1.
		assertEquals("second", table.getItem(0).getText(1));
		assertEquals("first", table.getItem(1).getText(1));

		// writeLog is private, so it is reached through reflection and given the stream to write
		// into.
		Method write_log = LogView.class.getDeclaredMethod("writeLog", FileOutputStream.class);
		write_log.setAccessible(true);
		FileOutputStream fos = new FileOutputStream("tests_dust/exported.log");
		write_log.invoke(view, fos);
		fos.close();
		// Each exported line is the row's time in brackets, a colon and the message, in table
		// order.
		assertEquals(Arrays.asList("[" + table.getItem(0).getText(0) + "]: second",
				"[" + table.getItem(1).getText(0) + "]: first"),
				Files.readAllLines(Paths.get("tests_dust/exported.log")));

		// The clean button is the first child of the view's first composite, and firing Selection
		// on it empties the table.
		Button clean = (Button) ((Composite) view.getChildren()[0]).getChildren()[0];
		clean.notifyListeners(SWT.Selection, null);
		assertEquals(0, table.getItemCount());
		LogController.setView(null);
	}

	@Test
	public void testAboutDialogHasItsIcon() throws Exception {
		AboutDialog about = new AboutDialog(shell);
		// The dialog's shell is protected and so reachable from this package; the title label is
		// the first child of its first composite.
		Label title = (Label) ((Composite) about.shell.getChildren()[0]).getChildren()[0];
		assertNotNull(title.getImage());
		// doExit disposes the dialog shell, which was never opened because runDialog is not
		// called.
		about.doExit();
	}
}
