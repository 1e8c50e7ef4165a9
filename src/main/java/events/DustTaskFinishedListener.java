/*
 * Callback contract for receiving DustTaskFinishedEvent notifications about completed tasks.
 */
package events;

import java.util.EventListener;

public interface DustTaskFinishedListener extends EventListener {
	public void handleEvent(DustTaskFinishedEvent e);
}
