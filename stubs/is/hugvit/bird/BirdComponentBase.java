// Stand-in for the host framework's component base: lifecycle hooks the host calls.
package is.hugvit.bird;

import java.util.Properties;

public abstract class BirdComponentBase {

	/**
	 * Component description, with at least "name" and "version".
	 */
	public abstract Properties getInfo();

	public abstract void start(BirdSession session) throws BirdException;

	public void stop(BirdSession session) throws BirdException {
	}

	public abstract void install(BirdSession session) throws BirdException;

	public abstract void uninstall(BirdSession session) throws BirdException;
}
