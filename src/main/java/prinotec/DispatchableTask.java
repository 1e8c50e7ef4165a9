package prinotec;

/**
 * DustTask wrapper class for the PrinoTec.
 */
public class DispatchableTask extends DustTask{

	/* Tells the dispatcher
	 * that this task is not running any more. */
	@Override
	public final void finalize(){ // We cannot override finalize on childs.
		// Errors from the parent finalizer are only printed, so the removal below always runs.
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// Frees a running slot and may start the next queued task.
		PrinoTec.removeTask(this);
	}
	
}
