package events;

import core.Blog;

import java.util.EventObject;

/**
 * Event created by blog updates.
 */
public class BlogEvent extends EventObject{
	private static final long serialVersionUID = 1L;

	/**
	 * The constructor accepts only a Blog, so the source is always a Blog.
	 */
	public BlogEvent(Blog source) {
		super(source);
	}
}
