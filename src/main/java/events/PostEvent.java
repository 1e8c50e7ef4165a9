package events;

import core.Post;

import java.util.EventObject;

/**
 * Event created by post updates.
 */
public class PostEvent extends EventObject{
	private static final long serialVersionUID = 1L;

  /**
   * The constructor accepts only a Post, so the source can be cast to Post.
   */
  public PostEvent(Post source) {
		super(source);
	}
}
