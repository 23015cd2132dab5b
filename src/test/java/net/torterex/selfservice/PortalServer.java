package net.torterex.selfservice;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Starts the program once per test run as the start command does: an empty test database, the
 * SMTP server the mail settings name, clamd, and the web application in embedded Jetty. Browser is a
 * client with its own session.
 */
public final class PortalServer {

	private static final String DB_NAME = System.getProperty("test.db", "selfservice_test");
	public static final String DB_URL = "jdbc:mariadb://localhost:3306/" + DB_NAME;
	private static final int SMTP_PORT = Integer.getInteger("test.smtp.port", 3025);
	public static final String ADMIN_ID = "5555A2280D9306BD23975F3BCEB47389";

	private static Server server;
	private static String base;
	public static GreenMail mail;

	private PortalServer() {
	}

	public static synchronized String start() throws Exception {
		if (server == null) {
			emptyDatabase();
			System.setProperty("bird.db.url", DB_URL);
			// The host threads (the routing queue) run every 2 seconds instead of every minute.
			if (System.getProperty("bird.thread.interval") == null) {
				System.setProperty("bird.thread.interval", "2");
			}
			mail = new GreenMail(new ServerSetup(SMTP_PORT, null, ServerSetup.PROTOCOL_SMTP));
			mail.start();
			server = new Server(0);
			WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
			webapp.setParentLoaderPriority(true);
			webapp.setThrowUnavailableOnStartupException(true);
			server.setHandler(webapp);
			server.start();
			base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
			SelfServiceEngine.addToCache("mail.port", String.valueOf(SMTP_PORT));
			startClamd();
		}
		return base;
	}

	/**
	 * Debian's clamd for the shipped av.enabled, started on a free port by the start command's script
	 * and stopped when the tests end.
	 */
	private static void startClamd() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		final String dir = Files.createTempDirectory("clamd").toString();
		if (new ProcessBuilder("bash", "scripts/clamd-start.sh", String.valueOf(port), dir).inheritIO().start().waitFor() != 0) {
			throw new IllegalStateException("clamd did not start");
		}
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				try {
					new ProcessBuilder("pkill", "-F", dir + "/clamd.pid").start().waitFor();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		SelfServiceEngine.addToCache("av.port", String.valueOf(port));
	}

	public static Connection connect() throws Exception {
		return DriverManager.getConnection(DB_URL, "selfservice", "selfservice");
	}

	private static void emptyDatabase() throws Exception {
		Connection server = DriverManager.getConnection("jdbc:mariadb://localhost:3306/", "selfservice", "selfservice");
		server.createStatement().executeUpdate("CREATE DATABASE IF NOT EXISTS " + DB_NAME + " CHARACTER SET utf8mb4");
		server.close();
		Connection con = connect();
		try {
			Statement stmt = con.createStatement();
			List<String> tables = new ArrayList<String>();
			ResultSet rs = stmt.executeQuery("SHOW TABLES");
			while (rs.next()) {
				tables.add(rs.getString(1));
			}
			for (String table : tables) {
				stmt.executeUpdate("DROP TABLE " + table);
			}
		} finally {
			con.close();
		}
	}

	/** One user's HTTP session against the started program; redirects are not followed. */
	public static class Browser {

		private final CloseableHttpClient client = HttpClients.custom().disableRedirectHandling().build();
		public int status;
		public String location;
		public String body;
		/** The raw body and its content type, for downloads. */
		public byte[] bytes;
		public String contentType;
		private HttpResponse response;

		public Browser() throws Exception {
			start();
		}

		public Browser login(String username, String password) throws IOException {
			return post("/web/login", "username", username, "password", password);
		}

		public Browser get(String path) throws IOException {
			return send(new HttpGet(base + path));
		}

		/** A form post of name/value pairs. */
		public Browser post(String path, String... pairs) throws IOException {
			HttpPost post = new HttpPost(base + path);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			for (int i = 0; i < pairs.length; i += 2) {
				params.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
			}
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			return send(post);
		}

		/** A post of an action with a JSON body, as the XML endpoints take it. */
		public Browser postJson(String path, String json) throws IOException {
			HttpPost post = new HttpPost(base + path);
			post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
			return send(post);
		}

		/** A post of a raw body of the given content type (e.g. a form document). */
		public Browser postBody(String path, String contentType, byte[] content) throws IOException {
			HttpPost post = new HttpPost(base + path);
			post.setEntity(new ByteArrayEntity(content, ContentType.create(contentType)));
			return send(post);
		}

		/** A multipart form post with one file part and name/value pairs, as an upload form sends it. */
		public Browser postMultipart(String path, String fileField, String filename, byte[] content, String... pairs) throws IOException {
			MultipartEntityBuilder builder = MultipartEntityBuilder.create().setCharset(StandardCharsets.UTF_8);
			builder.addBinaryBody(fileField, content, ContentType.APPLICATION_OCTET_STREAM, filename);
			for (int i = 0; i < pairs.length; i += 2) {
				builder.addTextBody(pairs[i], pairs[i + 1], ContentType.create("text/plain", StandardCharsets.UTF_8));
			}
			HttpPost post = new HttpPost(base + path);
			post.setEntity(builder.build());
			return send(post);
		}

		/** The values of a response header of the last request (e.g. Set-Cookie). */
		public List<String> headers(String name) {
			List<String> values = new ArrayList<String>();
			for (org.apache.http.Header header : response.getHeaders(name)) {
				values.add(header.getValue());
			}
			return values;
		}

		private Browser send(HttpUriRequest request) throws IOException {
			response = client.execute(request);
			status = response.getStatusLine().getStatusCode();
			location = response.getFirstHeader("Location") == null ? null : response.getFirstHeader("Location").getValue();
			HttpEntity entity = response.getEntity();
			bytes = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
			contentType = entity == null || entity.getContentType() == null ? null : entity.getContentType().getValue();
			Charset charset = entity == null ? null : ContentType.getOrDefault(entity).getCharset();
			body = new String(bytes, charset == null ? StandardCharsets.UTF_8 : charset);
			return this;
		}
	}
}
