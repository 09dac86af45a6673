package info.welbedor.aerialtv.tools;

import java.io.IOException;

/**
 * TaskThread sets thread before the task runs. runSubtask, isInterrupted and setThreadName throw
 * NullPointerException before that.
 */
public abstract class ManagedTask {
	private volatile TaskThread thread;
	
	protected abstract void execute() throws IOException;
	
	protected void onStop() { }
	
	void attachThread(final TaskThread thread) {
		this.thread = thread;
	}

	/**
	 * Starts a subtask on a child thread. The child interrupts this task when it finishes,
	 * and is itself interrupted and joined when this task finishes.
	 * @param subtask task to spawn as a child thread of the current thread
	 */
	public void runSubtask(ManagedTask subtask) {
		thread.spawnChild(subtask);
	}

	protected boolean isInterrupted() {
		return thread.isInterrupted();
	}

	protected void setThreadName(String threadName) {
		thread.setName(threadName);
	}

	public boolean isRunning() {
		return thread != null && thread.isAlive();
	}

	/**
	 * This goes through TaskThread.interrupt, so onStop also runs, on the caller's thread.
	 */
	public void cancel() {
		if (isRunning()) thread.interrupt();
	}
}
