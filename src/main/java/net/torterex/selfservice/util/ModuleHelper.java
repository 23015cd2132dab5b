package net.torterex.selfservice.util;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.licence.Licence;
import is.hugvit.bird.licence.LicenceModule;
import is.hugvit.bird.licence.LicenceService;

import org.apache.log4j.Logger;

/**
 * A helper class for checking module classes and module licences.
 */
public class ModuleHelper {

    private static final Logger logger = Logger.getLogger(ModuleHelper.class);

	/**
	 * Check if the class is available in the runtime environment of the
	 * application
	 * 
	 * @param className
	 *            The fully qualified class name
	 * @return True if the class was available, false otherwise
	 */
	public static final boolean isClassAvailable(String className) {
		boolean classExists = false;
		try {
			Class.forName(className);
			classExists = true;
		} catch (ClassNotFoundException ex) {
			classExists = false;
		}
		return classExists;
	}

	/**
	 * Checks if the licence for the module is present and valid.
	 * 
	 * @return True if the module licence is valid, false otherwise
	 */
	public static final boolean isValidLicense(String moduleName) {

	    try {
	        Licence lic = LicenceService.getLicence();
	        if (lic == null) {
	            return false;
	        }

	        LicenceModule moduleLic = lic.getLicenceByModuleName(moduleName);
	        if (moduleLic == null) {
	            return false;
	        }

	        return moduleLic.isValid();

	    } catch (BirdException ex) {
	        logger.error(ex);
	        return false;
	    }
	}
        
}
