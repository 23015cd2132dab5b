package net.torterex.selfservice;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.BirdSession;
import is.hugvit.log.Log;
import is.hugvit.util.Cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletContext;

import net.torterex.selfservice.agents.CheckInAgent;
import net.torterex.selfservice.agents.ConfigUpdate;
import net.torterex.selfservice.agents.DataQueueAgent;
import net.torterex.selfservice.agents.DataRetentionPolicyAgent;
import net.torterex.selfservice.agents.FormCaseReminder;
import net.torterex.selfservice.agents.QueueHitAgent;
import net.torterex.selfservice.agents.ScheduleCheckerAgent;
import net.torterex.selfservice.agents.TaskAgent;
import net.torterex.selfservice.data.ConfigEntry;
import net.torterex.selfservice.data.targetgroup.TargetGroup;
import net.torterex.selfservice.exceptions.TargetGroupException;
import net.torterex.selfservice.services.TargetgroupService;
import net.torterex.selfservice.util.BaseDocumentUtil;
import net.torterex.selfservice.util.SaxReader;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.TriggerUtils;
import org.quartz.impl.StdSchedulerFactory;
import org.xml.sax.SAXException;

/**
 * This class initializes and stores references to the log, scheduler, user
 * session provided by Bird. All members are static to facilitate access
 * from any point in your application.
 * The properties file "selfservice-config.xml" is loaded and the configuration here
 * can be used from anywhere within the application.
 * 
 */
public final class SelfServiceEngine
{
	private static final Logger logger = Logger.getLogger(SelfServiceEngine.class);
	private static final String CONFIG_FILE = "selfservice-config.xml";
	/** The user's session provided by Bird. */
	private static BirdSession context;
	/** Static configuration */
	private static Properties config;
	/** Whether the engine has been initialized with a Bird session */
	private static boolean isInitialized = false;
	/** System cache */
	private static Cache cache;
	/** System scheduler */
	private static Scheduler scheduler;
	/** Custom Bird connection */
	private static Connection connection = null;
	/** Config update interval (default 0 = never) */
	private static int configUpdateInterval = 0;
	static {
		// The cache and an empty config exist before any init, so getConfig() can be called early
		// and simply returns null.
		cache = new Cache(100);
		config = new Properties();
	}

	/**
	 * Initializes the engine with the current BirdSession context.
	 * @param s The session.
	 * @throws BirdException
	 */
	public final static void init(final BirdSession s) throws BirdException
	{
		// The session must be set first, because readConfig(null) takes the servlet context from
		// it.
		context = s;
		readConfig(null);
		startScheduler();
		getLogger().info("SelfService v." + getConfig("version") + " started.");
		// This is set before the database entries are loaded and the schedules are created, so it
		// stays true if either step then throws.
		isInitialized = true;
		try
		{
			readDatabaseConfig();
			// This runs last because it reads flags such as agent.schedules.active that may come
			// from the database, and it needs the scheduler started above.
			createInternalSchedules();
		}
		catch (SelfServiceException ex)
		{
			throw new BirdException(ex);
		}
		
	}
	
	/**
	 * Initializes the non-Bird engine with reference to servlet context.
	 * @param context ServletContext
	 * @param con database connection
	 * @throws BirdException
	 */
	public final static void init(final ServletContext context, final Connection con) throws BirdException
	{
		connection = con;
		// This replaces the shared cache and drops anything added before. Database entries go into
		// the cache, which getConfig() searches first, so they win over file values.
		cache = new Cache(100);
		// No Bird session is set here and no scheduler is started. Methods that dereference the
		// session need init(BirdSession) instead.
		readConfig(context);
		try
		{
			Set<ConfigEntry> set = EngineFactory.getConfigEngine().getConfig();
			for (ConfigEntry c : set)
			{
				cache.put(c.getKey(), c.getValue());
			}
		}
		catch (SelfServiceException ex)
		{
			throw new BirdException(ex);
		}
	}

	/**
	 * Add any object to the system cache.
	 * @param id
	 * @param data
	 */
	public final static void addToCache(Object id, Object data) {
		cache.put(id, data);
	}

	/**
	 * Removes an object from the system cache.
	 * @param id
	 */
	public final static void removeFromCache(Object id) {
		cache.remove(id);
	}

	/**
	 * @return The server's log for all logging with the Service.
	 */
	public final static Log getLogger() {
		// Without a session a new wrapper is returned on each call; all of them write to one
		// shared log4j logger.
		if (context != null) {
			return context.getLog();
		}
		else {
			return new SelfServiceLogger();
		}
	}
	
	/**
	 * @return Server locale as given by the Bird session.
	 */
	public static Locale getServerLocale()
	{
		return context.getLocale();
	}
	
	/**
	 * @return The servlet context
	 */
	public final static ServletContext getContext() {
		return context.getServletContext();
	}
	
	/**
	 * Get the Client's preferred character encoding. Defaulting to ISO-8859-1 if
	 * none provided.
	 * @return The preferred character encoding for this client.
	 */
	public final static String getEncoding() {
		final String configKey = "encoding";
		// Only the Bird session's config is consulted, not this engine's config or cache.
		if (context != null) {
			if (context.getConfig().containsKey(configKey)) {
				return (String) context.getConfig().get(configKey);
			}
		}
		return "ISO-8859-1";
	}
	
	/**
	 * Returns a configuration value. The system cache is searched first, then
	 * the configuration properties.
	 * @param key
	 * @return The key value or null if key does not exist.
	 */
	public final static String getConfig(String key) {
		// Any non-String object added under a config key via addToCache() makes this cast throw
		// ClassCastException.
		Object o = cache.get(key);
		if (o != null) {
			return (String) o;
		}
		else {
			return config.getProperty(key);
		}
	}
	
	/**
	 * @return The BirdSession of the current user
	 */
	public static BirdSession getBirdSession()
	{
		return context;
	}
	
	
	/**
	 * Returns a list of configuration keys starting with the specified string.
	 * @param section
	 * @return
	 */
	public final static List<String> getConfigKeys(String section)
	{
		List<String> list = new ArrayList<String>();
		// Only the file and Bird database properties are scanned, not the cache, so entries loaded
		// by the servlet init() are not listed. An empty section matches every key.
		Enumeration<Object> e = config.keys();
		while (e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			if (key.startsWith(section))
			{
				list.add(key);
			}
		}
		return list;
	}

	/**
	 * Returns a configuration value. The system cache is searched first, then
	 * the configuration properties.
	 * @param key
	 * @param defaultValue A default value returned in the case the
	 * key is not found.
	 * @return The key value or default value if key does not exist.
	 */
	public final static String getConfig(final String key, final String defaultValue) {
		String value = getConfig(key);
		return (value == null) ? defaultValue : value;
	}

	/**
	 * @return Boolean initialized
	 */
	public static boolean isInitialized()
	{
		return isInitialized;
	}

	/**
	 * @return A Database connection, either Bird default connection or a custom one.
	 */
	public static Connection getConnection() throws BirdException
	{
		if (connection != null) {
			return connection;
		}
		else {
			return context.getDatabase().connect();
		}
	}
	
	/**
	 * @return TRUE if this engine does not rely upon Bird for its connections.
	 */
	public final static boolean isCustomConnection()
	{
		return (connection != null);
	}
	
	/**
	 * Set custom connection, a plain Java Connection rather than Bird's connection.
	 * @param con
	 * @throws BirdException
	 */
	public final static void setConnection(Connection con) throws BirdException
	{
		connection = con;
	}

	/**
	 * Close the custom connection, if one is set
	 * @throws BirdException
	 */
	public final static void closeConnection() throws BirdException
	{
		// The field is not cleared, so isCustomConnection() stays true and getConnection() keeps
		// returning this connection after it is closed.
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException e) {
			throw new BirdException(e);
		}
	}
	
	/**
	 * @return The application scheduler.
	 */
	public static final Scheduler getScheduler()
	{
		return scheduler;
	}
	
	/**
	 * Starts the scheduler for the application
	 * @throws BirdException
	 */
	private final static void startScheduler() throws BirdException
	{
		SchedulerFactory schedFact;
		try
		{
			schedFact = new StdSchedulerFactory();
			scheduler = schedFact.getScheduler();
			scheduler.start();
		}
		catch (SchedulerException ex)
		{
			throw new BirdException(ex);
		}
	}

	/**
	 * Reads the configuration file for the engine and modules
	 * @throws BirdException
	 */
	private final static void readConfig(ServletContext sContext) throws BirdException
	{
		try
		{
			if (sContext == null) {
				// With no servlet context given, the Bird session must already be set.
				sContext = context.getServletContext();
			}
			InputStream in = sContext.getResourceAsStream("/WEB-INF/" + CONFIG_FILE);
			if (in == null)
			{
				throw new BirdException("SelfService config file was not found! (" + CONFIG_FILE + ")");
			}
			SAXReader reader = SaxReader.createReader();
			Document doc;
			try
			{
				doc = reader.read(in);
			}
			finally
			{
				in.close();
			}
			// Read update interval
			String updateInterval = doc.getRootElement().valueOf("@update-interval");
			if (updateInterval != null)
			{
				try {
					// A missing or non-numeric attribute makes parseInt throw. The warning is
					// logged and the previous interval is kept.
					configUpdateInterval = Integer.parseInt(updateInterval);
					if (configUpdateInterval > 0) {
						logger.debug(String.format("Config update interval set to %d minutes.", configUpdateInterval));
					}
				} catch (Exception ex) {
					logger.warn("Could not read update interval: "+ex.getMessage());
				}
			}
			// Proceed with configuration properties
			List items = doc.selectNodes("//property",".");
			Iterator it = items.iterator();
			while (it.hasNext())
			{
				Node node = (Node) it.next();
				String key = node.valueOf( "@name" );
				String val = node.valueOf("@value");
				if (key != null && val != null)
				{
					config.put(key, val);
				}
			}
		}
		catch (DocumentException ex)
		{
			throw new BirdException("Error reading config file.", ex);
		}
		catch (IOException ex)
		{
			throw new BirdException(ex);
		}
		catch (SAXException ex)
		{
			throw new BirdException(ex);
		}
		
	}
	
	/**
	 * Returns the absolute path for a module directory
	 * @return
	 */
	public static String getModuleDirectory(String moduleName)
	{
		final String basePath = context.getServletContext().getRealPath("/WEB-INF/modules/" + moduleName);
		File moduleDirectory = new File(basePath);
		if (moduleDirectory.exists())
		{
			return moduleDirectory.getAbsolutePath();
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Returns a module configuration as Java Properties rather than SelfServiceEngine.getConfig() above.
	 * This method differs in that the configuration is loaded directly from the file
	 * on disk rather than system cache.
	 * @param moduleName
	 * @return
	 * @throws SelfServiceException
	 */
	public static Properties getModuleConfiguration(String moduleName) throws SelfServiceException
	{
		String basePath = context.getServletContext().getRealPath("/WEB-INF/modules/");
		// Only the literal is lowercased. For module "Forms" the file must be named exactly
		// "module-Forms.xml".
		String moduleFileName = "module-" + moduleName + ".xml".toLowerCase();
		try
		{
			if (new File(basePath).exists())
			{
				// Only .xml files directly in the modules folder are searched, not subfolders.
				Iterator<File> fileIterator = FileUtils.iterateFiles(new File(basePath), new String[]{"xml"}, false);
				while (fileIterator.hasNext())
				{
					File file = fileIterator.next();
					if (file.isFile() && file.getName().equals(moduleFileName))
					{
						if (logger.isDebugEnabled()) {
							logger.debug(String.format("Loading configuration for module %s from file \"%s\"", moduleName, file.getName()));
						}
						Properties p = new Properties();
						SAXReader reader = SaxReader.createReader();
						Document doc = reader.read(file);
						Iterator<Node> it = doc.selectNodes("//property",".").iterator();
						while (it.hasNext())
						{
							Node node = it.next();
							String key = node.valueOf( "@name" );
							String val = node.valueOf("@value");
							if (key != null && val != null)
							{
								p.put(key, val);
							}
						}
						return p;
					}
				}
				// A missing file or folder gives null rather than an exception; any other failure
				// is wrapped in SelfServiceException.
				return null; // file does not exist
			}
			else
			{
				return null; // folder does not exist
			}
		}
		catch (Exception e) {
			throw new SelfServiceException(e);
		}
	}
	
	/**
	 * Can be used to force config update
	 * @throws BirdException 
	 */
	public static void forceConfigUpdate() throws BirdException {
		// Rereads the file, then the database entries, which win as at init. Existing schedules
		// are not rebuilt.
		readConfig(null);
		try {
			readDatabaseConfig();
		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		}
	}

	/**
	 * Database entries are put after the file is read, so they override file values with the
	 * same key.
	 * @throws SelfServiceException
	 */
	private static void readDatabaseConfig() throws SelfServiceException
	{
		Set<ConfigEntry> set = EngineFactory.getConfigEngine().getConfig();
		for (ConfigEntry c : set)
		{
			config.put(c.getKey(), c.getValue());
		}
	}
	
	/**
	 * Sets up internal schedule for the core system.
	 * If the configuration value agent.schedules.active = false, the agents
	 * won't be scheduled.
	 * @throws SelfServiceException
	 */
	private static void createInternalSchedules() throws SelfServiceException
	{
		try
		{
			// Only the value "false", in any case, disables the agents; a missing key leaves them
			// enabled.
			boolean isDisabled = "false".equalsIgnoreCase(getConfig("agent.schedules.active"));
			/* If batch agents are enabled, go ahead and start them
			 */
			if (!isDisabled)
			{
				JobDataMap map = new JobDataMap();
				JobDetail jobDetail = new JobDetail("Case Reminder", "SelfService", FormCaseReminder.class);
				jobDetail.setJobDataMap(map);
				// Fires daily at 03:00, starting from now.
				Trigger trigger = TriggerUtils.makeDailyTrigger(3,0);
				trigger.setStartTime(new Date());
				trigger.setName("Case Reminder");
				trigger.setGroup("SelfService");
				// Job names must be unique within the group. Quartz rejects a duplicate with a
				// SchedulerException, which is rethrown as SelfServiceException.
				scheduler.scheduleJob(jobDetail, trigger);
				
				// Targetgroup Agents.
				List<TargetGroup> targetgroups = TargetgroupService.getTargetGroups();
				// Deleted target groups are dropped first so they get no schedule.
				BaseDocumentUtil.removeDeletedDocuments(targetgroups);
				for (TargetGroup group : targetgroups){
					// Only groups that report a schedule was created are logged.
					if (group.scheduleJob(scheduler)) {
						SelfServiceEngine.getLogger().info("Starting schedule for Target Group: "+group.getSubject());
					}
				}

				trigger = TriggerUtils.makeDailyTrigger(7, 0);// Queue agent (7:00)
				trigger.setStartTime(new Date());
				trigger.setName("Queue notification");
				trigger.setGroup("SelfService");
				map = new JobDataMap();
				jobDetail = new JobDetail("Queue notification", "SelfService", DataQueueAgent.class);
				jobDetail.setJobDataMap(map);
				scheduler.scheduleJob(jobDetail, trigger);

				// Fires every 2 hours.
				trigger = TriggerUtils.makeHourlyTrigger(2);

				trigger.setName("Schedule Manager Listener");
				trigger.setStartTime(new Date());
				trigger.setGroup("SelfService");
				jobDetail = new JobDetail("Schedule Manager Listener", "SelfService", ScheduleCheckerAgent.class);
				jobDetail.setJobDataMap(new JobDataMap());
				scheduler.scheduleJob(jobDetail, trigger);
															
				trigger = TriggerUtils.makeHourlyTrigger(2);
				trigger.setName("Checkin Agent");
				trigger.setStartTime(new Date());
				trigger.setGroup("SelfService");
				jobDetail = new JobDetail("Checking Agent", "SelfService", CheckInAgent.class);
				jobDetail.setJobDataMap(new JobDataMap());
				scheduler.scheduleJob(jobDetail, trigger);
					
				trigger = TriggerUtils.makeDailyTrigger(6, 0);
				trigger.setName("Queue Hit Agent");
				trigger.setDescription("Checks for documents that are missing from the routing queue");
				trigger.setStartTime(new Date());
				trigger.setGroup("SelfService");
				jobDetail = new JobDetail("Queue Hit Agent", "SelfService", QueueHitAgent.class);
				jobDetail.setJobDataMap(new JobDataMap());
				scheduler.scheduleJob(jobDetail, trigger);

				// Task agent
				if (getConfig("tasks.notify", "false").equals("true")) {
					trigger = TriggerUtils.makeDailyTrigger(6,10);
					trigger.setName("Task notification Agent");
					trigger.setDescription("Send task notifications");
					trigger.setStartTime(new Date());
					trigger.setGroup("SelfService");
					jobDetail = new JobDetail("Task notification Agent", "SelfService", TaskAgent.class);
					jobDetail.setJobDataMap(new JobDataMap());
					scheduler.scheduleJob(jobDetail, trigger);
				}
				
				// Data retention policy
				if (getConfig("data.retention.enabled", "false").equals("true")) {
					// Fires daily at 05:30, before the other daily agents at 06:00 and later.
					trigger = TriggerUtils.makeDailyTrigger(5, 30);
					trigger.setName("Data Retention Policy Agent");
					trigger.setDescription("Purge data based on age");
					trigger.setStartTime(new Date());
					trigger.setGroup("SelfService");
					jobDetail = new JobDetail("Data Retention Policy Agent", "SelfService", DataRetentionPolicyAgent.class);
					jobDetail.setJobDataMap(new JobDataMap());
					scheduler.scheduleJob(jobDetail, trigger);
				}
				// Config Updater agent
				if (configUpdateInterval > 0) 
				{
					// For an interval of 15 this fires every 15 minutes. The interval is read from
					// the file before this runs.
					trigger = TriggerUtils.makeMinutelyTrigger(configUpdateInterval);
					trigger.setName("Config Update Agent");
					trigger.setStartTime(new Date());
					trigger.setGroup("SelfService");
					jobDetail = new JobDetail("Config Update Agent", "SelfService", ConfigUpdate.class);
					jobDetail.setJobDataMap(new JobDataMap());
					scheduler.scheduleJob(jobDetail, trigger);
				}
			}
		}
		catch (SchedulerException ex)
		{
			throw new SelfServiceException(ex);
		}
		catch (TargetGroupException ex)
		{
			throw new SelfServiceException(ex);
		}
	}
	
	/**
	 * @return the update interval in minutes or 0 if disabled
	 */
	public static int getConfigUpdateInterval() {
		return configUpdateInterval;
	}
}
