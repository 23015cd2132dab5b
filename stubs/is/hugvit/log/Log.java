// Stand-in for the host framework's log interface, as implemented by the project's SelfServiceLogger.
package is.hugvit.log;

public interface Log {

	void debug(String msg);

	void info(String msg);

	void warn(String msg);

	void warn(String msg, Exception e);

	void error(String msg);

	void error(String msg, Exception e);

	void error(Exception e);
}
