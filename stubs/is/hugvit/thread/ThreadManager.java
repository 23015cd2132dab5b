// Stand-in for the host framework's thread manager: runs host threads and keeps their contexts.
package is.hugvit.thread;

import is.hugvit.log.Log4jLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static registry of the running host threads. A context is registered before its thread starts
 * and removed when run() returns.
 */
public final class ThreadManager {

	private static final Map<String, ThreadContext> contexts = new LinkedHashMap<String, ThreadContext>();

	private ThreadManager() {
	}

	/**
	 * Runs the Runnable on a daemon thread under the given name. When a thread of that name is
	 * still running, its context is returned and nothing new is started.
	 */
	public static ThreadContext start(final String name, Runnable runnable) {
		final ThreadContext tc;
		synchronized (contexts) {
			ThreadContext existing = contexts.get(name);
			if (existing != null) {
				return existing;
			}
			tc = new ThreadContext(runnable, new Log4jLog("is.hugvit.thread." + name));
			contexts.put(name, tc);
		}
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					tc.getRunnable().run();
				} catch (RuntimeException ex) {
					tc.getLog().error("Thread " + name + " failed", ex);
				} finally {
					tc.setRunning(false);
					synchronized (contexts) {
						if (contexts.get(name) == tc) {
							contexts.remove(name);
						}
					}
				}
			}
		}, "bird-" + name);
		thread.setDaemon(true);
		tc.setThread(thread);
		thread.start();
		return tc;
	}

	/**
	 * The context of the running thread that executes the given Runnable, or null.
	 */
	public static ThreadContext getContext(Object runnable) {
		synchronized (contexts) {
			for (ThreadContext tc : contexts.values()) {
				if (tc.getRunnable() == runnable) {
					return tc;
				}
			}
		}
		return null;
	}

	/**
	 * The context of the running thread of that name, or null when it is not running.
	 */
	public static ThreadContext getContextByName(String name) {
		synchronized (contexts) {
			return contexts.get(name);
		}
	}

	public static void stopAll() {
		List<ThreadContext> list;
		synchronized (contexts) {
			list = new ArrayList<ThreadContext>(contexts.values());
		}
		for (ThreadContext tc : list) {
			tc.stop();
		}
	}
}
