package interfaz2;

import core.Blog;
import core.Util;

import melrorix.MelroRix;

import pelmenex.LogController;

import events.DustMouseListener;
import events.UpdateCompleteEvent;
import events.UpdateCompleteListener;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Composite that shows the user's subscriptions. It contains a button for adding subscriptions and a SashForm
 * with the Tree of blogs on the left and a MultiViewComposite on the right. <br>
 * When the user clicks on a blog or a post the corresponding view is shown in the MultiViewComposite. <br>
 * 
 *
 */
public class SubscriptionComposite extends DustComposite{
	/**
	 * size of blogs_tree
	 */
	private final int BLOGS_TREE_WIDTH=25;
	/**
	 * Size of right_comp
	 */
	private final int BLOGSPOSTSCOMP_WIDTH=75;
	/**
	 * Tree that includes a list of the blogs of the user's subscriptions.
	 */
	private Tree blogs_tree;
	/**
	 * Browser used in the SubscriptionView
	 */
	private Browser browser;
	/**
	 * SashForm that is the 1-st child of this composite and used to contain the tree and the container of the Posts
	 */
	private SashForm sashform;
		
	private MultiViewComposite right_comp;
	private MVCBrowserComposite mvc_browser;
	private MultiViewComposite comp4posts;
	
	/**
	 * Class used to create a new listener on the AddButton of the main shell. The listener will be triggered
	 * every time the button is clicked and its task will be launching the AddSubscriptionDialog that takes the 
	 * values to create a new blog. After that creates the sufficient structure to add it.
	 */
	private class AddSubscriptionListener extends SelectionAdapter{
		/**
		 * Method used to create a Runnable which will show the AddSubscriptionDialog finally create the new blog and
		 * add it to the Tree.
		 * 
		 * @param event
		 * 			SelectionEvent triggered.
		 */
		public void widgetSelected(SelectionEvent event) {
			NewSubscriptionTask nstask = new NewSubscriptionTask();
			// Queued on the UI thread so the dialog opens after the button event returns.
			getShell().getDisplay().asyncExec(nstask);
		}
		
		/**
		 * Class which implements the necessary task to create the AddSubscriptionDialog, create the blog and
		 * manage the Tree structure.
		 *
		 */
		private class NewSubscriptionTask implements Runnable{
			/**
			 * Listener that is triggered when the subscription is completed. It saves the blog that has just been
			 * updated and adds the required structure to the blogs_tree.
			 */
			private class SubscriptionCompleteListener implements UpdateCompleteListener, Runnable{

				UpdateCompleteEvent event;
				
				public void handleEvent(UpdateCompleteEvent event) {
					this.event=event;
					// Update completion may come from a worker thread, so tree changes are sent to
					// the display thread.
					getDisplay().asyncExec(this);
				}

				public void run() {
					Blog blog = event.getSource();
					LogController.log("Subscription to "+blog.getChannel()+" completed.");
					try {
						// A failed save is only printed; the blog is still added to the tree.
						blog.save(MelroRix.getSerializedBlogsPath());
					} catch (IOException e) {
						e.printStackTrace();
					}
					new BlogController(blog, blogs_tree, right_comp, browser,comp4posts);					
				}
			}
			
			/**
			 * Shows the AddSubscriptionDialog and takes care of the creation of the new blog.
			 */
			public void run() {
				Shell shell = getShell();
				AddSubscriptionDialog dialog = new AddSubscriptionDialog(shell);
				// A null result means the dialog was cancelled and nothing is created.
				String url_channel_strs[] = (String[]) dialog.runDialog();
				if(url_channel_strs!=null){
					try {
						SubscriptionCompleteListener callback = new SubscriptionCompleteListener();
						String url_str = url_channel_strs[0];
						String channel_str = url_channel_strs[1];
						// Any string starting with "http" is treated as a URL and fetched;
						// anything else is built without a network update and finished at once.
						if(url_str.startsWith("http")){
							URL url = new URL(url_str);

							Blog blog = new Blog(url, channel_str);
							blog.update(callback);	
						}else{
							Blog blog = new Blog(url_str, channel_str);
							UpdateCompleteEvent event = new UpdateCompleteEvent(blog);
							// Called directly, but handleEvent still defers the tree work through
							// asyncExec.
							callback.handleEvent(event);
						}										
					} catch (Exception e) {
						// Any failure, including a malformed URL, is shown in an error box instead
						// of propagating.
						ExceptionBox ebox = new ExceptionBox(e, new Shell());
						ebox.popError();
					}
				}
			}
		}
	}
	
	/**
	 *  Listener that saves every Blog in the Tree to the filesystem when the Tree is disposed.
	 *
	 */
	private class BlogTreeDisposeListener implements DisposeListener{

		public void widgetDisposed(DisposeEvent event) {
			// Only top-level items are visited, since those are the blogs. A blog that can't be
			// saved doesn't keep the others from being saved.
			for(TreeItem titem : blogs_tree.getItems()){
				try{
					if(titem.getData() instanceof BlogController){
						BlogController blog_item = (BlogController ) titem.getData();
						blog_item.saveBlog(MelroRix.getSerializedBlogsPath());
					}
				}catch(Exception e){
					ExceptionBox ebox = new ExceptionBox(e, new Shell());
					ebox.popError();
				}
			}
		}
	}
	
	/**
	 * MouseListener class that manages double clicks and single left and right clicks done in the Tree of blogs.
	 *
	 */
	private class BlogTreeMouseListener extends DustMouseListener{
		
		/**
		 * Method that checks if the item associated with the TreeItem in the Tree is a BlogItem.
		 * @param titem
		 * 			Data associate with the TreeItem
		 * @return
		 * 		boolean
		 */
		private boolean isBlogItem(Object titem){
			if(titem==null || !(titem instanceof BlogController)){
				return false;
			}else{
				return true;
			}
		}
		/**
		 * Method that checks if the item associated with the TreeItem in the Tree is a PostItem.
		 * @param titem
		 * 			Data associate with the TreeItem
		 * @return
		 * 		boolean
		 */
		private boolean isPostItem(Object titem){
			if(titem==null || !(titem instanceof PostController)){
				return false;
			}else{
				return true;
			}
		}
		
		/**
		 * This method triggers every time the BlogItem is double-clicked with the left button of the mouse.
		 * This method facilitates the expansion of the blog so that we can see the posts associated with this blog.
		 * 
		 * @param event
		 * 			MouseEvent that is arriving to the listener.
		 */
		public void mouseDoubleClick(MouseEvent event) {
			Tree tree = (Tree) event.widget;
			Point point = new Point(event.x,event.y);
			TreeItem titem = tree.getItem(point);
			if(titem==null){
				return;
			}
			if(isLeftClick(event.button) && isBlogItem(titem.getData())){
				if(titem.getExpanded()){
					titem.setExpanded(false);
				}else{
					titem.setExpanded(true);
				}					
			}
		}
		
		/**
		 * Method that is triggered each time the user releases a mouse button on the Tree.
		 * 
		 * @param event
		 * 			MouseEvent which is arriving to the listener.
		 */
		public void mouseUp(MouseEvent event){
			Tree tree = (Tree) event.widget;
			Point point = new Point(event.x,event.y);
			TreeItem titem = tree.getItem(point);
			if(titem==null){
				return;
			}
			if(isRightClick(event.button) && isBlogItem(titem.getData())){
				BlogController blog_item = (BlogController ) titem.getData();
				blog_item.showBlogMenu();
			}else if(isLeftClick(event.button) && isPostItem(titem.getData())){
				PostController post_item = (PostController) titem.getData();
				int index = mvc_browser.getMVC().getIndexOf(post_item.getView());
				mvc_browser.changeView(index);
				post_item.setReadStyle(true);
				post_item.getPost().markAsRead();
				// View 0 of right_comp is the browser composite holding post views, so this
				// switches back to it after picking the post.
				right_comp.changeView(0);
			}else if(isLeftClick(event.button) && isBlogItem(titem.getData())){
				// Blog views sit one past their tree position because index 0 is the post browser
				// composite.
				right_comp.changeView(titem.getParent().indexOf(titem)+1);
			}else if(isRightClick(event.button) && isPostItem(titem.getData())){
				PostController post_item = (PostController) titem.getData();
				post_item.showPostMenu();
			}
			
		}
	}
	
	/**
	 * Class constructor method that creates the graphic representation of the MainWindow parts. <br>
	 * This method sets the correct proportions of the Sash, the callbacks invoking the listeners, reads the serialized data, etc.
	 * 
	 * @param parent
	 * 			Parent Composite of this composite.
	 * @param style
	 * 			Style of this composite.
	 * @throws Exception
	 */
	public SubscriptionComposite(Composite parent, int style) throws Exception {
		super(parent,style);
		String images_path = Util.checkDirectoryPath(MelroRix.getImagesFolder());
		Button button = new Button(this, SWT.NONE);
		button.setText("Add subscription");
		// checkDirectoryPath is expected to end the path with a separator, as the file name is
		// appended directly.
		button.setImage(IfaceUtils.buildImage(images_path+"rss_add.png"));
		GridData grid = new GridData(SWT.LEFT, SWT.TOP, false, false);
		button.setLayoutData(grid);
		
		sashform = new SashForm(this, SWT.HORIZONTAL | SWT.BORDER);
		sashform.setLayout(new GridLayout(2, false));
		grid = new GridData(SWT.FILL, SWT.FILL, true, true);
		sashform.setLayoutData(grid);
		
		blogs_tree = new Tree(sashform, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		grid = new GridData(SWT.LEFT, SWT.FILL, false, true);
		blogs_tree.setLayoutData(grid);
		
		right_comp = new MultiViewComposite(sashform, SWT.NONE);
		right_comp.setLayout(new GridLayout());
		grid = new GridData(SWT.FILL, SWT.FILL,true, true);
		right_comp.setLayoutData(grid);
		
		// Created first inside right_comp so it occupies view index 0, which the click handler
		// relies on.
		mvc_browser = new MVCBrowserComposite(right_comp, SWT.NONE);
		grid = new GridData(SWT.FILL, SWT.FILL,true, true);
		mvc_browser.setLayoutData(grid);
		browser = mvc_browser.getBrowser();
		comp4posts = mvc_browser.getMVC();
		int sash_weights[] = new int[2];
		
		// SashForm weights are relative: 25 and 75 give the tree a quarter of the width.
		sash_weights[0]=BLOGS_TREE_WIDTH;
		sash_weights[1]=BLOGSPOSTSCOMP_WIDTH;
		
		sashform.setWeights(sash_weights);	
		
		List<Blog> blogs_list = Util.getBlogs(MelroRix.getSerializedBlogsPath());
		for (Blog blog : blogs_list) {
			// Each BlogController adds its own tree item and view, so blogs appear in list order.
			new BlogController(blog, blogs_tree, right_comp,browser,comp4posts);
		}
		// Start on the browser composite before any item is clicked.
		right_comp.changeView(0);
		button.addSelectionListener(new AddSubscriptionListener());
		blogs_tree.addMouseListener(new BlogTreeMouseListener());
		blogs_tree.addDisposeListener(new BlogTreeDisposeListener());
	}
	
	/**
	 * Returns blogs_tree associated with this Composite.
	 * 
	 * @return
	 * 		TreeItems blogs_tree containing the BlogControllers of each subscription.
	 */
	public Tree getBlogsTree(){
		return blogs_tree;
	}

	/**
	 * This method is used for terminating all HTTP updates when a user finishes the execution of the application.
	 */
	public void terminateUpdate(){
		for(int i=0; i<blogs_tree.getItems().length;++i){
			// getItems() is called again for each step, building a new array every time.
			Object data_assoc = blogs_tree.getItems()[i].getData();
			if (data_assoc instanceof BlogController){
				BlogController blog_ctrl = (BlogController) data_assoc;				
				blog_ctrl.stopUpdate();
			}
		}		
	}
}
