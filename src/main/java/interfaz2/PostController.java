package interfaz2;

import core.Post;

import melrorix.MelroRix;

import pelmenex.LogController;

import events.PostStateChangedEvent;
import events.PostStateChangedListener;

import java.io.FileNotFoundException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Postcontroller that takes care of objects of type Post and displays info about them.
 * 
 */
public class PostController{
	/**
	 * Style constant for bold text
	 */
	private static final int STYLE_BOLD=SWT.BOLD;
	/**
	 * Style constant for normal text
	 */
	private static final int STYLE_NORMAL=SWT.NORMAL;

	/**
	 * Post associated with this PostController.
	 */
	private Post post;
	/**
	 * TreeItem created and associated with this PostController.
	 */
	private TreeItem item;
	/**
	 * View created and associated with this PostController
	 */
	private PostView view;
	/**
	 * Font this controller made for the item's style, disposed when it is replaced.
	 */
	private Font style_font;
	/**
	 * Last post menu shown.
	 */
	private Menu menu;
	
	/**
	 * Class which changes the icon in the item associated when the post changes its state. <br>
	 * To accomplish this it implements the interfaces PostStateChangedListener and Runnable.
	 */
	private class ChangePostIcon implements PostStateChangedListener, Runnable{

		/**
		 * Last event received; run() reads it later on the UI thread, so a newer event arriving
		 * before run() executes overwrites it and only the latest state is drawn.
		 */
		private PostStateChangedEvent event;
		/**
		 * Method called when PostStateChanged event is triggered in core.Post class. <br>
		 * This method will only depict Post state change if the the item is not yet disposed.
		 * 
		 * @param event
		 *            : PostStateChangedEvent containing information about Post that triggered event. 
		 * 
		 */
		public void handleEvent(PostStateChangedEvent event) {
			this.event=event;
			if(!item.isDisposed()){
				// Post state changes may fire off the UI thread, so the icon update is queued on
				// the display thread instead of touching the item directly.
				item.getDisplay().asyncExec(this);
			}
		}

		/**
		 * Method that sets image of post item depending on the actual state of the post associated.
		 * 
		 */
		public void run() {
			// The item may have been disposed while this change was queued.
			if(item.isDisposed()){
				return;
			}
			String img_str;
			// Only ARCHIVED gets the disk icon; every other state shows the feed icon.
			if(event.getActualState()==core.Post.Post_state.ARCHIVED){
				img_str=MelroRix.getImagesFolder()+"/hdd.png";
			}else{
				img_str=MelroRix.getImagesFolder()+"/rss.png";
			}
			Image img;
			try {
				img = IfaceUtils.buildImage(img_str);
				item.setImage(img);
			} catch (FileNotFoundException e) {
				// A missing icon file leaves the previous image in place rather than failing the
				// update.
				System.err.println("[WARN]: File "+e.getMessage()+" not found.");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * SelectionListener class that manages mouse events over the PostMenu
	 */
	private class DeletePostListener extends SelectionAdapter{
		/**
		 * Method that unlinks and delete the PostView associated and remove the corresponding post from the Blog in the core.
		 * 
		 * @param event
		 * 			SelectionEvent triggered.
		 */
		public void widgetSelected(SelectionEvent event) {
			TreeItem blog_item = item.getParentItem();
			// If the parent item holds no BlogController, no core removal is attempted and the
			// tree item and view are still disposed.
			if(blog_item.getData()instanceof BlogController){
				BlogController blog_ctrl = (BlogController) blog_item.getData();
				// When the blog refuses the removal, the item and view are kept so the tree stays
				// in step with the core.
				if(!blog_ctrl.getBlog().removePost(post)){
					System.err.println("[WARN]: Couldn't remove post "+post.getTitle());
					return;
				}
			}
			// The tree item is disposed before the view; post is still referenced afterwards for
			// the log message.
			item.dispose();
			view.dispose();
			LogController.log("Deleted post "+post.getTitle());
		}
	}
	
	/**
	 * Method that makes a guess in the position in which a post should be added to a specific TreeItem. <br>
	 * This method checks the date of the post to be added and that of the other TreeItem to decided under which post
	 * a new one would be added.
	 * @param node
	 * 			Parent node for which we make guesses.
	 * @param post
	 * 			Post which is going to be added to the tree.
	 * 
	 * @return
	 * 		Position in tree where this post should be added.
	 */
	private int guessPositionInTree(TreeItem node, Post post){
		// Children are assumed newest first: the post goes before the first post child that is
		// older. Example: children dated 5, 3, 1 and a post dated 4 gives index 1.
		for(TreeItem child : node.getItems()){
			if(child.getData() instanceof PostController){
				Post child_post = ((PostController) child.getData()).getPost();
				// A missing date on either side places the post at that child's position, so
				// undated posts end up near the top.
				if(post.getDate()==null || child_post.getDate()==null){
					return node.indexOf(child);
				}
				if(post.getDate().after(child_post.getDate())){
					return node.indexOf(child);
				}
			}
		}
		// No older post found, or no post children at all, so the post is appended at the end.
		return node.getItems().length;
	}
	
	/**
	 * This method modifies the style of the TreeItem according to the style passed as a parameter.
	 * 
	 * @param style
	 * 			Constant. Could be NORMAL, BOLD,...
	 */
	private void setStyle(int style){
		Font font;
		font = item.getFont();
		FontData font_data = font.getFontData()[0];
		font_data.setStyle(style);
		// A new Font is created on every call and set on the item; the one it replaces is disposed.
		font = new Font(item.getDisplay(),font_data);
		item.setFont(font);
		if(style_font != null){
			style_font.dispose();
		}
		style_font = font;
	}
		
	/**
	 * Constructor method of PostController.
	 * 
	 * @param post
	 * 			Post that this PostController is going to take care of refers to.
	 * @param blog_node
	 * 			TreeItem which is going to be the parent of the future post item.
	 * @param browser
	 * 			Browser to launch when clicked this item.
	 * @param view_comp
	 * 			Container of the view created when cliking this item.			
	 */
	public PostController(Post post, TreeItem blog_node, Browser browser, DustComposite view_comp){
		int index;
		Image img;
		// Computed before the item exists so this new item is not among the compared children.
		index = guessPositionInTree(blog_node, post);
		item = new TreeItem(blog_node,SWT.NONE, index);
		item.setText(post.getTitle());
		// Tree listeners find this controller through the item's data, so it must be set before
		// any event reaches the item.
		item.setData(this);
		try {
			// Initial icon follows isActual(), whereas later changes follow the ARCHIVED state in
			// ChangePostIcon.
			if(post.isActual()){
				img = IfaceUtils.buildImage(MelroRix.getImagesFolder()+"/rss.png");
			}else{
				img = IfaceUtils.buildImage(MelroRix.getImagesFolder()+"/hdd.png");
			}
			item.setImage(img);
		} catch (FileNotFoundException e) {
			System.err.println("[WARN]: File "+e.getMessage()+" not found.");
			e.printStackTrace();
		}
		if(!post.hasBeenRead()){
			// setReadStyle runs before this.post is assigned; it only touches item, which is
			// already built.
			this.setReadStyle(false);
		}
		this.post = post;
		this.post.addPostStateChangedListener(new ChangePostIcon());
		
		view = new PostView(view_comp, post, browser);
		
		if(view_comp instanceof MultiViewComposite){
			MultiViewComposite mvc = (MultiViewComposite) view_comp;
			// Lets the MultiViewComposite react when this view is disposed, as DeletePostListener
			// does.
			view.addDisposeListener(mvc.new ChildDisposeListener());
		}
		GridData grid = new GridData(SWT.FILL,SWT.FILL,true,false);
		view.setLayoutData(grid);
		// Views start hidden; the tree's click handler switches to the one to show.
		view.hide();
	}
	
	/**
	 * Constructor method od PostController. <br>
	 * This <b>constructor</b> method is provided to force the creation of a post item in the tree in a specific position. <br>
	 * This case appears when we are launching a blog view and don't want the tree to modify the order of the post.
	 * 
	 * @param post
	 * 			core.Post that this controller it's going to manage.
	 * @param blog_node
	 * 			TreeItem parent.
	 * @param browser
	 * 			Browser which is going to be launched when the item is clicked.
	 * @param view_comp
	 * 			Container of the view that is associated with the item when clicked.
	 * @param index
	 * 			Position in the Tree.
	 */
	public PostController(Post post, TreeItem blog_node, Browser browser, DustComposite view_comp, int index){
		Image img;
		// Unlike the other constructor, the caller's index is used as given, so it must lie within
		// 0 and the parent's item count.
		item = new TreeItem(blog_node,SWT.NONE, index);
		item.setText(post.getTitle());
		item.setData(this);
		try {
			if(post.isActual()){
				img = IfaceUtils.buildImage(MelroRix.getImagesFolder()+"/rss.png");
			}else{
				img = IfaceUtils.buildImage(MelroRix.getImagesFolder()+"/hdd.png");
			}
			item.setImage(img);
		} catch (FileNotFoundException e) {
			System.err.println("[WARN]: File "+e.getMessage()+" not found.");
			e.printStackTrace();
		}
		if(!post.hasBeenRead()){
			this.setReadStyle(false);
		}
		this.post = post;
		this.post.addPostStateChangedListener(new ChangePostIcon());
		
		view = new PostView(view_comp, post, browser);
		
		if(view_comp instanceof MultiViewComposite){
			MultiViewComposite mvc = (MultiViewComposite) view_comp;
			view.addDisposeListener(mvc.new ChildDisposeListener());
		}
		
		GridData grid = new GridData(SWT.FILL,SWT.FILL,true,false);
		view.setLayoutData(grid);
		view.hide();
	}
	
	/**
	 * Returns associated post.
	 * 
	 * @return
	 * 			associated core.Post.
	 */
	public Post getPost(){
		return post;
	}
	/**
	 * Returns the first shell of the display of the associated item.
	 * 
	 * @return
	 * 		First Shell of the item's display.
	 */
	public Shell getShell(){
		// Assumes the display has at least one shell open; index 0 on an empty array throws.
		return item.getDisplay().getShells()[0];
	}
	/**
	 * Returns the associated view of this PostController.
	 * 
	 * @return
	 * 			PostView associated with this controller.
	 */
	public PostView getView(){
		return view;
	}
	/**
	 * Method that changes the style of the text according to the boolean parameter.
	 * @param read
	 * 			Boolean indicating if the post has been read. If it is true, then bold style will be ignored.
	 */
	public void setReadStyle(boolean read){
		if(read){
			this.setStyle(PostController.STYLE_NORMAL);
		}else{
			this.setStyle(PostController.STYLE_BOLD);
		}
	}
	
	/**
	 * This method pops a PostMenu for the post item.
	 * Deleting is only enabled for archived posts.
	 */
	public void showPostMenu(){
		// The menu shown before is disposed, as it is not shown again.
		if(menu != null){
			menu.dispose();
		}
		menu = new Menu(this.getShell());
		MenuItem deletepost = new MenuItem(menu,SWT.PUSH);
		deletepost.setText("Delete post");
		deletepost.addSelectionListener(new DeletePostListener());
		// The menu item is always added but only enabled for archived posts.
		if(!post.isArchived()){
			deletepost.setEnabled(false);
		}
		menu.setVisible(true);
	}
}
