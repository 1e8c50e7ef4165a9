/*
 * Event signalling that a Transfer finished, with that Transfer as its source.
 */
package events;

import java.util.EventObject;

import obrevik.Transfer;

public class TransferFinishedEvent extends EventObject{
	private static final long serialVersionUID = 1L;

	public TransferFinishedEvent(Transfer source) {
		super(source);
	}
}
