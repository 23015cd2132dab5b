// Stand-in for the host framework's thread context: state and log of one running host thread.
package is.hugvit.thread;

import is.hugvit.log.Log;

public class ThreadContext {

	private final Runnable runnable;
	private final Log log;
	private volatile boolean running = true;
	private Thread thread;

	ThreadContext(Runnable runnable, Log log) {
		this.runnable = runnable;
		this.log = log;
	}

	Runnable getRunnable() {
		return runnable;
	}

	void setThread(Thread thread) {
		this.thread = thread;
	}

	void setRunning(boolean running) {
		this.running = running;
	}

	public Log getLog() {
		return log;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Clears the running flag and interrupts the thread.
	 */
	public void stop() {
		running = false;
		if (thread != null) {
			thread.interrupt();
		}
	}
}
