/*
 * Marks types that expose a list of AccessControl entries.
 */
package net.torterex.selfservice.data;

public interface IAccessControlled {

	public java.util.List<AccessControl> getAccessControlList();
	
}//END:IAccessControlled
