// Stand-in for the back office server behind the document and security web services: an in-process document store, one per host URL.
package net.torterex.gdf.ws.proxy;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import net.torterex.gdf.data.BinaryFilterExpressionType;
import net.torterex.gdf.data.CaseTemplateRefType;
import net.torterex.gdf.data.CaseTemplateType;
import net.torterex.gdf.data.CaseType;
import net.torterex.gdf.data.ConjunctionListType;
import net.torterex.gdf.data.DocumentBaseRefType;
import net.torterex.gdf.data.DocumentBaseType;
import net.torterex.gdf.data.DocumentCollectionType;
import net.torterex.gdf.data.DocumentFilterType;
import net.torterex.gdf.data.FileAttachmentType;
import net.torterex.gdf.data.FilterExpressionType;
import net.torterex.gdf.data.FlexibleDataRowType;
import net.torterex.gdf.data.FlexibleDataSetType;
import net.torterex.gdf.data.ListType;
import net.torterex.gdf.data.ListValueRefType;
import net.torterex.gdf.data.ListValueType;
import net.torterex.gdf.data.MetaDataType;
import net.torterex.gdf.data.UserType;
import net.torterex.gdf.data.types.DeleteStatusType;
import net.torterex.gdf.data.types.HiddenStatusType;
import net.torterex.gdf.exceptions.GdfServiceException;
import net.torterex.util.json.JsonSerializer;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A back office is keyed by its base URL: the endpoint hostname the services' paths are appended to
 * ("http://host/gopro/" for ".../services/DocumentService" and ".../WebServices/Gdf/SecurityWebService.asmx").
 * Only opened back offices answer. It keeps copies of the documents, gives new documents a UUID,
 * keeps their parent chain and creation/modified times, numbers new cases, and answers filters and
 * header queries by the documents' property values. Users are user documents (form type 1017) with
 * a password kept apart.
 * <p>
 * Seeding: {@link #load(InputStream)}, or the file named by the system property "standin.seed",
 * read on first use. Format:
 * <pre>
 * {"backOffices": [{"url": "http://localhost:8080/gopro/",
 *   "users": [{"password": "...", "user": {"_loginName": "...", "_subject": "...", "_name": {"_firstName": "...", "_lastName": "..."}}}],
 *   "documents": [{"_type": "ListType", "_key": "CaseStatuses", "_listEntries": [{"_name": "Open"}], "_defaultValue": {"_name": "Open"}},
 *                 {"_type": "CaseTemplateType", "_subject": "...", "_description": "..."},
 *                 {"_type": "CategoryType", "_ID": "...", "_parentID": "...", "_subject": "..."}]}]}
 * </pre>
 * "url" may also be a list of base URLs, each opened with the same users and documents. Seeded
 * documents keep a given "_ID"; list entries without one get a UUID and a default value given by
 * name gets the entry's id.
 */
public class BackOffice {
	private static final Logger logger = Logger.getLogger(BackOffice.class);

	public static final String NULL_ID = "00000000-0000-0000-0000-000000000000";
	public static final String SEED_PROPERTY = "standin.seed";

	private static final String[] SERVICE_PATHS = { "WebServices/Gdf/BaseDocumentWebService.asmx", "WebServices/Gdf/SecurityWebService.asmx",
			"services/DocumentService", "services/SecurityService" };
	/** Columns a header query returns before the load columns when loadDefaultColumns is on. */
	private static final String[] DEFAULT_COLUMNS = { "_subject" };
	private static final String COLUMN_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
	private static final String[] DATE_PATTERNS = { "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
			"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd" };

	private static final Map<String, BackOffice> backOffices = new HashMap<String, BackOffice>();
	private static boolean seedRead = false;

	private final String url;
	private final Map<String, DocumentBaseType> documents = new LinkedHashMap<String, DocumentBaseType>();
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final JsonSerializer json = new JsonSerializer();
	private long lastStamp = 0;
	private int caseSequence = 0;

	private BackOffice(String url) {
		this.url = url;
	}

	/**
	 * The back office at the URL's base, created empty when there is none yet.
	 */
	public static synchronized BackOffice open(String url) {
		readSeed();
		String base = baseUrl(url);
		BackOffice bo = backOffices.get(base);
		if (bo == null) {
			bo = new BackOffice(base);
			backOffices.put(base, bo);
		}
		return bo;
	}

	/**
	 * The back office at the URL's base, or null when none was opened.
	 */
	public static synchronized BackOffice get(String url) {
		readSeed();
		return backOffices.get(baseUrl(url));
	}

	/**
	 * Opens the back offices of a seed document and adds its users and documents.
	 */
	public static void load(InputStream in) throws IOException {
		JsonNode root = new ObjectMapper().readTree(in);
		JsonSerializer json = new JsonSerializer();
		for (JsonNode node : root.path("backOffices")) {
			JsonNode urls = node.path("url");
			for (JsonNode url : urls.isArray() ? urls : Collections.singletonList(urls)) {
				BackOffice bo = open(url.asText());
				try {
					for (JsonNode user : node.path("users")) {
						bo.addUser(json.deserialize(user.path("user").toString(), UserType.class), user.path("password").asText());
					}
					for (JsonNode doc : node.path("documents")) {
						DocumentBaseType d = json.deserialize(doc.toString(), DocumentBaseType.class);
						bo.seed(d);
					}
				} catch (GdfServiceException ex) {
					throw new IOException("Seed of " + bo.url + ": " + ex.getMessage(), ex);
				}
			}
		}
	}

	private static void readSeed() {
		if (seedRead) {
			return;
		}
		seedRead = true;
		String file = System.getProperty(SEED_PROPERTY);
		if (file != null) {
			try (InputStream in = new FileInputStream(file)) {
				load(in);
			} catch (IOException ex) {
				logger.error("Could not read the back office seed " + file, ex);
			}
		}
	}

	static String baseUrl(String url) {
		for (String path : SERVICE_PATHS) {
			if (url.endsWith(path)) {
				return url.substring(0, url.length() - path.length());
			}
		}
		return url;
	}

	/**
	 * Stores the user document and the password its login name signs in with.
	 */
	public synchronized String addUser(UserType profile, String password) throws GdfServiceException {
		String loginName = (String) PropertyPath.get(profile, "_loginName");
		if (loginName == null || passwords.containsKey(loginName.toLowerCase())) {
			throw new GdfServiceException("Missing or existing login name: " + loginName);
		}
		String id = store(profile, newId());
		passwords.put(loginName.toLowerCase(), password);
		return id;
	}

	/**
	 * Publishes a document to a target such as "Self Service" (its "_publishTos"), as a case worker
	 * does; this counts as a modification.
	 */
	public synchronized void publish(String documentId, String target) throws GdfServiceException {
		DocumentBaseType doc = find(documentId);
		@SuppressWarnings("unchecked")
		List<String> publishTos = (List<String>) PropertyPath.get(doc, "_publishTos");
		publishTos.add(target);
		PropertyPath.set(doc, "_modifiedDate", stamp());
	}

	/**
	 * Marks a document deleted, as a case worker does.
	 */
	public synchronized void delete(String documentId) throws GdfServiceException {
		DocumentBaseType doc = find(documentId);
		PropertyPath.set(doc, "_deleted", true);
		PropertyPath.set(doc, "_modifiedDate", stamp());
	}

	/**
	 * Creates documents that arrive through the broker. They carry the sender's ids; each gets a new
	 * id, and parent ids and references pointing at another document of the batch are turned into
	 * that document's new id. Returns the stored documents in order.
	 */
	public synchronized DocumentCollectionType deliver(DocumentCollectionType coll) throws GdfServiceException {
		final Map<String, String> newIds = new HashMap<String, String>();
		List<DocumentBaseType> copies = new ArrayList<DocumentBaseType>();
		for (DocumentBaseType doc : coll.getDocuments()) {
			FormTypes.of(doc);
			if (doc.getID() != null) {
				newIds.put(doc.getID().toLowerCase(), newId());
			}
			copies.add(copy(doc));
		}
		for (DocumentBaseType doc : copies) {
			for (String name : new String[] { "_parentID", "_topParentID" }) {
				String id = (String) PropertyPath.get(doc, name);
				if (id != null && newIds.containsKey(id.toLowerCase())) {
					PropertyPath.set(doc, name, newIds.get(id.toLowerCase()));
				}
			}
			String parentId = (String) PropertyPath.get(doc, "_parentID");
			if (isValid(parentId) && !newIds.containsValue(parentId)) {
				find(parentId);
			}
			PropertyPath.visit(doc, new PropertyPath.Visitor() {
				@Override
				public void visit(Object o) {
					if (o instanceof DocumentBaseRefType) {
						DocumentBaseRefType ref = (DocumentBaseRefType) o;
						if (ref.getID() != null && newIds.containsKey(ref.getID().toLowerCase())) {
							ref.setID(newIds.get(ref.getID().toLowerCase()));
						}
					}
				}
			});
		}
		DocumentCollectionType stored = new DocumentCollectionType();
		for (DocumentBaseType doc : copies) {
			String id = (doc.getID() != null) ? newIds.get(doc.getID().toLowerCase()) : newId();
			stored.addDocument(copy(find(store(doc, id))));
		}
		return stored;
	}

	// ----------------------------------------------------------------------------------------------
	// What the services call

	synchronized UserType authenticate(String loginName, String password) throws GdfServiceException {
		String known = (loginName != null) ? passwords.get(loginName.toLowerCase()) : null;
		if (known == null || !known.equals(password)) {
			throw new GdfServiceException("Invalid user name or password");
		}
		for (DocumentBaseType doc : documents.values()) {
			if (doc instanceof UserType && loginName.equalsIgnoreCase((String) PropertyPath.get(doc, "_loginName"))) {
				return copy((UserType) doc);
			}
		}
		throw new GdfServiceException("No user profile for " + loginName);
	}

	/**
	 * A new document of the form type with the null id, under the parent when one is given. A case
	 * initiated from a template takes the template's subject, category, status, responsible employee,
	 * organization unit and metadata; a case, folder, memo or external document without a status
	 * gets the default value of its status list.
	 */
	synchronized DocumentCollectionType initiate(String parentId, int formType, String templateId) throws GdfServiceException {
		DocumentBaseType doc = FormTypes.create(formType);
		doc.setID(NULL_ID);
		if (isValid(parentId)) {
			DocumentBaseType parent = find(parentId);
			PropertyPath.set(doc, "_parentID", parent.getID());
			PropertyPath.set(doc, "_topParentID", topParentOf(parent));
		}
		if (doc instanceof CaseType && isValid(templateId)) {
			DocumentBaseType found = find(templateId);
			if (!(found instanceof CaseTemplateType)) {
				throw new GdfServiceException("Not a case template: " + templateId);
			}
			CaseTemplateType template = copy((CaseTemplateType) found);
			doc.setSubject(template.getSubject());
			for (String name : new String[] { "_category", "_status", "_responsibleEmployee", "_organizationUnit" }) {
				PropertyPath.set(doc, name, PropertyPath.get(template, name));
			}
			for (MetaDataType meta : template.getMetaDataEntries()) {
				doc.addMetaDataEntry(meta);
			}
			CaseTemplateRefType ref = new CaseTemplateRefType();
			ref.setID(template.getID());
			ref.setName(template.getSubject());
			((CaseType) doc).setCaseTemplate(ref);
		}
		String statusList = statusListOf(formType);
		if (statusList != null && PropertyPath.get(doc, "_status") == null) {
			ListType list = findList(statusList);
			if (list != null && list.getDefaultValue() != null) {
				PropertyPath.set(doc, "_status", copy(list.getDefaultValue()));
			}
		}
		DocumentCollectionType coll = new DocumentCollectionType();
		coll.addDocument(doc);
		return coll;
	}

	synchronized DocumentCollectionType getDocuments(DocumentFilterType filter) throws GdfServiceException {
		DocumentCollectionType coll = new DocumentCollectionType();
		for (DocumentBaseType doc : select(filter)) {
			DocumentBaseType copy = copy(doc);
			if (!filter.isLoadBinaryData()) {
				PropertyPath.visit(copy, new PropertyPath.Visitor() {
					@Override
					public void visit(Object o) {
						if (o instanceof FileAttachmentType) {
							((FileAttachmentType) o).setStream(null);
						}
					}
				});
			}
			coll.addDocument(copy);
		}
		return coll;
	}

	synchronized FlexibleDataSetType getDocumentHeaders(DocumentFilterType filter) throws GdfServiceException {
		List<String> columns = new ArrayList<String>();
		if (filter.isLoadDefaultColumns()) {
			Collections.addAll(columns, DEFAULT_COLUMNS);
		}
		columns.addAll(filter.getLoadColumns());
		FlexibleDataSetType result = new FlexibleDataSetType();
		for (DocumentBaseType doc : select(filter)) {
			FlexibleDataRowType row = new FlexibleDataRowType();
			row.setID(doc.getID());
			row.setDocumentType(FormTypes.of(doc));
			for (String column : columns) {
				List<Object> values = PropertyPath.values(doc, column);
				row.addColumnValue(values.isEmpty() ? "" : text(values.get(0)));
			}
			result.getData().addRow(row);
		}
		return result;
	}

	synchronized String[] create(DocumentCollectionType coll) throws GdfServiceException {
		for (DocumentBaseType doc : coll.getDocuments()) {
			FormTypes.of(doc);
			String parentId = (String) PropertyPath.get(doc, "_parentID");
			if (isValid(parentId)) {
				find(parentId);
			}
		}
		List<String> ids = new ArrayList<String>();
		for (DocumentBaseType doc : coll.getDocuments()) {
			ids.add(store(doc, newId()));
		}
		return ids.toArray(new String[ids.size()]);
	}

	/**
	 * Replaces each document by id. The parent chain, the creation time, the publish targets and the
	 * delete/hidden flags stay as stored; the modified time is set.
	 */
	synchronized String[] update(DocumentCollectionType coll) throws GdfServiceException {
		for (DocumentBaseType doc : coll.getDocuments()) {
			DocumentBaseType stored = find(doc.getID());
			if (stored.getClass() != doc.getClass()) {
				throw new GdfServiceException("Document " + doc.getID() + " is a " + stored.getClass().getSimpleName() + ", not a " + doc.getClass().getSimpleName());
			}
		}
		List<String> ids = new ArrayList<String>();
		for (DocumentBaseType doc : coll.getDocuments()) {
			DocumentBaseType stored = find(doc.getID());
			DocumentBaseType copy = copy(doc);
			for (String name : new String[] { "_ID", "_parentID", "_topParentID", "_creationDate", "_publishTos", "_deleted", "_hidden" }) {
				PropertyPath.set(copy, name, PropertyPath.get(stored, name));
			}
			PropertyPath.set(copy, "_modifiedDate", stamp());
			documents.put(stored.getID().toLowerCase(), copy);
			ids.add(stored.getID());
		}
		return ids.toArray(new String[ids.size()]);
	}

	// ----------------------------------------------------------------------------------------------
	// Store

	private void seed(DocumentBaseType doc) throws GdfServiceException {
		FormTypes.of(doc);
		String parentId = (String) PropertyPath.get(doc, "_parentID");
		if (isValid(parentId)) {
			find(parentId);
		}
		store(doc, (isValid(doc.getID()) && !NULL_ID.equals(doc.getID())) ? doc.getID() : newId());
	}

	/**
	 * Stores a copy under the id with its top parent, its times and, for a case, its numbers.
	 */
	private String store(DocumentBaseType doc, String id) throws GdfServiceException {
		DocumentBaseType copy = copy(doc);
		copy.setID(id);
		String parentId = (String) PropertyPath.get(copy, "_parentID");
		if (isValid(parentId)) {
			DocumentBaseType parent = find(parentId);
			PropertyPath.set(copy, "_parentID", parent.getID());
			PropertyPath.set(copy, "_topParentID", topParentOf(parent));
		}
		Date now = stamp();
		if (PropertyPath.get(copy, "_creationDate") == null) {
			PropertyPath.set(copy, "_creationDate", now);
		}
		PropertyPath.set(copy, "_modifiedDate", now);
		if (copy instanceof CaseType) {
			CaseType c = (CaseType) copy;
			if (!isValid(c.getCaseNumber())) {
				c.setCaseNumber(String.format("%d-%06d", Calendar.getInstance().get(Calendar.YEAR), ++caseSequence));
			}
			if (!isValid((String) PropertyPath.get(c, "_documentNumber"))) {
				c.setDocumentNumber(c.getCaseNumber());
			}
		}
		if (copy instanceof ListType) {
			identifyListEntries((ListType) copy);
		}
		documents.put(id.toLowerCase(), copy);
		return id;
	}

	private void identifyListEntries(ListType list) {
		for (ListValueType entry : list.getListEntries()) {
			if (!isValid(entry.getID())) {
				PropertyPath.set(entry, "_ID", newId());
			}
		}
		ListValueRefType def = list.getDefaultValue();
		if (def != null && !isValid(def.getID())) {
			for (ListValueType entry : list.getListEntries()) {
				if (entry.getName() != null && entry.getName().equalsIgnoreCase(def.getName())) {
					def.setID(entry.getID());
				}
			}
		}
	}

	private DocumentBaseType find(String id) throws GdfServiceException {
		DocumentBaseType doc = (id != null) ? documents.get(id.toLowerCase()) : null;
		if (doc == null) {
			throw new GdfServiceException("Document not found: " + id);
		}
		return doc;
	}

	private ListType findList(String key) {
		for (DocumentBaseType doc : documents.values()) {
			if (doc instanceof ListType && key.equalsIgnoreCase((String) PropertyPath.get(doc, "_key"))) {
				return (ListType) doc;
			}
		}
		return null;
	}

	private static String statusListOf(int formType) {
		switch (formType) {
			case 1005:
				return "CaseStatuses";
			case 1045:
				return "FolderStatuses";
			case 1028:
				return "MemoStatuses";
			case 1025:
				return "DocumentStatuses";
			default:
				return null;
		}
	}

	private static String topParentOf(DocumentBaseType parent) {
		String top = (String) PropertyPath.get(parent, "_topParentID");
		return isValid(top) ? top : parent.getID();
	}

	private static String newId() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Now, but always later than the previous stamp, so "modified after" polls see every change.
	 */
	private Date stamp() {
		lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
		return new Date(lastStamp);
	}

	@SuppressWarnings("unchecked")
	private <T> T copy(T value) throws GdfServiceException {
		try {
			return (T) json.deserialize(json.serialize(value), value.getClass());
		} catch (IOException ex) {
			throw new GdfServiceException("Cannot copy " + value.getClass().getSimpleName(), ex);
		}
	}

	// ----------------------------------------------------------------------------------------------
	// Filters

	private List<DocumentBaseType> select(DocumentFilterType filter) throws GdfServiceException {
		List<DocumentBaseType> found = new ArrayList<DocumentBaseType>();
		for (DocumentBaseType doc : documents.values()) {
			if (!FormTypes.matches(filter.getDocumentFormType(), FormTypes.of(doc))) {
				continue;
			}
			if (DeleteStatusType.NOTDELETED.equals(filter.getDeleteStatus()) && Boolean.TRUE.equals(PropertyPath.get(doc, "_deleted"))) {
				continue;
			}
			if (HiddenStatusType.NOTHIDDEN.equals(filter.getHiddenStatus()) && Boolean.TRUE.equals(PropertyPath.get(doc, "_hidden"))) {
				continue;
			}
			if (!filter.getFilterDocumentIDs().isEmpty() && !containsIgnoreCase(filter.getFilterDocumentIDs(), doc.getID())) {
				continue;
			}
			if (!filter.getFilterParentIDs().isEmpty() && !containsIgnoreCase(filter.getFilterParentIDs(), (String) PropertyPath.get(doc, "_parentID"))) {
				continue;
			}
			if (filter.getCustomFilter() != null && !matches(filter.getCustomFilter(), doc)) {
				continue;
			}
			found.add(doc);
		}
		if (isValid(filter.getSortColumn())) {
			final String column = filter.getSortColumn();
			final boolean descending = filter.isSortDescending();
			Collections.sort(found, new Comparator<DocumentBaseType>() {
				@Override
				public int compare(DocumentBaseType a, DocumentBaseType b) {
					List<Object> va = PropertyPath.values(a, column);
					List<Object> vb = PropertyPath.values(b, column);
					int c;
					if (va.isEmpty() || vb.isEmpty()) {
						c = va.size() - vb.size();
					} else {
						c = compareValues(va.get(0), vb.get(0));
					}
					return descending ? -c : c;
				}
			});
		}
		int from = Math.min(Math.max(filter.getStartRow(), 0), found.size());
		int to = (filter.getRowsCount() > 0) ? Math.min(from + filter.getRowsCount(), found.size()) : found.size();
		return found.subList(from, to);
	}

	private boolean matches(FilterExpressionType expression, DocumentBaseType doc) throws GdfServiceException {
		if (expression instanceof ConjunctionListType) {
			for (FilterExpressionType element : ((ConjunctionListType) expression).getElements()) {
				if (!matches(element, doc)) {
					return false;
				}
			}
			return true;
		}
		BinaryFilterExpressionType binary = (BinaryFilterExpressionType) expression;
		if (binary.getOperator() == null || binary.getPropertyName() == null) {
			throw new GdfServiceException("Filter expression without property or operator");
		}
		for (Object value : PropertyPath.values(doc, binary.getPropertyName())) {
			switch (binary.getOperator()) {
				case EQUAL:
					if (binary.getValue() != null && compare(value, binary.getValue()) == 0) {
						return true;
					}
					break;
				case GREATER:
					if (binary.getValue() != null && compare(value, binary.getValue()) > 0) {
						return true;
					}
					break;
				case LIKE:
					if (binary.getValue() != null && likePattern(String.valueOf(binary.getValue())).matcher(text(value)).matches()) {
						return true;
					}
					break;
				case CONTAINSONE:
					for (String in : binary.getInValues()) {
						if (in != null && compare(value, in) == 0) {
							return true;
						}
					}
					break;
			}
		}
		return false;
	}

	/**
	 * Compares a document value with a filter value: dates as dates (the filter value may be a Date,
	 * epoch milliseconds or an ISO-8601 text), numbers as numbers, anything else as text ignoring case.
	 */
	private static int compare(Object value, Object filterValue) throws GdfServiceException {
		if (value instanceof Date) {
			return ((Date) value).compareTo(toDate(filterValue));
		}
		if (value instanceof Number) {
			try {
				return Double.compare(((Number) value).doubleValue(), Double.parseDouble(String.valueOf(filterValue)));
			} catch (NumberFormatException ex) {
				throw new GdfServiceException("Not a number: " + filterValue);
			}
		}
		return text(value).compareToIgnoreCase(String.valueOf(filterValue));
	}

	private static int compareValues(Object a, Object b) {
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).compareTo((Date) b);
		}
		if (a instanceof Number && b instanceof Number) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		return text(a).compareToIgnoreCase(text(b));
	}

	private static Date toDate(Object value) throws GdfServiceException {
		if (value instanceof Date) {
			return (Date) value;
		}
		if (value instanceof Number) {
			return new Date(((Number) value).longValue());
		}
		try {
			return DateUtils.parseDate(String.valueOf(value), DATE_PATTERNS);
		} catch (ParseException ex) {
			throw new GdfServiceException("Not a date: " + value);
		}
	}

	/**
	 * "*" (or "%") matches any text; the match ignores case.
	 */
	private static Pattern likePattern(String like) {
		StringBuilder regex = new StringBuilder();
		String[] parts = like.split("[*%]", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				regex.append(".*");
			}
			regex.append(Pattern.quote(parts[i]));
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	}

	/**
	 * A value as a column text: dates as "yyyy-MM-dd'T'HH:mm:ssZ", references by name.
	 */
	private static String text(Object value) {
		if (value instanceof Date) {
			return new SimpleDateFormat(COLUMN_DATE_FORMAT).format((Date) value);
		}
		if (value instanceof DocumentBaseRefType) {
			String name = ((DocumentBaseRefType) value).getName();
			return (name != null) ? name : "";
		}
		if (value instanceof Enum) {
			return ((Enum<?>) value).name();
		}
		return String.valueOf(value);
	}

	private static boolean containsIgnoreCase(List<String> list, String value) {
		if (value != null) {
			for (String s : list) {
				if (value.equalsIgnoreCase(s)) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean isValid(String s) {
		return s != null && s.trim().length() > 0;
	}
}
