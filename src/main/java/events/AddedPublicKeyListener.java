/*
 * Callback contract for receiving AddedPublicKeyEvent notifications from a blog.
 */
package events;

import java.util.EventListener;

public interface AddedPublicKeyListener extends EventListener {
	public void handleEvent(AddedPublicKeyEvent e);
}
