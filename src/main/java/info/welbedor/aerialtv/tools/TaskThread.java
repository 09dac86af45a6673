/*
 * Runs a ManagedTask on its own thread and can run subtasks as child threads, forming a tree. On
 * completion a child adds its collected exceptions to its parent's list and interrupts the parent.
 * When any thread finishes, it interrupts and joins its children before passing its exception list
 * to its listener. Interrupting a thread also calls its task's onStop.
 */
package info.welbedor.aerialtv.tools;

import info.welbedor.common.Log;
import java.nio.channels.ClosedByInterruptException;
import java.util.LinkedList;
import java.util.List;

public final class TaskThread extends Thread {
	private static final String TAG = TaskThread.class.getSimpleName();
	
	public interface CompletionListener {
		void onComplete(List<Exception> e);
	}
	
	private final ManagedTask task;
	private final TaskThread parent;
	private final CompletionListener listener;
	private final List<TaskThread> children = new LinkedList<>();
	private final List<Exception> exceptions = new LinkedList<>();
	
	private TaskThread(final ManagedTask task, final TaskThread parent, final CompletionListener listener) {
		// Attached before the thread starts so the task's thread-based methods work inside
		// execute.
		task.attachThread(this);
		this.task = task;
		this.parent = parent;
		this.listener = listener;
	}
	
	public static void execute(final ManagedTask task, final CompletionListener listener) {
		new TaskThread(task, null, listener).start();
	}
	
	@Override
	public final void run() {
		try {
			task.execute();
		} catch (ClosedByInterruptException e) {
			Log.error(TAG, "Interrupted exception in " + getClass().getName());
		} catch (RuntimeException e) {
			Log.error(TAG, "Runtime exception in " + getClass().getName());
			// The finally block still runs, so children are joined and the listener is called
			// before the exception leaves run.
			throw e;
		} catch (Exception e) {
			// a task may throw InterruptedException without declaring it
			if (e instanceof InterruptedException) {
				Log.error(TAG, "Interrupted exception in " + getClass().getName());
			} else {
				Log.error(TAG, "Exception in " + getClass().getName());
				synchronized (exceptions) {
					exceptions.add(e);
				}
			}
		} finally {
			if (parent != null) parent.interrupt();

			for (TaskThread child : children)
				interruptAndJoin(child);

			listener.onComplete(exceptions);
		}
	}
	
	/**
	 * Children interrupt this thread when they finish, which can break join; the loop interrupts
	 * and joins again until the child is dead.
	 */
	private static void interruptAndJoin(Thread t) {
		while (t != null && t.isAlive()) {
			t.interrupt();
			try {
				t.join();
			} catch (InterruptedException ignored) {
			}
		}
	}

	@Override
	public void interrupt() {
		super.interrupt();
		task.onStop();
	}

	/**
	 * Starts the subtask on a child thread whose exceptions are collected into this thread's list
	 */
	void spawnChild(ManagedTask subtask) {
		TaskThread child = new TaskThread(subtask, this, new CompletionListener() {
			@Override
			public void onComplete(List<Exception> e) {
				synchronized (exceptions) {
					exceptions.addAll(e);
				}
			}
		});
		children.add(child);
		child.start();
	}
}
