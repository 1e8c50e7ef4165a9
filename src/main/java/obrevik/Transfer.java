package obrevik;

import prinotec.DispatchableTask;

import events.TransferFinishedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A Transfer object represents a transfer between two computers in a Gnutella network (two peers).
 * It refers to Dust, not Gnutella. When they finish executing their work they dispatch a
 * {@link events.TransferFinishedEvent TransferFinishedEvent} and finish its Thread execution.
 *
 */
public abstract class Transfer extends DispatchableTask {
	
	/**
	 * In bytes. ServerTransfer reads the requested file name into a buffer of this size.
	 */
	protected final int MAX_FNAME = 1024;

	/**
	 * A plain list, so listeners must be added before the task starts. run() iterates it on the
	 * transfer's own thread.
	 */
	protected List<TransferFinishedListener> tf_listeners = new ArrayList<TransferFinishedListener>();
	
	/**
	 * Adds a {@link events.TransferFinishedEvent TransferFinishedEvent} listener, which
	 * will be notified when it ends.
	 * @param listener Listener to add
	 */
	public void addTransferFinishedListener(TransferFinishedListener listener) {
		this.tf_listeners.add(listener);
	}
	
	/**
	 * Stops the Transfer wherever it is in its work.
	 */
	abstract public void stopTransfer();
	
}
