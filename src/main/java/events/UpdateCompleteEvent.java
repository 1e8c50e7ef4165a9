/*
 * Blog event collecting the posts gained in an update; each post added must already be in the
 * source Blog's post list, or an Exception is thrown.
 */
package events;

import core.Blog;
import core.Post;

import java.util.ArrayList;
import java.util.List;

public class UpdateCompleteEvent extends BlogEvent {
	private static final long serialVersionUID = 1L;
	private List<Post> new_posts = new ArrayList<Post>();

	public UpdateCompleteEvent(Blog source) {
		super(source);
	}
	
	public void addNewPost(Post post) throws Exception{
	  Blog blog = (Blog) source;
	  if( ! blog.getPosts().contains(post) )
	    throw new Exception("UpdateCompleteEvent: Tried to add to "
          +"the event a Post that isn't inside the Blog updated.");
	  new_posts.add(post);
	}
	
	public void addNewPosts(List<Post> list) throws Exception{
	  // Stops at the first post not in the blog, so earlier posts of the list stay added.
	  for(Post post : list)
	    addNewPost(post);
	}
	
	public List<Post> getPostsAdded(){
		return new_posts;
	}

	@Override
	public Blog getSource(){
		return (Blog) source;
	}
}
