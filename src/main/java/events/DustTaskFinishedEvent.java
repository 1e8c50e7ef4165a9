/*
 * Marks that a DustTask has finished and adds nothing beyond DustTaskEvent.
 */
package events;

import prinotec.DustTask;

public class DustTaskFinishedEvent extends DustTaskEvent {
	private static final long serialVersionUID = 1L;

	public DustTaskFinishedEvent(DustTask source) {
		super(source);
	}
}
