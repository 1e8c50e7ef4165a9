/*
 * Event whose source is a DustTask; getSource narrows the inherited Object to that type.
 */
package events;

import prinotec.DustTask;

import java.util.EventObject;

public class DustTaskEvent extends EventObject{
	private static final long serialVersionUID = 1L;

	public DustTaskEvent(DustTask source) {
		super(source);
	}

	@Override
	public DustTask getSource() {
		return (DustTask) source;
	}
}
