/*
 * Callback contract for receiving FileFoundEvent notifications carrying the found Item.
 */
package events;

import java.util.EventListener;

public interface FileFoundListener extends EventListener {
	public void handleEvent(FileFoundEvent e);
}
