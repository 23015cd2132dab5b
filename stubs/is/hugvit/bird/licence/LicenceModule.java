// Stand-in for the host framework's licence module: always invalid, no users.
package is.hugvit.bird.licence;

import is.hugvit.bird.BirdException;

public class LicenceModule {

	public boolean isValid() throws BirdException {
		return false;
	}

	public int getNumberOfUsers() throws BirdException {
		return 0;
	}
}
