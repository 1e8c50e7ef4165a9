/*
 * Ties one Blog to a tree node, a hidden BlogView and one PostController per post, and turns the
 * node's context menu into actions on that blog. Listeners open their dialogs on the first shell
 * of the item's display and show any failure in an ExceptionBox. Publishing runs on a plain
 * Thread, and updating is passed to PrinoTec as a DispatchableTask. Both work off the UI thread,
 * so errors come back through Display.syncExec. New posts come back through asyncExec into
 * UIUpdateCompleteListener, which adds controllers only for titles not already under the node.
 */
package interfaz2;

import core.Blog;
import core.KeyUtils;
import core.Post;

import melrorix.MelroRix;

import prinotec.DispatchableTask;
import prinotec.PrinoTec;

import pelmenex.LogController;

import events.UpdateCompleteEvent;
import events.UpdateCompleteListener;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class BlogController {

	private Blog blog;
	/**
	 * Tree node for this blog, with this controller as its data; postAlreadyExists casts each
	 * child's data to PostController.
	 */
	private TreeItem item;
	private BlogView view;
	/**
	 * Passed to each PostController created after an update; assigned at the end of the
	 * constructor, which uses its own parameters for the initial posts.
	 */
	private Browser browser4posts;
	private MultiViewComposite comp4posts;
	/**
	 * Last popup built by showBlogMenu, kept only so the next call can dispose it.
	 */
	private Menu menu;
	
	/**
	 * Loads a public key from the chosen file and attaches it to the blog together with its path;
	 * a cancelled dialog returns null and nothing happens.
	 */
	private class AddPublicKeyListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent event) {
			FileDialog fdialog = new FileDialog(getShell());
			String pkey_path = fdialog.open();
			
			if(pkey_path != null) {
				try {
					PGPPublicKey key = KeyUtils.recoverPublicKey(pkey_path);
					blog.addPublicKey(key, pkey_path);
					LogController.log("Added key to blog " + blog.getTitle());
				}
				catch(Exception e) {
					ExceptionBox ebox = new ExceptionBox(e, new Shell());
					ebox.popError();
				}
			}
		}
	}
	
	/**
	 * Null or empty input is ignored; a malformed string fails in new URL and is shown in the
	 * error box.
	 */
	private class AddNewSourceListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent event) {
			NewSourceDialog dialog = new NewSourceDialog(getShell());
			String url_str = (String) dialog.runDialog();
			
			if(url_str != null && !url_str.isEmpty()) {
				try {
					blog.addUrl(new URL(url_str));
					LogController.log("Added source " + url_str + " to blog " + 
							blog.getTitle());
				}
				catch(Exception e) {
					ExceptionBox ebox = new ExceptionBox(e, new Shell());
					ebox.popError();
				}
			}
		}
	}
	
	/**
	 * Deletes in this order: tree node, serialized copy under MelroRix's blogs path, then the
	 * view; the log line still reads the title from the blog object.
	 */
	private class DeleteBlogListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent event) {
			item.dispose();
			blog.searchAndDelete(MelroRix.getSerializedBlogsPath());
			view.dispose();
			LogController.log("Deleted blog " + blog.getTitle());
		}
	}
	
	private class PublishBlogListener extends SelectionAdapter {
		/**
		 * Carries the keys and passphrase chosen on the UI thread into a background thread, so the
		 * UI thread does not wait for blog.publishBlog writing to the shared folder.
		 */
		private class PublishThread extends Thread {
			private PGPSecretKey secr_key;
			private PGPPublicKey pub_key;
			private String pass;
			
			public PublishThread(PGPSecretKey secr_key, PGPPublicKey pub_key,
					String pass) {
				this.secr_key = secr_key;
				this.pub_key = pub_key;
				this.pass = pass;
			}
			
			@Override
			public void run() {
				LogController.log("Starting to publish blog " + 
						blog.getTitle() + ".");
				
				try {
					blog.publishBlog(MelroRix.getSharedFolder(), secr_key,
							pub_key, pass);
					LogController.log("Finished to publish blog " + 
							blog.getTitle() + ".");
				} 
				catch (Exception e) {
					RunExceptionBox rebox = new RunExceptionBox(e);
					// SWT widgets must be created on the UI thread; syncExec runs the box there,
					// and this thread waits until it returns.
					item.getDisplay().syncExec(rebox);	
				} 
			}
		}
		
		@Override
		public void widgetSelected(SelectionEvent event) {
			// The prompts come in this order: secret key file, passphrase, public key file; only a
			// null path from either file dialog stops the publish.
			FileDialog fdialog = new FileDialog(getShell(), SWT.NULL);
			fdialog.setText("Select the file that contains the private key for" +
					" sign.");
			String secr_key_path = fdialog.open();
			
			AskPassDialog pass_dialog = new AskPassDialog(getShell());
			String pass = (String) pass_dialog.runDialog();
			
			fdialog = new FileDialog(getShell(), SWT.NULL);
			fdialog.setText("Select the file that contains the public key " +
					"for naming");
			String pub_key_path = fdialog.open();
			
			if(secr_key_path != null && pub_key_path != null) {
				try {
					PGPSecretKey secr_key = KeyUtils.recoverSecretKey(
													secr_key_path);
					PGPPublicKey pub_key = KeyUtils.recoverPublicKey(
							pub_key_path);
					// Both keys are parsed before the thread starts, so a bad key file is reported
					// here and no thread is created.
					PublishThread pthread = new PublishThread(secr_key,
							pub_key, pass);
					pthread.start();
				}
				catch (Exception e) {
					ExceptionBox ebox = new ExceptionBox(e, new Shell());
					ebox.popError();
				} 
			}
		}
	}
	
	private class RunExceptionBox implements Runnable {
		
		Exception e;
		
		public RunExceptionBox(Exception e) {
			this.e = e;
		}
		
		@Override
		public void run() {
			ExceptionBox ebox = new ExceptionBox(e, new Shell());
			ebox.popError();
		}
	}
	
	private class UpdateBlogSelectedListener extends SelectionAdapter {
		/**
		 * handleEvent queues each event and schedules one run with asyncExec; each run takes the
		 * oldest event, so events are handled in arrival order. Both methods lock the listener,
		 * which guards the shared list between the worker and UI threads.
		 */
		private class UIUpdateCompleteListener implements 
			UpdateCompleteListener, Runnable {
	
			private List<UpdateCompleteEvent> events = null;
			
			public UIUpdateCompleteListener() {
				events = new ArrayList<UpdateCompleteEvent>();
			}
			
			@Override
			public synchronized void handleEvent(UpdateCompleteEvent event) {
				events.add(event);
				item.getDisplay().asyncExec(this);
			}

			@Override
			public synchronized void run() {
				UpdateCompleteEvent event = events.remove(0);
				
				for(Post post : event.getPostsAdded()) {
					// Posts with the same title as an existing child are skipped, so repeated
					// updates add no duplicate nodes.
					if(! postAlreadyExists(post, item)) {
						new PostController(post, item, browser4posts, 
								comp4posts);
					}
				}
				
				LogController.log("Blog " + blog.getTitle() + " updated!");				
			}
		}
		
		/**
		 * Its own blog field shadows the controller's; widgetSelected passes the same object.
		 * Listeners are added before the task is dispatched, and blog.update receives the list
		 * itself.
		 */
		private class UpdateThread extends DispatchableTask {
			private Blog blog;
			private List<UpdateCompleteListener> listeners;
		
			public UpdateThread(Blog blog) {
				this.blog = blog;
				listeners = new ArrayList<UpdateCompleteListener>();
				this.setName("Update blog " + this.blog.getTitle() + " thread.");
			}
			
			public void addUpdateCompleteListener(UpdateCompleteListener 
					handler) {
				listeners.add(handler);
			}

			@Override
			public void run() {
				try {
					LogController.log("Starting update of blog " + 
							blog.getTitle() + ".");
					
					blog.update(listeners);
				} 
				catch (Exception e) {
					RunExceptionBox rebox = new RunExceptionBox(e);
					item.getDisplay().syncExec(rebox);	
				} 
				
				finalize();
			}
		}
		
		@Override
		public void widgetSelected(SelectionEvent event) {			
			UpdateThread uthread = new UpdateThread(blog);
			uthread.addUpdateCompleteListener(new UIUpdateCompleteListener());
			
			PrinoTec.dispatchTask(uthread);
		}
	}
	
	/**
	 * Linear scan comparing titles with String.equals, so two posts with one title count as the
	 * same. Example: children "A" and "B" with post "B" return true at the second child; a node
	 * with no children returns false.
	 */
	private boolean postAlreadyExists(Post post, TreeItem node) {
		PostController child_controller;
		Post child_post;
		
		for(TreeItem child : node.getItems()) { 	
			child_controller = (PostController) child.getData();
			child_post = child_controller.getPost();
            if(post.getTitle().equals(child_post.getTitle())) {
                return true;
            }
        }
		
        return false;
    }
	
	/**
	 * When view_comp is a MultiViewComposite, its ChildDisposeListener is attached to the view so
	 * the composite is told when the view is disposed.
	 */
	public BlogController(Blog blog, Tree tree, DustComposite view_comp,
			Browser browser, MultiViewComposite postview_comp) {
		
		item = new TreeItem(tree, SWT.NULL);
		item.setText(blog.getTitle());
		item.setData(this);
		
		this.blog = blog;
		
		view = new BlogView(view_comp, blog);
		view.hide();
    	if(view_comp instanceof MultiViewComposite) {
    		MultiViewComposite mvc = (MultiViewComposite) view_comp;
			view.addDisposeListener(mvc.new ChildDisposeListener());
    	}
		
		for(Post post : blog.getPosts()) {
			new PostController(post, item, browser, postview_comp);
		}	
		
		browser4posts = browser;
		comp4posts = postview_comp;
	}
	
	/**
	 * SelectionEvent needs an Event whose widget is set, so a temporary Button on the first shell
	 * stands in for a menu click. The listener ignores the event and only dispatches the task, so
	 * the button is disposed right afterwards.
	 */
	public void forceUpdate() {
		Event event = new Event();
		event.widget = new Button(getShell(), SWT.NULL);
		
		SelectionEvent s_event = new SelectionEvent(event);
		UpdateBlogSelectedListener updater = new UpdateBlogSelectedListener();
		updater.widgetSelected(s_event);
		
		event.widget.dispose();
	}
	
	public Blog getBlog() {
		return blog;
	}
	
	public Shell getShell() {
		// Requires at least one open shell on the display; with none, index 0 throws.
		return item.getDisplay().getShells()[0];
	}
	
	public void saveBlog(String path) throws IOException {
		blog.save(path);
	}
	
	public void showBlogMenu() {
		// The menu shown before is disposed, as it is not shown again.
		if(menu != null) {
			menu.dispose();
		}
		menu = new Menu(getShell());
	
		MenuItem updateblog = new MenuItem(menu, SWT.PUSH);
		updateblog.setText("Update this blog");
		updateblog.addSelectionListener(new UpdateBlogSelectedListener());
			
		MenuItem publishblog = new MenuItem(menu, SWT.PUSH);
		publishblog.setText("Publicate blog");
		publishblog.addSelectionListener(new PublishBlogListener());

		MenuItem addsource = new MenuItem(menu, SWT.PUSH);
		addsource.setText("Add a new HTTP source");
		addsource.addSelectionListener(new AddNewSourceListener());
		
		addsource = new MenuItem(menu, SWT.PUSH);
		addsource.setText("Add a new public key source");
		addsource.addSelectionListener(new AddPublicKeyListener());
		
		MenuItem deleteblog = new MenuItem(menu, SWT.PUSH);
		deleteblog.setText("Delete blog");
		deleteblog.addSelectionListener(new DeleteBlogListener());
		
		menu.setVisible(true);
	}
	
	public void stopUpdate() {
		blog.stopUpdate();
	}
}
