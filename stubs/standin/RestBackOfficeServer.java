// Stand-in for the back office's REST service (hostname ending "/rest/restservices/"): a plain HTTP server answering the calls RestHelper makes from one in-process BackOffice.
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.torterex.gdf.data.BinaryFilterExpressionType;
import net.torterex.gdf.data.CaseType;
import net.torterex.gdf.data.CompanyType;
import net.torterex.gdf.data.ContactType;
import net.torterex.gdf.data.DocumentBaseType;
import net.torterex.gdf.data.DocumentCollectionType;
import net.torterex.gdf.data.DocumentFilterType;
import net.torterex.gdf.data.ExternalDocumentType;
import net.torterex.gdf.data.ExternalDocumentVersionType;
import net.torterex.gdf.data.FileAttachmentType;
import net.torterex.gdf.data.FlexibleDataSetType;
import net.torterex.gdf.data.FolderType;
import net.torterex.gdf.data.IndividualType;
import net.torterex.gdf.data.MemoType;
import net.torterex.gdf.data.ReferenceType;
import net.torterex.gdf.data.types.DeleteStatusType;
import net.torterex.gdf.data.types.DocumentStateType;
import net.torterex.gdf.data.types.FilterOperatorType;
import net.torterex.gdf.data.types.HiddenStatusType;
import net.torterex.gdf.exceptions.GdfServiceException;
import net.torterex.gdf.ws.proxy.BackOffice;
import net.torterex.gdf.ws.proxy.DocumentService;
import net.torterex.gdf.ws.proxy.SecurityService;
import net.torterex.util.json.JsonSerializer;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Listens on the loopback address; the back office it serves is the {@link BackOffice} opened for
 * its base URL {@code http://localhost:<port>/rest/restservices/}, and every call runs as the user
 * who signed in, through the same {@link DocumentService}/{@link SecurityService} the SOAP path uses.
 * <p>
 * {@code POST Client/Access/Login} (form {@code credentials={"_type":"UserCredentialsType",username,password}})
 * answers a {@code CurrentContextObject} and sets the cookies {@code ASP.NET_SessionId} and
 * {@code .ASPXAUTH}; every other call needs that {@code .ASPXAUTH} cookie (401 otherwise). A session
 * ends after {@value #SESSION_MINUTES} idle minutes. Failures answer {@code {"message": ...}} with
 * status 400 (back office refused), 401, 404 (no such call) or 405. A read of an id the back office
 * does not hold, or holds as another type, answers 200 with the body {@code null}.
 * <p>
 * Seeding: the seed file (format of {@link BackOffice#load(InputStream)}) is read on start when no
 * back office is open at the base URL yet; its entry must have {@code "url"} = the base URL and
 * holds the users that sign in.
 */
public class RestBackOfficeServer {
	private static final Logger logger = Logger.getLogger(RestBackOfficeServer.class);

	public static final String CONTEXT = "/rest/restservices/";

	private static final String SESSION_COOKIE = "ASP.NET_SessionId";
	private static final String AUTH_COOKIE = ".ASPXAUTH";
	private static final int SESSION_MINUTES = 20;
	private static final int LIST_FORM_TYPE = 1016;
	private static final int CASE_TEMPLATE_FORM_TYPE = 1033;
	/** Columns of the template tree: RestHelper reads column 2 as the subject and 3 as the description. */
	private static final List<String> TEMPLATE_COLUMNS = Arrays.asList("_parentID", "_category", "_subject", "_description");
	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
	private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
	private static final Pattern PART_FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

	/** Document kinds of the "Client/Data/{kind}/..." calls and the classes their JSON is read as. */
	private static final Map<String, Class<? extends DocumentBaseType>> KINDS = new HashMap<String, Class<? extends DocumentBaseType>>();
	static {
		KINDS.put("Individual", IndividualType.class);
		KINDS.put("Contact", ContactType.class);
		KINDS.put("Company", CompanyType.class);
		KINDS.put("Memo", MemoType.class);
		KINDS.put("Folder", FolderType.class);
		KINDS.put("Case", CaseType.class);
		KINDS.put("Reference", ReferenceType.class);
	}
	private static final List<String> READ_KINDS = Arrays.asList("Individual", "Contact", "Company", "Memo", "Folder", "Case");
	private static final List<String> CREATE_KINDS = Arrays.asList("Individual", "Contact", "Company", "Memo", "Folder", "Case", "Reference");
	private static final List<String> UPDATE_KINDS = Arrays.asList("Individual", "Contact", "Folder", "Case");

	private final int port;
	private final String seedFile;
	private final String baseUrl;
	private final ObjectMapper mapper = new ObjectMapper();
	private final JsonSerializer json = new JsonSerializer();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final Map<String, FileAttachmentType> uploads = new HashMap<String, FileAttachmentType>();
	private HttpServer server;
	private ExecutorService executor;

	/**
	 * @param seedFile a back office seed, or null
	 */
	public RestBackOfficeServer(int port, String seedFile) {
		this.port = port;
		this.seedFile = seedFile;
		this.baseUrl = "http://localhost:" + port + CONTEXT;
	}

	/**
	 * Usage: RestBackOfficeServer port [seed file]
	 */
	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("Usage: RestBackOfficeServer port [seed file]");
			System.exit(2);
		}
		RestBackOfficeServer server = new RestBackOfficeServer(Integer.parseInt(args[0]), (args.length > 1) ? args[1] : null);
		server.start();
		System.out.println("REST back office stand-in at " + server.getBaseUrl());
	}

	/** The endpoint hostname the portal's ss_endpoints row holds for this server. */
	public String getBaseUrl() {
		return baseUrl;
	}

	public void start() throws IOException {
		if (seedFile != null && BackOffice.get(baseUrl) == null) {
			try (InputStream in = new FileInputStream(seedFile)) {
				BackOffice.load(in);
			}
		}
		BackOffice.open(baseUrl);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(CONTEXT, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} catch (Exception ex) {
					logger.error("REST back office: " + exchange.getRequestMethod() + " " + exchange.getRequestURI(), ex);
					if (exchange.getResponseCode() == -1) {
						sendError(exchange, 500, String.valueOf(ex.getMessage()));
					}
				} finally {
					exchange.close();
				}
			}
		});
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
		logger.info("REST back office stand-in at " + baseUrl);
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdown();
			server = null;
		}
	}

	// ----------------------------------------------------------------------------------------------
	// Calls

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(CONTEXT.length());
		String[] p = path.split("/");
		boolean post = "POST".equals(exchange.getRequestMethod());
		boolean get = "GET".equals(exchange.getRequestMethod());
		if (!post && !get) {
			sendError(exchange, 405, "Method not allowed: " + exchange.getRequestMethod());
			return;
		}
		if ("Client/Access/Login".equals(path)) {
			if (post) {
				login(exchange);
			} else {
				sendError(exchange, 405, "Login takes POST");
			}
			return;
		}
		Session session = session(exchange);
		if (session == null) {
			sendError(exchange, 401, "Not signed in");
			return;
		}
		DocumentService service = new DocumentService(baseUrl, session.username, session.password, false);
		try {
			if (post && "Client/Data/File/Upload".equals(path)) {
				upload(exchange);
			} else if (post && "Client/Data/Document/Create".equals(path)) {
				createDocument(exchange, service);
			} else if (get && p.length == 5 && "Client/Data/Document".equals(p[0] + "/" + p[1] + "/" + p[2])) {
				read(exchange, service, p[3], ExternalDocumentType.class, Boolean.parseBoolean(p[4]));
			} else if (post && "Client/Data/View/Query".equals(path)) {
				query(exchange, service);
			} else if (post && "Client/Data/Crud/Initiate".equals(path)) {
				initiate(exchange, service);
			} else if (post && "Client/Configuration/List/GetList".equals(path)) {
				getList(exchange, service);
			} else if (get && "Client/Configuration/Case/TemplateTree/General".equals(path)) {
				templateTree(exchange, service);
			} else if (post && p.length == 4 && "Client/Data".equals(p[0] + "/" + p[1]) && "Create".equals(p[3]) && CREATE_KINDS.contains(p[2])) {
				create(exchange, service, KINDS.get(p[2]));
			} else if (post && p.length == 4 && "Client/Data".equals(p[0] + "/" + p[1]) && "Update".equals(p[3]) && UPDATE_KINDS.contains(p[2])) {
				update(exchange, service, KINDS.get(p[2]));
			} else if (get && p.length == 4 && "Client/Data".equals(p[0] + "/" + p[1]) && READ_KINDS.contains(p[2])) {
				read(exchange, service, p[3], KINDS.get(p[2]), false);
			} else {
				sendError(exchange, 404, "No such call: " + exchange.getRequestMethod() + " " + path);
			}
		} catch (GdfServiceException ex) {
			sendError(exchange, 400, ex.getMessage());
		}
	}

	/**
	 * Signs the credentials in against the back office and opens a session.
	 */
	private void login(HttpExchange exchange) throws IOException {
		String credentialsJson = form(exchange).get("credentials");
		JsonNode credentials = (credentialsJson != null) ? mapper.readTree(credentialsJson) : null;
		if (credentials == null || !credentials.isObject()) {
			sendError(exchange, 400, "No credentials");
			return;
		}
		String username = credentials.path("username").asText(null);
		String password = credentials.path("password").asText(null);
		JsonNode profile;
		try {
			profile = mapper.readTree(json.serialize(new SecurityService(baseUrl).authenticateUser(username, password).getUserProfile()));
		} catch (GdfServiceException ex) {
			sendError(exchange, 401, ex.getMessage());
			return;
		}
		String sessionId = UUID.randomUUID().toString().replace("-", "");
		String authToken = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
		synchronized (sessions) {
			long now = System.currentTimeMillis();
			for (Iterator<Session> it = sessions.values().iterator(); it.hasNext();) {
				if (it.next().expired(now)) {
					it.remove();
				}
			}
			sessions.put(authToken, new Session(username, password, now));
		}
		exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + sessionId + "; path=/; HttpOnly");
		exchange.getResponseHeaders().add("Set-Cookie", AUTH_COOKIE + "=" + authToken + "; path=/; HttpOnly");

		ObjectNode context = mapper.createObjectNode();
		context.put("_type", "CurrentContextObject");
		ObjectNode user = context.putObject("currentuser");
		user.put("ID", profile.path("_ID").asText(""));
		user.put("subject", profile.path("_subject").asText(""));
		user.put("loginName", profile.path("_loginName").asText(""));
		send(exchange, 200, mapper.writeValueAsString(context));
	}

	/**
	 * The session the request's .ASPXAUTH cookie names, or null.
	 */
	private Session session(HttpExchange exchange) {
		List<String> headers = exchange.getRequestHeaders().get("Cookie");
		if (headers == null) {
			return null;
		}
		for (String header : headers) {
			for (String cookie : header.split(";")) {
				int eq = cookie.indexOf('=');
				if (eq > 0 && AUTH_COOKIE.equals(cookie.substring(0, eq).trim())) {
					synchronized (sessions) {
						long now = System.currentTimeMillis();
						Session session = sessions.get(cookie.substring(eq + 1).trim());
						if (session != null && !session.expired(now)) {
							session.lastUsed = now;
							return session;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Keeps the multipart "file" until a document is created with its key; answers {"containerId": key}.
	 */
	private void upload(HttpExchange exchange) throws IOException {
		Part part = multipart(exchange).get("file");
		if (part == null || part.fileName == null) {
			sendError(exchange, 400, "No file");
			return;
		}
		FileAttachmentType file = new FileAttachmentType();
		file.setFileName(URLDecoder.decode(part.fileName, "UTF-8"));
		file.setStream(part.data);
		file.setFileSize(part.data.length);
		String mimeType = URLConnection.guessContentTypeFromName(file.getFileName());
		file.setMimeType((mimeType != null) ? mimeType : part.contentType);
		String key = UUID.randomUUID().toString();
		synchronized (uploads) {
			uploads.put(key, file);
		}
		ObjectNode answer = mapper.createObjectNode();
		answer.put("containerId", key);
		send(exchange, 200, mapper.writeValueAsString(answer));
	}

	/**
	 * Creates the file document with the upload named by "filekey" as its current version's attachment.
	 */
	private void createDocument(HttpExchange exchange, DocumentService service) throws IOException, GdfServiceException {
		Map<String, String> form = form(exchange);
		FileAttachmentType file;
		synchronized (uploads) {
			file = uploads.remove(String.valueOf(form.get("filekey")));
		}
		if (file == null) {
			sendError(exchange, 400, "No uploaded file with the key " + form.get("filekey"));
			return;
		}
		ExternalDocumentType doc = document(form, ExternalDocumentType.class);
		if (doc.getCurrentVersion() == null) {
			doc.setCurrentVersion(new ExternalDocumentVersionType());
		}
		doc.getCurrentVersion().setAttachment(file);
		sendId(exchange, service.createDocuments(collection(doc))[0]);
	}

	private void create(HttpExchange exchange, DocumentService service, Class<? extends DocumentBaseType> type) throws IOException, GdfServiceException {
		DocumentBaseType doc = document(form(exchange), type);
		sendId(exchange, service.createDocuments(collection(doc))[0]);
	}

	/**
	 * The push and notification flags have nothing to act on in the stand-in.
	 */
	private void update(HttpExchange exchange, DocumentService service, Class<? extends DocumentBaseType> type) throws IOException, GdfServiceException {
		DocumentBaseType doc = document(form(exchange), type);
		sendId(exchange, service.updateDocuments(collection(doc), false, DocumentStateType.UNCHANGED)[0]);
	}

	private void read(HttpExchange exchange, DocumentService service, String id, Class<? extends DocumentBaseType> type, boolean binary) throws IOException, GdfServiceException {
		DocumentFilterType filter = new DocumentFilterType();
		filter.addFilterDocumentID(id);
		filter.setLoadBinaryData(binary);
		DocumentCollectionType found = service.getDocuments(filter, DocumentStateType.UNCHANGED);
		if (found.getDocumentsCount() == 0 || !type.isInstance(found.getDocument(0))) {
			send(exchange, 200, "null");
			return;
		}
		send(exchange, 200, json.serialize(found.getDocument(0)));
	}

	/**
	 * Header query; the data set is wrapped in "results".
	 */
	private void query(HttpExchange exchange, DocumentService service) throws IOException, GdfServiceException {
		String filterJson = form(exchange).get("filter");
		if (filterJson == null) {
			sendError(exchange, 400, "No filter");
			return;
		}
		FlexibleDataSetType results = service.getDocumentHeaders(json.deserialize(filterJson, DocumentFilterType.class));
		send(exchange, 200, "{\"results\":" + json.serialize(results) + "}");
	}

	private void initiate(HttpExchange exchange, DocumentService service) throws IOException, GdfServiceException {
		Map<String, String> form = form(exchange);
		int docType;
		try {
			docType = Integer.parseInt(String.valueOf(form.get("docType")));
		} catch (NumberFormatException ex) {
			sendError(exchange, 400, "Not a document type: " + form.get("docType"));
			return;
		}
		DocumentCollectionType coll = service.getDocumentInitiationData(form.get("parentId"), docType, form.get("templateId"));
		send(exchange, 200, json.serialize(coll.getDocument(0)));
	}

	/**
	 * The list whose key is "listId"; an unknown key answers the body null.
	 */
	private void getList(HttpExchange exchange, DocumentService service) throws IOException, GdfServiceException {
		BinaryFilterExpressionType byKey = new BinaryFilterExpressionType();
		byKey.setPropertyName("_key");
		byKey.setOperator(FilterOperatorType.EQUAL);
		byKey.setValue(form(exchange).get("listId"));
		DocumentFilterType filter = new DocumentFilterType();
		filter.setDocumentFormType(LIST_FORM_TYPE);
		filter.setDeleteStatus(DeleteStatusType.NOTDELETED);
		filter.setCustomFilter(byKey);
		DocumentCollectionType found = service.getDocuments(filter, DocumentStateType.UNCHANGED);
		send(exchange, 200, (found.getDocumentsCount() == 0) ? "null" : json.serialize(found.getDocument(0)));
	}

	private void templateTree(HttpExchange exchange, DocumentService service) throws IOException, GdfServiceException {
		DocumentFilterType filter = new DocumentFilterType();
		filter.setDocumentFormType(CASE_TEMPLATE_FORM_TYPE);
		filter.setDeleteStatus(DeleteStatusType.NOTDELETED);
		filter.setHiddenStatus(HiddenStatusType.NOTHIDDEN);
		filter.setLoadDefaultColumns(false);
		filter.setLoadColumns(TEMPLATE_COLUMNS);
		filter.setSortColumn("_subject");
		send(exchange, 200, json.serialize(service.getDocumentHeaders(filter)));
	}

	// ----------------------------------------------------------------------------------------------
	// Request and response

	private <T extends DocumentBaseType> T document(Map<String, String> form, Class<T> type) throws GdfServiceException {
		String doc = form.get("document");
		if (doc == null) {
			throw new GdfServiceException("No document");
		}
		try {
			return json.deserialize(doc, type);
		} catch (IOException ex) {
			throw new GdfServiceException("Not a " + type.getSimpleName() + ": " + ex.getMessage(), ex);
		}
	}

	private static DocumentCollectionType collection(DocumentBaseType doc) {
		DocumentCollectionType coll = new DocumentCollectionType();
		coll.addDocument(doc);
		return coll;
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(IOUtils.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			if (pair.length() > 0) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode((eq < 0) ? pair : pair.substring(0, eq), "UTF-8");
				form.put(name, (eq < 0) ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	/**
	 * The parts of a multipart/form-data body by name.
	 */
	private static Map<String, Part> multipart(HttpExchange exchange) throws IOException {
		Map<String, Part> parts = new LinkedHashMap<String, Part>();
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		Matcher m = BOUNDARY.matcher((contentType != null) ? contentType : "");
		if (!m.find()) {
			return parts;
		}
		byte[] delimiter = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		// A CRLF in front lets the first delimiter match like the others.
		byte[] data = concat("\r\n".getBytes(StandardCharsets.ISO_8859_1), IOUtils.toByteArray(exchange.getRequestBody()));
		int pos = indexOf(data, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 2 > data.length || (data[start] == '-' && data[start + 1] == '-')) {
				break;
			}
			start += 2;
			int next = indexOf(data, delimiter, start);
			int bodyStart = indexOf(data, headerEnd, start);
			if (next < 0 || bodyStart < 0 || bodyStart > next) {
				break;
			}
			Part part = new Part(new String(data, start, bodyStart - start, StandardCharsets.UTF_8), Arrays.copyOfRange(data, bodyStart + headerEnd.length, next));
			if (part.name != null) {
				parts.put(part.name, part);
			}
			pos = next;
		}
		return parts;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/**
	 * A created or updated document's id as a JSON string.
	 */
	private void sendId(HttpExchange exchange, String id) throws IOException {
		send(exchange, 200, mapper.writeValueAsString(id));
	}

	private void sendError(HttpExchange exchange, int status, String message) throws IOException {
		ObjectNode error = mapper.createObjectNode();
		error.put("message", message);
		send(exchange, status, mapper.writeValueAsString(error));
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/**
	 * A signed-in user; every call of the session runs with these credentials.
	 */
	private static class Session {
		final String username;
		final String password;
		long lastUsed;

		Session(String username, String password, long lastUsed) {
			this.username = username;
			this.password = password;
			this.lastUsed = lastUsed;
		}

		boolean expired(long now) {
			return now - lastUsed > SESSION_MINUTES * 60 * 1000L;
		}
	}

	private static class Part {
		final String name;
		final String fileName;
		final String contentType;
		final byte[] data;

		Part(String headers, byte[] data) {
			Matcher name = PART_NAME.matcher(headers);
			Matcher fileName = PART_FILENAME.matcher(headers);
			String type = null;
			for (String line : headers.split("\r\n")) {
				if (line.toLowerCase().startsWith("content-type:")) {
					type = line.substring("content-type:".length()).trim();
				}
			}
			this.name = name.find() ? name.group(1) : null;
			this.fileName = fileName.find() ? fileName.group(1) : null;
			this.contentType = type;
			this.data = data;
		}
	}
}
