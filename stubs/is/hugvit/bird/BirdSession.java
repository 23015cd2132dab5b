// Stand-in for the host framework's application session: database, config, locale, log and servlet context.
package is.hugvit.bird;

import is.hugvit.bird.licence.LicenceService;
import is.hugvit.log.Log;

import java.util.Locale;
import java.util.Properties;

import javax.servlet.ServletContext;

public class BirdSession {

	private final ServletContext servletContext;
	private final BirdDatabase database;
	private final Properties config;
	private final Locale locale;
	private final Log log;

	/**
	 * Also registers the database with LicenceService, which reads the server id from it.
	 */
	public BirdSession(ServletContext servletContext, BirdDatabase database, Properties config, Locale locale, Log log) {
		this.servletContext = servletContext;
		this.database = database;
		this.config = config;
		this.locale = locale;
		this.log = log;
		LicenceService.setDatabase(database);
	}

	public BirdDatabase getDatabase() throws BirdException {
		return database;
	}

	public Locale getLocale() {
		return locale;
	}

	public Log getLog() {
		return log;
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	/**
	 * The host's settings (keys such as "encoding").
	 */
	public Properties getConfig() {
		return config;
	}

	/**
	 * The host parameters; on this host the same object as getConfig().
	 */
	public Properties getParameters() {
		return config;
	}
}
