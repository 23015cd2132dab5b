// Stand-in for the host framework's log implementation: writes to a named log4j 1.2 logger.
package is.hugvit.log;

import org.apache.log4j.Logger;

public class Log4jLog implements Log {

	private final Logger logger;

	public Log4jLog(String name) {
		logger = Logger.getLogger(name);
	}

	public void debug(String msg) {
		logger.debug(msg);
	}

	public void info(String msg) {
		logger.info(msg);
	}

	public void warn(String msg) {
		logger.warn(msg);
	}

	public void warn(String msg, Exception e) {
		logger.warn(msg, e);
	}

	public void error(String msg) {
		logger.error(msg);
	}

	public void error(String msg, Exception e) {
		logger.error(msg, e);
	}

	public void error(Exception e) {
		logger.error(e.getMessage(), e);
	}
}
