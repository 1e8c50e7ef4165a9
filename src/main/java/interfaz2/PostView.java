package interfaz2;

import core.Post;

import events.PostStateChangedEvent;
import events.PostStateChangedListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Label;

/**
 * DustComposite class that shows information about a specific Post.
 * 
 */
public class PostView extends DustComposite{
	/**
	 * Column count of the grid; matches the three labels added in the constructor.
	 */
	final private int N_ELEMS=3;
	
	final private String RSS_STR="State: RSS";
	final private String SAVED_STR="State: Saved";
	
	private Post post;
	private Label state_label;
		
	/**
	 * Class which changes the Label of the postview when the post associated changes its state. <br>
	 * To accomplish this it implements the interfaces PostStateChangedListener and Runnable.
	 */
	private class ChangeState implements PostStateChangedListener, Runnable{
		private PostStateChangedEvent event;
		/**
		 * Method called when PostStateChanged event is triggered in core.Post class. <br>
		 * This method will only depict Post state change if the the view is not yet disposed.
		 * 
		 * @param event
		 *            : PostStateChangedEvent containing information about Post that triggered event. 
		 * 
		 */
		public void handleEvent(PostStateChangedEvent event) {
			this.event=event;
			// Skips queuing once this view is disposed; the listener stays registered on the post.
			if(!isDisposed()){
				// Label updates must happen on the UI thread, so the change is queued there.
				getDisplay().asyncExec(this);
			}
		}

		/**
		 * Method that sets the text of state_label depending on the actual state of the post associated.
		 * 
		 */
		public void run() {
			// The view may have been disposed while this change was queued.
			if(isDisposed()){
				return;
			}
			String state_str;
			// Only ACTUAL shows the RSS text; every other state counts as saved.
			if(event.getActualState()== Post.Post_state.ACTUAL){
				state_str=RSS_STR;
			}else{
				state_str=SAVED_STR;
			}
			state_label.setText(state_str);
			// Relayout so the label width follows the new text.
			layout();
		}
	}
	
	/**
	 * PostView constructor. <br>
	 * This view is to be shown when the user clicks on a post in the Tree.
	 * 
	 * @param comp
	 * 			Composite that contains this view.
	 * @param post
	 * 			core.Post that this view should depict info about.
	 * @param browser
	 * 			Browser associated with the post; not used by this view.
	 */
	public PostView(DustComposite comp,final Post post, final Browser browser){
		super(comp, SWT.NONE);
		// One row with one cell per label; the three labels fill the columns in order.
		this.setLayout(new GridLayout(N_ELEMS, false));
		this.post=post;
		
		this.post.addPostStateChangedListener(new ChangeState());
		
		Label label;
		
		label = new Label(this,SWT.NONE);
		label.setText("Author: "+post.getAuthor());
		GridData grid = new GridData(SWT.FILL,SWT.FILL,false,false);
		label.setLayoutData(grid);
		
		label = new Label(this,SWT.NONE);
		label.setText("Via: "+post.getUpdateType().toString());
		grid = new GridData(SWT.FILL,SWT.FILL,false,false);
		label.setLayoutData(grid);
		
		state_label = new Label(this, SWT.NONE);
		String state_msg;
		if(post.isActual()){
			state_msg=RSS_STR;
		}else{
			state_msg=SAVED_STR;
		}
		state_label.setText(state_msg);
		grid = new GridData(SWT.FILL,SWT.FILL,false,false);
		state_label.setLayoutData(grid);
		
		// The parent is laid out so this new child gets its size.
		comp.layout();
	}
	
	public Post getPost(){
		return post;
	}
}
