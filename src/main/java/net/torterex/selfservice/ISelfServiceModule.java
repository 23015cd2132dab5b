/*
 * Declares one check of whether the named module is enabled for PKey.
 */
package net.torterex.selfservice;

import net.torterex.selfservice.exceptions.ModuleException;

public interface ISelfServiceModule {
	
	public boolean isEnabled(String moduleName, String PKey) throws ModuleException;
}
