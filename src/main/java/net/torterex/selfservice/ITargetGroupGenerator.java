package net.torterex.selfservice;

import java.util.List;
import java.util.Properties;

import net.torterex.selfservice.data.DirectoryUser;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.targetgroup.TargetGroup;
import net.torterex.selfservice.exceptions.TargetGroupException;

/**
 * An implementation of this interface will allow the system to generate lists of users for sending out information in Self Service
 *
 */
public interface ITargetGroupGenerator {

	/**
	 * Returns a string providing information about this generator, ie name and version
	 * @return 
	 */
	public String getInfo();

	/**
	 * Returns the configuration parameters needed for the generator as a Properties object. Implementing classes must implement this method.
	 * @return Properties
	 * @throws TargetGroupException
	 */
	public Properties getPropertes() throws TargetGroupException;

	/**
	 * Sets the configuration parameters for the implementing class.
	 * @param properties
	 * @throws TargetGroupException
	 */
	public void setProperties(Properties properties) throws TargetGroupException;

	/**
	 * Returns a list of audience members (a list of users)
	 * @param tg The targetgroup to base the audience on
	 * @return A list of DirectoryUser objects based on the targetgroup referenced in the tg parameter.
	 * @throws TargetGroupException
	 */
	public List<DirectoryUser> getAudience(TargetGroup tg) throws TargetGroupException;

	/**
	 * Callback method to set audience members on either full list (overwrite) or user batch (extend)
	 * @param users
	 * @throws TargetGroupException
	 */
	public void getAudienceCallback(List<User> users) throws TargetGroupException;
}
