/*
 * Callback contract for receiving TransferFinishedEvent notifications about ended transfers.
 */
package events;

import java.util.EventListener;

public interface TransferFinishedListener extends EventListener {
	public void handleEvent(TransferFinishedEvent e);
}
