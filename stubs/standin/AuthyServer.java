// Stand-in for the two-factor sign-in service called by the authy-java client and AuthyImpl: users, one-time codes by SMS, voice or e-mail (written to a file), code checks; plain HTTP on localhost.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;
import org.apache.commons.validator.routines.EmailValidator;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers, under <code>/protected/json/</code> and with the header <code>X-Authy-API-Key</code>:
 * <ul>
 * <li>POST users/new (JSON {"user":{"email","cellphone","country_code"}}): a new user id, or the id
 * already given to the same country code and cellphone;</li>
 * <li>GET sms/{id}, GET call/{id}, POST email/{id}: a new code for the user, kept until verified or
 * replaced, and appended as the line "id TAB channel TAB code" (channel sms, call or email) to the
 * codes file, where the user reads it;</li>
 * <li>GET verify/{token}/{id}: 200 "Token is valid." for the kept code (which is then used up),
 * otherwise 401;</li>
 * <li>POST users/delete/{id}; POST users/{id}/update (form field email).</li>
 * </ul>
 * The codes are never logged and the codes to check live in memory only. The users are kept in
 * twofactor-users.txt beside the codes file ("id TAB email TAB cellphone TAB country code"), so that
 * a user enrolled before a restart can still sign in.
 */
public class AuthyServer {

	private static final Logger logger = Logger.getLogger(AuthyServer.class);

	private static final String PREFIX = "/protected/json/";

	private final HttpServer server;
	private final AtomicInteger nextId = new AtomicInteger(1000);
	/** id -> {email, cellphone, country code} */
	private final Map<Integer, String[]> users = new ConcurrentHashMap<Integer, String[]>();
	private final Map<Integer, String> codes = new ConcurrentHashMap<Integer, String>();
	private final SecureRandom random = new SecureRandom();
	private final String file;
	private final Path usersFile;

	/**
	 * @param port the port on the loopback address; 0 picks a free one (see {@link #getPort()})
	 * @param file the codes file
	 */
	public AuthyServer(int port, String file) throws IOException {
		this.file = file;
		usersFile = Paths.get(file).toAbsolutePath().resolveSibling("twofactor-users.txt");
		if (Files.exists(usersFile)) {
			for (String line : Files.readAllLines(usersFile, StandardCharsets.UTF_8)) {
				String[] f = line.split("\t", -1);
				users.put(Integer.valueOf(f[0]), new String[] { f[1], f[2], f[3] });
				nextId.set(Math.max(nextId.get(), Integer.parseInt(f[0])));
			}
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
		logger.info("Two-factor service stand-in listening on port " + getPort());
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			// The client puts its base URL before the path, so "http://host:port/" gives "//protected/...",
			// which URI.getPath() would read as a host: the path is taken from the raw request target.
			String path = ex.getRequestURI().toString().replaceFirst("\\?.*", "").replaceAll("/+", "/");
			String key = ex.getRequestHeaders().getFirst("X-Authy-API-Key");
			if (key == null || key.trim().length() == 0) {
				error(ex, 401, "Invalid API key", "60001");
				return;
			}
			if (!path.startsWith(PREFIX)) {
				error(ex, 404, "Resource not found", "60002");
				return;
			}
			String[] p = path.substring(PREFIX.length()).split("/");
			if ("POST".equals(method) && p.length == 2 && "users".equals(p[0]) && "new".equals(p[1])) {
				createUser(ex);
			} else if ("POST".equals(method) && p.length == 3 && "users".equals(p[0]) && "delete".equals(p[1])) {
				deleteUser(ex, p[2]);
			} else if ("POST".equals(method) && p.length == 3 && "users".equals(p[0]) && "update".equals(p[2])) {
				updateUser(ex, p[1]);
			} else if ("GET".equals(method) && p.length == 2 && "sms".equals(p[0])) {
				issueCode(ex, p[1], p[0], "SMS token was sent");
			} else if ("GET".equals(method) && p.length == 2 && "call".equals(p[0])) {
				issueCode(ex, p[1], p[0], "Call started");
			} else if ("POST".equals(method) && p.length == 2 && "email".equals(p[0])) {
				issueCode(ex, p[1], p[0], "Email token was sent");
			} else if ("GET".equals(method) && p.length == 3 && "verify".equals(p[0])) {
				verify(ex, p[1], p[2]);
			} else {
				error(ex, 404, "Resource not found", "60002");
			}
		} catch (RuntimeException e) {
			logger.error("Error answering " + ex.getRequestMethod() + " request", e);
			error(ex, 500, "Internal error", "60000");
		}
	}

	private void createUser(HttpExchange ex) throws IOException {
		JSONObject user;
		try {
			user = new JSONObject(readBody(ex)).getJSONObject("user");
		} catch (JSONException e) {
			error(ex, 400, "User was not valid", "60027");
			return;
		}
		String email = user.optString("email", "");
		String cellphone = user.optString("cellphone", "").replaceAll("[\\s-]", "");
		String countryCode = user.optString("country_code", "").trim();
		if (!EmailValidator.getInstance().isValid(email) || !cellphone.matches("\\d{4,15}") || !countryCode.matches("\\d{1,4}")) {
			error(ex, 400, "User was not valid", "60027");
			return;
		}
		Integer id = null;
		for (Map.Entry<Integer, String[]> e : users.entrySet()) {
			if (e.getValue()[1].equals(cellphone) && e.getValue()[2].equals(countryCode)) {
				id = e.getKey();
			}
		}
		if (id == null) {
			id = nextId.incrementAndGet();
			users.put(id, new String[] { email, cellphone, countryCode });
			saveUsers();
		}
		logger.info("User " + id + " created");
		JSONObject res = new JSONObject();
		res.put("message", "User created successfully.");
		res.put("user", new JSONObject().put("id", id.intValue()));
		res.put("success", true);
		send(ex, 200, res);
	}

	private void deleteUser(HttpExchange ex, String id) throws IOException {
		Integer userId = findUser(id);
		if (userId == null) {
			error(ex, 404, "User not found.", "60026");
			return;
		}
		users.remove(userId);
		codes.remove(userId);
		saveUsers();
		logger.info("User " + userId + " deleted");
		send(ex, 200, new JSONObject().put("message", "User was removed").put("success", true));
	}

	private void updateUser(HttpExchange ex, String id) throws IOException {
		Integer userId = findUser(id);
		if (userId == null) {
			error(ex, 404, "User not found.", "60026");
			return;
		}
		String email = null;
		for (String pair : readBody(ex).split("&")) {
			if (pair.startsWith("email=")) {
				email = URLDecoder.decode(pair.substring(6), "UTF-8");
			}
		}
		if (!EmailValidator.getInstance().isValid(email)) {
			error(ex, 400, "Email is invalid", "60038");
			return;
		}
		users.get(userId)[0] = email;
		saveUsers();
		logger.info("User " + userId + " e-mail updated");
		send(ex, 200, new JSONObject().put("message", "User updated successfully").put("success", true));
	}

	private void issueCode(HttpExchange ex, String id, String channel, String message) throws IOException {
		Integer userId = findUser(id);
		if (userId == null) {
			error(ex, 404, "User not found.", "60026");
			return;
		}
		String code = String.format("%07d", random.nextInt(10000000));
		codes.put(userId, code);
		TextMessageProvider.appendLine(file, userId + "\t" + channel + "\t" + code);
		logger.info("Code issued for user " + userId + ": " + message);
		send(ex, 200, new JSONObject().put("message", message).put("success", true));
	}

	private void verify(HttpExchange ex, String token, String id) throws IOException {
		Integer userId = findUser(id);
		if (userId == null) {
			error(ex, 404, "User not found.", "60026");
			return;
		}
		if (token.equals(codes.get(userId))) {
			codes.remove(userId);
			logger.info("Code verified for user " + userId);
			send(ex, 200, new JSONObject().put("message", "Token is valid.").put("token", "is valid").put("success", "true"));
		} else {
			logger.info("Wrong code for user " + userId);
			error(ex, 401, "Token is invalid", "60020");
		}
	}

	private synchronized void saveUsers() throws IOException {
		List<String> lines = new ArrayList<String>();
		for (Map.Entry<Integer, String[]> e : users.entrySet()) {
			lines.add(e.getKey() + "\t" + String.join("\t", e.getValue()));
		}
		Files.write(usersFile, lines, StandardCharsets.UTF_8);
	}

	private Integer findUser(String id) {
		try {
			Integer userId = Integer.valueOf(id);
			return users.containsKey(userId) ? userId : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String readBody(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}

	private static void error(HttpExchange ex, int status, String message, String code) throws IOException {
		JSONObject res = new JSONObject();
		res.put("message", message);
		res.put("success", false);
		res.put("errors", new JSONObject().put("message", message));
		res.put("error_code", code);
		send(ex, status, res);
	}

	private static void send(HttpExchange ex, int status, JSONObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * Starts the stand-in on the port given as the first argument, writing codes to the file given as
	 * the second, and runs until the process ends.
	 */
	public static void main(String[] args) throws IOException {
		BasicConfigurator.configure();
		new AuthyServer(Integer.parseInt(args[0]), args[1]).start();
	}
}
