/*
 * Blog event carrying the URL of a newly added source, read back with getUrl.
 */
package events;

import core.Blog;

import java.net.URL;

public class AddedSourceEvent extends BlogEvent {
	private static final long serialVersionUID = 1L;
	private URL url;

	public AddedSourceEvent(Blog source, URL url) {
		super(source);
		this.url = url;
	}

	public URL getUrl(){
		return url;
	}
}
