// Stand-in for the host framework's licence: always refuses, whatever data it is given.
package is.hugvit.bird.licence;

import is.hugvit.bird.BirdException;

import java.io.InputStream;

import org.dom4j.DocumentException;

public class Licence {

	/**
	 * The data is not read: no licence is ever valid on this host.
	 */
	public Licence(InputStream licenceData, String serverId) throws DocumentException {
	}

	public boolean isValid() throws BirdException {
		return false;
	}

	public LicenceModule getLicenceByModuleName(String moduleName) throws BirdException {
		return null;
	}
}
