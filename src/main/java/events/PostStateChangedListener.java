/*
 * Callback contract for receiving PostStateChangedEvent notifications about Post state
 * transitions.
 */
package events;

import java.util.EventListener;

public interface PostStateChangedListener extends EventListener {
	public void handleEvent(PostStateChangedEvent e);
}
