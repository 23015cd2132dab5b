package net.torterex.selfservice;

/**
 * This class is used to get engines used by custom components from within Go-Pro! Web. It is strongly encouraged that custom developed
 * components use this factory to get hold of engines instead of manually creating engines to promote reusability of code. The factory can
 * also be used to override functionality of the engines - if one wants to override certain functionality of for example User Engine all they
 * have to do is create an interface implementation of the User Engine, override the method(s) that need specific functionality and then
 * change the configuration property for the User Engine (e.g. net.torterex.selfservice.IUserEngine=com.mycustom.components.UserEngine).
 * This avoids the need for manually changing source code which is problematic during major version updates.
 * 
 */
public final class EngineFactory
{
	/**
	 * Gets the User Engine for the application.
	 * 
	 * @return A User Engine object
	 * @throws SelfServiceException Thrown when the engine fails to instantiate
	 */
	public static final IUserEngine getUserEngine() throws SelfServiceException
	{
		// The cast here is outside getEngine's try block. A configured class that does not
		// implement IUserEngine therefore fails with a ClassCastException, not a
		// SelfServiceException. The same holds for each typed getter below.
		return (IUserEngine) getEngine(IUserEngine.class);								
	}
	
	/**
	 * Gets the Case Engine for the application.
	 * 
	 * @return A Case Engine object
	 * @throws SelfServiceException Thrown when the engine fails to instantiate
	 */
	public static final ICaseEngine getCaseEngine() throws SelfServiceException
	{
		return (ICaseEngine) getEngine(ICaseEngine.class);								
	}
	
	/**
	 * Gets the Form Engine for the application.
	 * 
	 * @return A Form Engine object
	 * @throws SelfServiceException Thrown when the engine fails to instantiate
	 */
	public static final IFormEngine getFormEngine() throws SelfServiceException
	{
		return (IFormEngine) getEngine(IFormEngine.class);								
	}
	
	/**
	 * Gets the Log Engine for the application.
	 * 
	 * @return A Log Engine object
	 * @throws SelfServiceException Thrown when the engine fails to instantiate
	 */
	public static final ILogEngine getLogEngine() throws SelfServiceException
	{
		return (ILogEngine) getEngine(ILogEngine.class);								
	}
	
	/**
	 * Gets the TargetGroup Engine for the application.
	 * 
	 * @return A TargetGroup Engine object
	 * @throws SelfServiceException Thrown when the engine fails to instantiate
	 */
	public static final ITargetGroupEngine getTargetGroupEngine() throws SelfServiceException
	{
		return (ITargetGroupEngine) getEngine(ITargetGroupEngine.class);								
	}
	
	/**
	 * Gets the Task Engine for the application.
	 * 
	 * @return A Task Engine object
	 * @throws SelfServiceException Thrown when the engine fails to instantiate
	 */
	public static final ITaskEngine getTaskEngine() throws SelfServiceException
	{
		return (ITaskEngine) getEngine(ITaskEngine.class);								
	}
	
	/**
	 * Gets the Queue Engine for the application.
	 * 
	 * @return A Queue Engine object
	 * @throws SelfServiceException Thrown when the engine fails to instantiate
	 */
	public static final IQueueEngine getQueueEngine() throws SelfServiceException
	{
		return (IQueueEngine) getEngine(IQueueEngine.class);								
	}
	
	/**
	 * Gets the Search Engine for the application.
	 * 
	 * @return A Search Engine object
	 * @throws SelfServiceException Thrown when the engine fails to instantiate
	 */
	public static final ISearchEngine getSearchEngine() throws SelfServiceException
	{
		return (ISearchEngine) getEngine(ISearchEngine.class);								
	}
	
	/**
	 * Gets the Security Engine for the application.
	 * 
	 * @return A Security Engine object
	 * @throws SelfServiceException Thrown when the engine fails to instantiate
	 */
	public static final ISecurityEngine getSecurityEngine() throws SelfServiceException
	{
		return (ISecurityEngine) getEngine(ISecurityEngine.class);								
	}
	
	/**
	 * Gets the Config Engine for the application.
	 * 
	 * @return A Config Engine object
	 * @throws SelfServiceException Thrown when the engine fails to instantiate
	 */
	public static final IConfigEngine getConfigEngine() throws SelfServiceException
	{
		return (IConfigEngine) getEngine(IConfigEngine.class);								
	}
	
	/**
	 * Gets the Message Engine for the application.
	 * 
	 * @return A Message Engine object
	 * @throws SelfServiceException Thrown when the engine fails to instantiate
	 */
	public static final IMessageEngine getMessageEngine() throws SelfServiceException
	{
		return (IMessageEngine) getEngine(IMessageEngine.class);								
	}
	
	
	/**
	 * Gets an injected custom engine for the application. The type defines the interface and the object returned is strongly
	 * typed to that. This should only be used if custom development activity has been done to extend the Go-Pro! functionality
	 * and the engines belong to the custom extensions.
	 * 
	 * @param engineClass A Class object of the interface that defines the engine
	 * @return A Engine object
	 * @throws SelfServiceException Thrown when the engine fails to instantiate
	 */
	public static <T> T getCustomEngine(Class<T> engineClass) throws SelfServiceException
	{
		// This cast is unchecked because of type erasure, so a configured class that does not
		// implement engineClass is not caught here. The ClassCastException appears where the
		// caller first uses the result as T.
		return (T) getEngine(engineClass);
	}
	
	/**
	 * Uses the interface's fully qualified name as the configuration key, e.g.
	 * "net.torterex.selfservice.IUserEngine", to find the implementing class. It creates a new
	 * instance on every call and caches nothing, so engines cannot rely on state kept between
	 * calls. The class needs an accessible no-argument constructor.
	 */
	private static final Object getEngine(Class engineClass) throws SelfServiceException
	{
		try
		{
			// Get the implementing class name configured under the interface name
			String className = SelfServiceEngine.getConfig(engineClass.getName());
		
			// Instantiate the configured engine class
			Object engineObject = Class.forName(className).newInstance();
			
			// Return engine object
			return engineObject;
		}
		catch (Exception ex)
		{
			// Every failure in the lookup or instantiation is wrapped here. If the lookup yields
			// null, Class.forName throws NullPointerException, which is wrapped too. The message
			// names the interface, not the configured class.
			throw new SelfServiceException("Unable to get engine for: " + engineClass.getName(), ex);
		}
		
	}
}
