// Stand-in for the host framework's start-up: opens the database, installs and starts the components, runs the host threads.
package is.hugvit.bird;

import is.hugvit.log.Log;
import is.hugvit.log.Log4jLog;
import is.hugvit.thread.ThreadManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Reads the settings bird.db.url, bird.db.user, bird.db.password and bird.components (a comma list
 * of BirdComponentBase classes) and bird.thread.interval (seconds between runs of the host threads,
 * default 60) from the context parameters; a system property of the same name overrides each. On
 * start it creates the bird_* tables, installs each component once (the row
 * "installed:&lt;class&gt;" in bird_info records it), starts it, and from then on runs the enabled
 * bird_thread rows on a schedule, as the host's thread scheduler does.
 * The BirdSession is kept in the context attribute "bird.session".
 */
public class BirdHost implements ServletContextListener {

	public static final String SESSION = "bird.session";

	/** The host's locale, which the BirdSession gives. */
	public static final Locale LOCALE = Locale.UK;

	private final Log log = new Log4jLog("is.hugvit.bird");
	private final List<BirdComponentBase> components = new ArrayList<BirdComponentBase>();
	private BirdSession session;
	private ScheduledExecutorService scheduler;

	public void contextInitialized(ServletContextEvent event) {
		ServletContext context = event.getServletContext();
		try {
			Class.forName("org.mariadb.jdbc.Driver");
			BirdDatabase db = new BirdDatabase(setting(context, "bird.db.url"), setting(context, "bird.db.user"),
					setting(context, "bird.db.password"));
			db.createTables();
			Properties config = new Properties();
			config.setProperty("encoding", "UTF-8");
			session = new BirdSession(context, db, config, LOCALE, log);
			context.setAttribute(SESSION, session);

			for (String name : setting(context, "bird.components").split(",")) {
				BirdComponentBase component = (BirdComponentBase) Class.forName(name.trim()).newInstance();
				if (!isInstalled(db, component)) {
					component.install(session);
					setInstalled(db, component);
				}
				component.start(session);
				components.add(component);
			}
			String interval = setting(context, "bird.thread.interval");
			startThreads(db, interval != null ? Integer.parseInt(interval.trim()) : 60);
		} catch (Exception ex) {
			log.error("The host could not start", ex);
			throw new IllegalStateException(ex);
		}
	}

	public void contextDestroyed(ServletContextEvent event) {
		if (scheduler != null) {
			scheduler.shutdownNow();
		}
		ThreadManager.stopAll();
		for (BirdComponentBase component : components) {
			try {
				component.stop(session);
			} catch (BirdException ex) {
				log.error("Stopping " + component.getClass().getName() + " failed", ex);
			}
		}
	}

	private static String setting(ServletContext context, String name) {
		String value = System.getProperty(name);
		return value != null ? value : context.getInitParameter(name);
	}

	private boolean isInstalled(BirdDatabase db, BirdComponentBase component) throws BirdException, SQLException {
		Connection con = db.connect();
		try {
			PreparedStatement stmt = con.prepareStatement("SELECT nvalue FROM bird_info WHERE name = ?");
			stmt.setString(1, "installed:" + component.getClass().getName());
			ResultSet rs = stmt.executeQuery();
			return rs.next();
		} finally {
			con.close();
		}
	}

	private void setInstalled(BirdDatabase db, BirdComponentBase component) throws BirdException, SQLException {
		Connection con = db.connect();
		try {
			PreparedStatement stmt = con.prepareStatement("INSERT INTO bird_info (name, nvalue) VALUES (?, ?)");
			stmt.setString(1, "installed:" + component.getClass().getName());
			stmt.setString(2, String.valueOf(System.currentTimeMillis()));
			stmt.executeUpdate();
		} finally {
			con.close();
		}
	}

	/**
	 * Every interval seconds, from now on, starts each enabled bird_thread row's Runnable (a new
	 * instance) that is not still running from the previous round, and stamps its lastrun.
	 */
	private void startThreads(final BirdDatabase db, int interval) {
		scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "bird-thread-scheduler");
				t.setDaemon(true);
				return t;
			}
		});
		scheduler.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				try {
					runThreads(db);
				} catch (Exception ex) {
					log.error("Starting the host threads failed", ex);
				}
			}
		}, 0, interval, TimeUnit.SECONDS);
	}

	private void runThreads(BirdDatabase db) throws Exception {
		Connection con = db.connect();
		try {
			ResultSet rs = con.createStatement().executeQuery("SELECT id, name, classname FROM bird_thread WHERE enabled = 1");
			while (rs.next()) {
				if (ThreadManager.getContextByName(rs.getString("name")) != null) {
					continue;
				}
				PreparedStatement stmt = con.prepareStatement("UPDATE bird_thread SET lastrun = CURRENT_TIMESTAMP WHERE id = ?");
				stmt.setString(1, rs.getString("id"));
				stmt.executeUpdate();
				ThreadManager.start(rs.getString("name"), (Runnable) Class.forName(rs.getString("classname")).newInstance());
			}
		} finally {
			con.close();
		}
	}
}
