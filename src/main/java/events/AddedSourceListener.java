/*
 * Callback contract for receiving AddedSourceEvent notifications carrying a source URL.
 */
package events;

import java.util.EventListener;

public interface AddedSourceListener extends EventListener{
	public void handleEvent(AddedSourceEvent e);
}
