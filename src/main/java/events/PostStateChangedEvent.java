/*
 * Post event recording the state a Post left; the current state is read live from the Post, so it
 * reflects any change made after the event was built.
 */
package events;

import core.Post;
import core.Post.Post_state;

/**
 * Event created by post state changes.
 */
public class PostStateChangedEvent extends PostEvent{
	private static final long serialVersionUID = 1L;
	private Post_state previous_state;

  public PostStateChangedEvent(Post source, Post_state prev) {
		super(source);
		previous_state = prev;
	}
  
  public Post_state getPreviousState() {
    return previous_state;
  }
  
  public Post_state getActualState() {
    return ((Post)source).getState();
  }
}
