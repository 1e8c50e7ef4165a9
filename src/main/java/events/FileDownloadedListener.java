/*
 * Callback contract for receiving FileDownloadedEvent notifications with a file name.
 */
package events;

import java.util.EventListener;

public interface FileDownloadedListener extends EventListener {
	public void handleEvent(FileDownloadedEvent e);
}
