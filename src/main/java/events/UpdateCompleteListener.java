/*
 * Callback contract for receiving UpdateCompleteEvent notifications listing new posts.
 */
package events;

import java.util.EventListener;

public interface UpdateCompleteListener extends EventListener{
	public void handleEvent(UpdateCompleteEvent e);
}
