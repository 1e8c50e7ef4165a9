/*
 * Checks that PrinoTec runs at most five dispatched tasks at once and starts waiting ones in
 * dispatch order as slots free. Each task records its id when it starts, then blocks until
 * released.
 */
package prinotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PrinoTecTest {

	private static BlockingQueue<Integer> started = new LinkedBlockingQueue<Integer>();

	/** Runs until released, then tells the dispatcher, as the program's tasks do. */
	private static class Task extends DispatchableTask {
		private final int id;
		private final Semaphore release = new Semaphore(0);

		Task(int id) {
			this.id = id;
		}

		@Override
		public void run() {
			started.add(id);
			release.acquireUninterruptibly();
			finalize();
		}
	}

	@Test
	public void testAtMostFiveTasksTheRestInOrder() throws Exception {
		new PrinoTec();
		List<Task> tasks = new ArrayList<Task>();
		for (int i = 0; i < 7; i++) {
			tasks.add(new Task(i));
			PrinoTec.dispatchTask(tasks.get(i));
		}
		// A sixth start within 300 ms would mean more than five ran at once.
		for (int i = 0; i < 5; i++) started.poll(5, TimeUnit.SECONDS);
		assertNull(started.poll(300, TimeUnit.MILLISECONDS));

		// Releasing task 3 frees a slot; the next waiting task, 5, must take it.
		tasks.get(3).release.release();
		assertEquals(5, (int) started.poll(5, TimeUnit.SECONDS));
		assertNull(started.poll(300, TimeUnit.MILLISECONDS));
		tasks.get(0).release.release();
		assertEquals(6, (int) started.poll(5, TimeUnit.SECONDS));
		// Unblocks every task so no worker stays stuck.
		for (Task task : tasks) task.release.release();
	}
}
