package prinotec;

import java.util.ArrayList;
import java.util.List;

/**
 * PrinoTec class provides POOL Design Pattern to executing concurrent tasks, 
 * changing the way you create a new thread: 
 *   instead of creating and opening the thread, 
 *   it waits if there are not enough available threads into the pool.
 */
public class PrinoTec {

	/**
	 * Maximum number of concurrent tasks.
	 */
	private static final int MAX_TASKS = 5;
	/**
	 * Actual list of waiting tasks.
	 */
	private static List<DispatchableTask>	queued_tasks = null;
	/** 
	 * Actual list of running tasks.
	 */
	private static List<DispatchableTask>	running_tasks = null;
	
	
	/**
	 * Run first task in queue if possible.
	 */
	private static synchronized void runNextTask() { 
		if( (running_tasks.size() < MAX_TASKS) && (queued_tasks.size() > 0) ){
			// FIFO: the oldest queued task starts first.
			DispatchableTask next_task = queued_tasks.remove(0);
			running_tasks.add(next_task);
			next_task.start();
		}
	}
	
	
	/**
	 * Create new PrinoTec.
	 */
	public PrinoTec(){
		// The lists start null, so one instance must exist before dispatchTask or removeTask.
		// Constructing again discards the tracked tasks.
		if( (queued_tasks != null) || (running_tasks != null) )
			System.err.println("[WARN]: Dispatcher module already initialized");
		queued_tasks = new ArrayList<DispatchableTask>();
		running_tasks = new ArrayList<DispatchableTask>();
	}
	
	
	/**
	 * Start the task if possible or store it in queue.
	 * @param task the task to dispatch.
	 */
	public static synchronized void dispatchTask(DispatchableTask task){
	  // At five running tasks the new task waits. It is started only from runNextTask.
	  if(running_tasks.size() >= MAX_TASKS)
	    queued_tasks.add(task);
	  else {
	    running_tasks.add(task);
  		task.start();
  	}
	}
	
	/**
	 * Remove a task from the running_tasks list.
	 * if the given task doesn't exists, prints an error.
	 * @param task the task to remove.
	 */
	public static synchronized void removeTask(DispatchableTask task){
		// A task unknown here, such as one never dispatched, only logs a warning and changes
		// nothing.
		if( ! running_tasks.contains(task) ){
			System.err.println("[WARN]: Requested to remove a task that doesn't exists in the queue.");
			return;
		}
		
		running_tasks.remove(task);
		runNextTask();
	}
}
