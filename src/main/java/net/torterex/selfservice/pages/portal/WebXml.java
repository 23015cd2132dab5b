/*
 * Serves the portal's JSON endpoint. A POST carries an action name and a JSON payload, and the
 * code either hands the payload to a named IWebFormQuery handler class or runs one of its built-in
 * actions on cases, documents, collaborators, contacts, messages, tasks and language settings.
 * Actions write their results or error elements into one dom4j document rooted at data. org.json
 * then converts that document to JSON, which becomes the whole response. Control runs from doPost
 * into the services (CaseService, UserService, MessageService and others) and back into that
 * element tree. Some actions share state through the HTTP session, such as the chosen contact type
 * and the form language, and GET requests are only redirected.
 */
package net.torterex.selfservice.pages.portal;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.WebContext;
import is.hugvit.bird.WebElementBase;
import is.hugvit.bird.jaas.security.BirdUserPrincipal;
import is.hugvit.net.HttpUtil;
import is.hugvit.util.UID;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.torterex.selfservice.EngineFactory;
import net.torterex.selfservice.ICollaborationLookupProvider;
import net.torterex.selfservice.IRegistrationFilter;
import net.torterex.selfservice.ITwoFactorAuthProvider;
import net.torterex.selfservice.IWebFormQuery;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.communications.MessageHelper;
import net.torterex.selfservice.communications.Messenger;
import net.torterex.selfservice.communications.Translator;
import net.torterex.selfservice.data.AccessControl;
import net.torterex.selfservice.data.AccessControl.AccessControlType;
import net.torterex.selfservice.data.AccessControl.Permission;
import net.torterex.selfservice.data.ApplicationForm;
import net.torterex.selfservice.data.Attachment;
import net.torterex.selfservice.data.AuditLogEntry;
import net.torterex.selfservice.data.AuditLogEntry.Action;
import net.torterex.selfservice.data.AuditLogEntry.DataType;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.Case;
import net.torterex.selfservice.data.CheckoutTicket;
import net.torterex.selfservice.data.Company;
import net.torterex.selfservice.data.Contact;
import net.torterex.selfservice.data.ExternalDocument;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.FormTranslation;
import net.torterex.selfservice.data.Memo;
import net.torterex.selfservice.data.Message;
import net.torterex.selfservice.data.MetaData;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.Reference;
import net.torterex.selfservice.data.SimpleMessage;
import net.torterex.selfservice.data.StatusList;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.data.Task;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.targetgroup.TargetGroup;
import net.torterex.selfservice.data.targetgroup.TargetGroupUser;
import net.torterex.selfservice.exceptions.CaseException;
import net.torterex.selfservice.exceptions.CommunicationException;
import net.torterex.selfservice.exceptions.DocumentSecurityException;
import net.torterex.selfservice.exceptions.FormQueryException;
import net.torterex.selfservice.exceptions.MessageException;
import net.torterex.selfservice.exceptions.RegistrationException;
import net.torterex.selfservice.exceptions.SaveConflictException;
import net.torterex.selfservice.exceptions.TargetGroupException;
import net.torterex.selfservice.exceptions.UserException;
import net.torterex.selfservice.exceptions.UserLookupException;
import net.torterex.selfservice.filters.DocumentSearchFilter;
import net.torterex.selfservice.filters.DocumentSearchFilter.DeletionStatus;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.services.LogService;
import net.torterex.selfservice.services.MessageService;
import net.torterex.selfservice.services.SearchService;
import net.torterex.selfservice.services.TargetgroupService;
import net.torterex.selfservice.services.TaskService;
import net.torterex.selfservice.services.UserService;
import net.torterex.selfservice.servlets.UploadListener;
import net.torterex.selfservice.util.BaseDocumentUtil;
import net.torterex.selfservice.util.CaseExportUtil;
import net.torterex.selfservice.util.CollaborationHelper;
import net.torterex.selfservice.util.CollaborationHelper.CollaborationRestriction;
import net.torterex.selfservice.util.CollaborationHelper.Collaborator;
import net.torterex.selfservice.util.DocumentSecurityUtil;
import net.torterex.selfservice.util.Dom4JUtil;
import net.torterex.selfservice.util.LocaleUtil;
import net.torterex.selfservice.util.PBKDF2PasswordUtil;
import net.torterex.selfservice.util.PageUtil;
import net.torterex.selfservice.util.StringUtil;
import net.torterex.selfservice.util.ThreadContext;
import net.torterex.selfservice.util.WebSecurityUtil;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.json.XML;

/**
 * Holds no instance fields, only static constants, so all per-request data lives in locals of
 * doPost and in the HTTP session.
 */
public class WebXml extends WebElementBase {
	
	/**
	 * Read once at class load; the same charset is named in the content-type header and used to
	 * encode the JSON bytes, so the two always agree.
	 */
	private static final String ENCODING_CHARSET = SelfServiceEngine.getEncoding();
	/**
	 * Receives the trace of the request content type and the errors logged by the collaborator
	 * lookup, the duplicate search and deadline parsing.
	 */
	private static final Logger logger = Logger.getLogger(WebXml.class);

	/**
	 * GET carries no action: after the no-cache headers are set, the client is redirected to
	 * home.html, and a failed redirect surfaces as a BirdException.
	 */
	@Override
	public void doGet(WebContext context) throws BirdException {
		setNoCacheHeaders(context);
		try {
			PageUtil.redirect(context, "home.html");
			return;
		} catch (IOException ex) {
			throw new BirdException(ex);
		}
	}

	/**
	 * Single entry point for all actions. The flow is: optional origin check, resolve the
	 * logged-in user, parse the JSON payload, dispatch on _class or on the action parameter, then
	 * serialize the data element to JSON. Failures inside an action normally become an error
	 * element in a normal reply rather than an HTTP error; a missing user or a failure while
	 * writing the response escapes as BirdException.
	 */
	@SuppressWarnings("unchecked")
	public void doPost(WebContext context) throws BirdException {
		//	Validate the request origin
		if ("true".equalsIgnoreCase(SelfServiceEngine.getConfig("web.security.csfr"))) {
			// Runs only when the web.security.csfr setting equals true in any letter case; any
			// other value, or no value, skips the check.
			WebSecurityUtil.validateOrigin(context.getRequest());
		}
		setNoCacheHeaders(context);
		User user = null;

		try {
			// The user is resolved from the container principal's name; getUserPrincipal() is used
			// without a null check, so the request is expected to be authenticated.
			user = UserService.getUserByUsername(context.getRequest().getUserPrincipal().getName());
			if (user == null) {
				throw new BirdException("Access denied, no valid user was found.");
			}
		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		}

		String postaction = context.getRequest().getParameter("action");
		// Taken once here; the userlanguage action adds its cookie to this same response, and the
		// final JSON is written to it.
		HttpServletResponse res = context.getResponseExclusive();

		OutputFormat format = OutputFormat.createCompactFormat();
		format.setEncoding(ENCODING_CHARSET);
		format.setSuppressDeclaration(false);
		format.setOmitEncoding(false);
		Document doc = new DocumentFactory().createDocument();

		// Every action appends to this element; its name becomes the single top-level key of the
		// reply, e.g. {"data":{"status":"success"}}.
		Element root = doc.addElement("data");
		// Passed to XML.toJSONObject at the end: when true, element texts stay JSON strings, so a
		// value like 123 is returned as "123" rather than the number 123. It is switched on by a
		// true _strings flag in the payload.
		boolean keepStrings = false;

		// Without an action parameter nothing is parsed, and the reply carries only the Invalid
		// request error.
		if (postaction != null) {
			try {
				if (logger.isTraceEnabled()) {
					logger.trace("Content type: " + context.getRequest().getContentType());
				}

				JSONObject jo = new JSONObject();
				//	Check if we have JSON data submitted as content to the request
				if (context.getRequest().getContentType() != null &&
						context.getRequest().getContentType().startsWith("application/json")) {
					try {
						// The request body is read as one JSON object. A malformed body raises
						// JSONException, which the outer catch turns into an error element; an
						// IOException is rethrown as IllegalArgumentException and reported the
						// same way.
						JSONTokener tokener = new JSONTokener(context.getRequest().getInputStream());
						jo = new JSONObject(tokener);
					} catch (IOException ex) {
						throw new IllegalArgumentException("JSON data was submitted with the request.");
					}
				} else {
					//	try to load the parameter "data", needed for multipart form data submissions
					String JSON = context.getRequest().getParameter("data");
					// An absent or empty data parameter stops the request here; the message
					// reaches the client through the IllegalArgumentException catch at the end.
					if (!StringUtil.isValid(JSON)) {
						throw new IllegalArgumentException("No data was submitted with the request.");
					}
					jo = new JSONObject(JSON);
				}

				// _class names a handler class; when it is present it takes precedence over every
				// built-in action below, and the action value is passed to the handler unchanged.
				String className = null;
				if (jo.has("_class")) {
					className = jo.getString("_class");
				}
				if (jo.has("_strings") && jo.getBoolean("_strings")) {
					keepStrings = true;
				}

				if (StringUtil.isValid(className)) {
					// Loaded before the attempt so both catch blocks can prefix their messages
					// with localized text from portal.exception.
					ResourceBundle rb = LocaleUtil.getResourceBundle("portal.exception", context.getRequest());
					try {
						//	Only handler classes may be instantiated
						Class<?> handlerClass = Class.forName(className, false, WebXml.class.getClassLoader());
						if (!IWebFormQuery.class.isAssignableFrom(handlerClass)) {
							throw new ClassCastException(className);
						}
						// newInstance needs an accessible no-argument constructor; the handler
						// receives the web context first, then writes its own output into root for
						// the given action and payload.
						IWebFormQuery handler = (IWebFormQuery)handlerClass.newInstance();
						handler.setContext(context);
						handler.doAction(root, postaction, jo);
					} catch (FormQueryException ex) {
						// Errors raised as FormQueryException get the ex.handler prefix; every
						// other failure (unknown class, wrong type, failed construction or a
						// runtime error inside doAction) reaches the next catch.
						String exceptionText = LocaleUtil.getStringSafe(rb, "ex.handler", "portal.exception");
						root.addElement("error").setText(exceptionText + ": " + ex.getMessage());
					} catch (Exception ex) {
						//	Handle Signature module in a special case.
						if ("net.torterex.selfservice.signing.webquery.SignatureQuery".equals(className)) {
							// For this one class name a fixed text replaces the class-loader
							// message, whatever the actual exception was.
							root.addElement("error").setText("The Signature module is not installed.");
						} else {
							String exceptionText = LocaleUtil.getStringSafe(rb, "ex.classloader", "portal.exception");
							// The message embeds the class name and exception text around a
							// literal <br/>, which reaches the client as text inside the JSON
							// string.
							root.addElement("error").setText(exceptionText + ": " + className + ". <br/>Message: " + ex.getMessage());
						}
					}
				}
				else if ("subdocuments".equals(postaction)) {
					// Lists a case's live documents oldest first and, for cases that allow
					// secondary procedures, each child case with its own documents. Nothing is
					// written when case_id is missing.
					try {
						if (jo.has("case_id")) {
							String caseId = jo.getString("case_id");

							String viewName = null;
							if (jo.has("view")) {
								viewName = jo.getString("view");
								// The view value is echoed back in the reply before any lookup.
								root.addElement("view").setText(viewName);
							}
							//	Get the parent case, if the 'view' is equal to 'response'
							if (viewName != null && viewName.equals("response")) {
								// With view=response the id refers to a sub document, and its case
								// id replaces caseId so the listing covers the owning case. If no
								// sub document has that id, caseId is used as given.
								SubDocument sub = CaseService.getSubDocument(caseId, false);
								if (sub != null) {
									caseId = sub.getCaseId();
								}
							}

							List<SubDocument> list = new ArrayList<SubDocument>();
							BaseCase bc = CaseService.getCase(caseId);
							//	If this is the Case Container, load the documents by the Id of the loaded case
							if (bc != null && bc instanceof Case) {
								list = CaseService.getCaseDocuments(bc.getId(), false);
							} else {
								list = CaseService.getCaseDocuments(caseId, false);
							}
							//	Remove all deleted documents and sort it by date created, ascending
							BaseDocumentUtil.removeDeletedDocuments(list);
							Collections.sort(list, new SubDocumentCreationDateComparator());

							root.addElement("case_id").setText(caseId);
							if (bc != null) {
								// shared is true for company cases and for every Case container,
								// whether or not anyone else has access; the element is omitted
								// when the case was not found.
								boolean isSharedCase = bc.isCompanyCase() || bc instanceof Case;
								root.addElement("shared").setText(String.valueOf(isSharedCase));
							}
							Element el = root.addElement("documents");
							for (SubDocument sub : list) {
								el.add(sub.getXml());
							}

							//	Check if it is a form case and if the Form Template is set to
							//	allow for secondary procedures to be executed.
							//	If so, get the Child Cases
							boolean isSecondary = false;
							// Child cases are looked up for a FormCase when its template enables
							// secondary procedures, and always for a Case container; other case
							// types, and a case that was not found, skip the child listing.
							if (bc instanceof FormCase) {
								FormTemplate ft = FormService.getFormTemplate(
										((FormCase)bc).getFormtemplateId(), false
										);
								isSecondary = ft.isSecondaryEnabled();
							} else if (bc instanceof Case) {
								isSecondary = true;
							}

							if (isSecondary) {
								// The cases element is added only when at least one child exists;
								// each child element receives its own documents element holding
								// its live documents.
								List<BaseCase> childCases = CaseService.getCasesByParentId(bc.getId());
								if (!childCases.isEmpty()) {
									Element elc = root.addElement("cases");
									for (BaseCase childCase : childCases) {
										Element elChildCase = childCase.getXml();
										Element elChildCaseDocs = elChildCase.addElement("documents");

										List<SubDocument> childDocumentList = CaseService.getCaseDocuments(childCase.getId(), false);
										//	Remove all deleted documents and sort it by date created, ascending
										BaseDocumentUtil.removeDeletedDocuments(childDocumentList);
										Collections.sort(childDocumentList, new SubDocumentCreationDateComparator());
										
										for (SubDocument sub : childDocumentList) {
											//	Set the parent Id of the sub document to be
											//	equal to the parent case Id. This causes the linking
											//	from the child document to the parent case.
											sub.setCaseId(bc.getId());
											elChildCaseDocs.add(sub.getXml());
										}
										elc.add(elChildCase);
									}
								}
							}
						}

					} catch (SelfServiceException ex) {
						// A service error ends the listing; elements already appended to root stay
						// in the reply next to the error.
						root.addElement("error").setText(ex.getMessage());
					}
				} else if ("twofactor-enable".equals(postaction)) {
					// Enrols the current user with the two-factor provider, using the account's
					// stored email and mobile number and the submitted country code. The
					// provider's returned user id and an enabled flag are then stored as user
					// metadata.
					try {
						if (jo.has("countrycode")) {
							String countryCode = jo.getString("countrycode");
							String mobileNumber = user.getMobilephoneNumber();
							String email = user.getEmail();
							
							//	Get custom Engine for Two Factor authentication
							ITwoFactorAuthProvider client = EngineFactory.getCustomEngine(ITwoFactorAuthProvider.class);
							//	Set API key
							client.setApiKey(SelfServiceEngine.getConfig("security.twofactor.apikey"));
							
							try {
								String userId = client.createUser(email, mobileNumber, countryCode);
								
								//	Create metadata
								List<MetaData> metaList = new ArrayList<MetaData>(2);
								// Two entries are written: twofactor.userid holds the provider's
								// id, and authentication.twofactor is set to true, both
								// referencing the user. If the second write fails, the first stays
								// stored and no status element is added.
								metaList.add(new MetaData("twofactor.userid", userId, user.getId()));
								metaList.add(new MetaData("authentication.twofactor", "true", user.getId()));
								for (MetaData meta : metaList) {
									meta.setReferenceId(user.getId());
									ConfigService.createMetaData(meta);
								}
								root.addElement("status").setText("success");
							} catch (Exception ex) {
								root.addElement("error").setText(ex.getMessage());
							}

						} else {
							root.addElement("error").setText("Country code is missing");
						}

					} catch (Exception ex) {
						root.addElement("error").setText(ex.getMessage());
					}

				}
				else if ("updatepassword".equals(postaction)) {					
					// These three reads sit outside the try, so a missing key raises
					// JSONException, and the outer catch reports it.
					String currentPassword = jo.getString("oldpass");
					String newPassword = jo.getString("newpass");
					String newPassword2 = jo.getString("newpass2");

					try {
						ResourceBundle rb = LocaleUtil.getResourceBundle("portal.exception", context.getRequest());
						//	Validate current password
						if (!PBKDF2PasswordUtil.matchesPassword(currentPassword, user)) {							
							throw new SelfServiceException(rb.getString("user.invalidpass"));
						}
						// Both new entries must be non-empty, and then equal; the user.passlength
						// text is used for the empty case.
						if (!StringUtil.isValid(newPassword) || !StringUtil.isValid(newPassword2) ) {
							throw new SelfServiceException(rb.getString("user.passlength"));
						}
						if (!newPassword.equals(newPassword2)) {
							throw new SelfServiceException(rb.getString("user.passmismatch"));
						}
						
						IRegistrationFilter registrationFilter = getRegistrationFilter();
						if (registrationFilter != null) {
							// The plain password is set on the user only so the filter's validate
							// can inspect it. It is overwritten with the PBKDF2 hash before
							// updateUser, so only the hash is saved; a RegistrationException stops
							// the branch before the save.
							user.setPassword(newPassword);
							registrationFilter.validate(user);
						}
						
						user.setPassword(PBKDF2PasswordUtil.hashPassword(newPassword));
						user.setTriggerGoProUpdate(false);
						UserService.updateUser(user);

						rb = LocaleUtil.getResourceBundle("portal.messages", context.getRequest());
						//	send notification
						Message m = new Message();
						m.setRecipientId(user.getId());
						m.setSubject(rb.getString("password.subject"));
						m.setBody(Translator.translate(user, rb.getString("password.body")));
						MessageService.createMessage(m);

						rb = LocaleUtil.getResourceBundle("portal.common", context.getRequest());
						root.addElement("status").setText("success");
						root.addElement("message").setText(rb.getString("pro.passupdated"));
					} catch (SelfServiceException ex) {
						root.addElement("error").setText(ex.getMessage());
					} catch (UserException ex) {
						root.addElement("error").setText(ex.getMessage());
					} catch (MessageException ex) {
						root.addElement("error").setText(ex.getMessage());
					} catch (RegistrationException ex) {
						// The exception text is stripped of its class-name prefix before it is
						// shown.
						root.addElement("error").setText(ex.getMessage().replace("net.torterex.selfservice.exceptions.RegistrationException:", ""));
					}
				}
				else if ("uploadedfileinfo".equals(postaction)) {
					// Returns the sub document's XML only when it is an Attachment; other sub
					// document types and unknown ids give the same error.
					try {
						String fileId = jo.getString("file_id");

						SubDocument sub = CaseService.getSubDocument(fileId, false);
						if (sub != null && sub instanceof Attachment) {
							root.add(sub.getXml());
						} else {
							root.addElement("error").setText("No subdocument is available");
						}
					} catch (SelfServiceException ex) {
						root.addElement("error").setText(ex.getMessage());
					}
				} else if ("updatememo".equals(postaction)) {
					// Edits only Memo sub documents; for any other type or an unknown id the
					// branch writes nothing. Subject and body must have content and WRITE
					// permission is checked, both before anything changes.
					try {
						String memoId = jo.getString("id");
						String subject = jo.getString("subject");
						String body = jo.getString("body");

						SubDocument sub = CaseService.getSubDocument(memoId, false);
						//	Update subdocument
						if (sub instanceof Memo) {
							if (!StringUtil.isValid(subject) || !StringUtil.isValid(body)) {
								throw new SelfServiceException("Title and/or body cannot be empty");
							}
							
							DocumentSecurityUtil.validatePermission(sub, user, Permission.WRITE);

							// HTML is stripped from both fields before they are stored; the
							// updated memo's XML is returned with the status.
							sub.setSubject(StringUtil.stripHTML(subject));
							sub.setBody(StringUtil.stripHTML(body));
							sub.setModifiedById(user.getId());
							CaseService.updateSubDocument(sub);

							root.addElement("status").setText("success");
							root.add(sub.getXml());
						}

					} catch (SelfServiceException ex) {
						root.addElement("error").setText(ex.getMessage());
					} catch (DocumentSecurityException ex) {
						root.addElement("error").setText(ex.getMessage());
					} catch (CaseException ex) {
						root.addElement("error").setText(ex.getMessage());
					} catch (SaveConflictException ex) {
						root.addElement("error").setText(ex.getMessage());
					}
				} else if ("creatememo".equals(postaction)) {
					// Creates a memo on the given case. The memo takes the case's sent state, and
					// when it is sent the author is also recorded as completer. parent_id is set
					// only when present and non-empty.
					try {
						String caseId = jo.getString("case_id");
						String title = jo.getString("title");
						String body = jo.getString("text");
						String parentId = jo.has("parent_id") ? jo.getString("parent_id") : null;

						BaseCase bc = CaseService.getCase(caseId);
						if (bc == null) {
							throw new SelfServiceException("The parent case was not found.");
						}

						Memo memo = new Memo();
						memo.setCaseId(bc.getId());
						memo.setSubject(StringUtil.stripHTML(title));
						memo.setBody(StringUtil.stripHTML(body));
						memo.setSent(bc.isSent());
						memo.setCreatedById(user.getId());
						memo.setModifiedById(user.getId());
						if (memo.isSent()) {
							memo.setCompletedById(user.getId());
						}
						if (parentId != null && !"".equals(parentId)) {
							memo.setParentId(parentId);
						}
						//	Copy access rights from Case and add user
						memo.getAccessControlList().addAll(bc.getAccessControlList());
						// Besides every entry copied from the case's ACL, the memo gets a WRITE
						// entry for its author, so the author holds WRITE on the memo whatever the
						// case grants.
						AccessControl acl = new AccessControl();
						acl.setEntityId(user.getId());
						acl.setEntityType(AccessControlType.USER);
						acl.setBitmask(AccessControl.Permission.WRITE.getValue());
						memo.getAccessControlList().add(acl);

						//	Add subdocument
						CaseService.createSubDocument(memo);

						ResourceBundle rb = LocaleUtil.getResourceBundle("portal.jscripts", context.getRequest());
						root.addElement("status").setText("success");
						root.addElement("message").setText(rb.getString("js.memoadded"));
						root.add(memo.getXml());
					} catch (SelfServiceException ex) {
						root.addElement("error").setText(ex.getMessage());
					} catch (CaseException ex) {
						root.addElement("error").setText(ex.getMessage());
					}
				} else if ("deletemessage".equals(postaction)) {
					// READ permission is checked when the message exists; the message is then
					// deleted by id, and the id is echoed back.
					try {
						String messageId = jo.getString("message_id");

						Message message = MessageService.getMessage(messageId);
						if (message != null) {
							DocumentSecurityUtil.validatePermission(message, user, Permission.READ);
						}
						MessageService.deleteMessage(messageId);

						root.addElement("status").setText("success");
						root.addElement("id").setText(messageId);
					} catch (SelfServiceException ex) {
						root.addElement("error").setText(ex.getMessage());
					} catch (DocumentSecurityException ex) {
						root.addElement("error").setText(ex.getMessage());
					} catch (MessageException ex) {
						root.addElement("error").setText(ex.getMessage());
					}
				} else if ("collaborators".equals(postaction)) {
					try {
						// Lists the case's collaborators. With owner=true the case creator is
						// appended, and the entry for the current user is marked with me=true.
						// Nothing is written without cid.
						if (jo.has("cid")) {
							String caseId = jo.getString("cid");
							BaseCase bc = CaseService.getCase(caseId);
							if (bc == null) {
								throw new SelfServiceException("Invalid Case Id!");
							}

							CollaborationHelper helper = new CollaborationHelper(bc);
							List<Collaborator> collaboratorList = helper.getUserList();

							//	Add the case owner to the list, if requested
							if (jo.has("owner") && jo.getBoolean("owner")) {
								// When the current user is the owner, the already loaded user
								// object is reused instead of another lookup.
								if (bc.getCreatedById().equals(user.getId())) {
									collaboratorList.add(new CollaborationHelper(bc).new Collaborator(user, bc));
								} else {
									User caseOwner = UserService.getUser(bc.getCreatedById());
									collaboratorList.add(new CollaborationHelper(bc).new Collaborator(caseOwner, bc));
								}
							}

							for (Collaborator coll : collaboratorList) {
								Element el = coll.getXml();
								if (user.getId().equals(coll.getUserId())) {
									Dom4JUtil.addElement(el, "me", "true");
								}

								root.add(el);
							}

							root.addElement("status").setText("success");
						}
					} catch (SelfServiceException ex) {
						root.addElement("error").setText(ex.getMessage());
					}
				} else if ("removecollaborator".equals(postaction)) {
					try {
						// Removes a collaborator from a FormCase, and only the case creator may do
						// this. A missing cid or uid, an unknown case or a non-form case writes
						// nothing.
						if (jo.has("cid") && jo.has("uid")) {
							String caseId = jo.getString("cid");
							String userId = jo.getString("uid");
							BaseCase bc = CaseService.getCase(caseId);

							if (bc != null && bc instanceof FormCase) {								
								//	Validate that the user is the owner of the form
								if (!bc.getCreatedById().equals(user.getId())) {
									throw new SelfServiceException("You are not authorized to perform this action!");
								}
								CollaborationHelper helper = new CollaborationHelper(bc);
								boolean results = helper.removeCollaborator(userId);
								
								// The custom provider is notified only when a class name is
								// configured under the ICollaborationLookupProvider interface
								// name.
								if (SelfServiceEngine.getConfig(ICollaborationLookupProvider.class.getName()) != null) {
									User collaborator = UserService.getUser(userId);
									EngineFactory.getCustomEngine(ICollaborationLookupProvider.class).onCollaborationEnded(bc, collaborator);
								}
								
								// status reflects removeCollaborator's result, while the UNSHARE
								// audit entry is written in both cases.
								root.addElement("status").setText(results ? "success" : "failure");
								//	Log unshare information
								LogService.createLogEntry(new AuditLogEntry(
										bc.getId(),
										user.getId(),
										DataType.CASE,
										Action.UNSHARE
										));
							}
						}
					} catch (SelfServiceException ex) {
						root.addElement("error").setText(ex.getMessage());
					}
				} else if ("findcollaborator".equals(postaction)) {
					// Finds a user to share a case with. When a custom lookup provider is
					// configured, it alone decides the match from the whole payload; otherwise the
					// input is used as an email, or as a username when it is not a valid email.
					// The reply is success with the user's XML, notfound for a valid email without
					// an account, or an error.
					try {

						ResourceBundle rb = LocaleUtil.getResourceBundle("portal.common", context.getRequest());
						
						boolean isCustomLookup = false;
						
						// Search for the collaborator by user email address
						if (!jo.has("email")) {
							throw new SelfServiceException("No email was specified!");
						}
						// Lowercased before any use, so both the username fallback and the email
						// lookup see the lowered text.
						String inviteEmail = jo.getString("email").toLowerCase();

						User collaborator = null;
						
						try {
							//	Check if another engine provides user lookups
							if (SelfServiceEngine.getConfig(ICollaborationLookupProvider.class.getName()) != null) {
								// isCustomLookup is set before the provider is called, so the
								// built-in lookup below is skipped even if the provider fails. The
								// provider's error is written, and processing continues with no
								// collaborator.
								isCustomLookup = true;
								logger.info("Invoking custom collaboration lookup: " + SelfServiceEngine.getConfig(ICollaborationLookupProvider.class.getName()));
								ICollaborationLookupProvider customLookup = EngineFactory.getCustomEngine(ICollaborationLookupProvider.class);
								collaborator = customLookup.findCollaborator(jo);
							}
						} catch (SelfServiceException ex) {
							logger.error(ex);
							root.addElement("error").setText(ex.getMessage());
						} catch (UserLookupException ex) {
							logger.error(ex);
							root.addElement("error").setText(ex.getMessage());
						}
						
						//	Check if the input is a valid email, and if it is not,
						//	then try to find the user by username
						if (!isCustomLookup) {
							if (!StringUtil.isValidEmail(inviteEmail)) {
								// Example: the input someuser is not an email, so it is looked up
								// as a username. If that account exists and is not deleted, its
								// email replaces the input, and the email lookup below finds it.
								String inviteUsername = inviteEmail;

								User inviteUser = UserService.getUserByUsername(inviteUsername);
								if (inviteUser != null && !inviteUser.isDeleted()) {
									inviteEmail = inviteUser.getEmail();
								}
							}

							if (StringUtil.isValidEmail(inviteEmail)) {
								collaborator = UserService.getUserByEmail(inviteEmail);
							}
						}

						// The case is resolved only after the user search, so a missing or unknown
						// cid is reported after any lookup error already written.
						String caseId = jo.has("cid") ? jo.getString("cid") : null;
						if (caseId == null) {
							throw new SelfServiceException("The case Id is invalid!");
						}
						BaseCase bc = CaseService.getCase(caseId);
						if (bc == null) {
							throw new SelfServiceException("Invalid Case Id!");
						}

						CollaborationHelper helper = new CollaborationHelper(bc);
						//	User found
						if (collaborator != null) {
							// Choosing oneself is rejected with a localized message, or with fixed
							// English text when collab.error.self is absent.
							if (collaborator.getId().equals(user.getId())) {
								String exceptionMessage = rb.containsKey("collab.error.self") ?
										rb.getString("collab.error.self") : "This is your own email, please enter another email.";
								root.addElement("error").setText(exceptionMessage);
							} else if (!collaborator.isDeleted() && collaborator.isVerified()) {
								// An existing collaborator raises an error, so the success
								// elements are not added.
								if (helper.isCollaborationUser(collaborator.getId())) {
									String exceptionMessage = rb.containsKey("collab.error.coll") ?
											String.format(rb.getString("collab.error.coll"), collaborator.getFullname()) : "The user: " + collaborator.getFullname() + " is already marked as a collaborator.";
									throw new SelfServiceException(exceptionMessage);
								}

								String message = LocaleUtil.getStringSafe(rb, "collab.step.user", "portal.common");
								root.addElement("message").addCDATA(message);
								root.addElement("status").setText("success");

								root.add(collaborator.getXml());
							}
							
							// With a custom lookup, each provider restriction whose template id
							// matches the case's template, ignoring case, is appended. A FormCase
							// uses its form template id, and other cases use their case template
							// id.
							if (isCustomLookup) {
								String templateId = bc instanceof FormCase ? ((FormCase)bc).getFormtemplateId() : bc.getCaseTemplateId();
								ICollaborationLookupProvider customLookup = EngineFactory.getCustomEngine(ICollaborationLookupProvider.class);
								List<CollaborationRestriction> restrictions = customLookup.getRestrictions();
								
								if (!restrictions.isEmpty()) {									
									for (CollaborationRestriction cbr : restrictions) {
										if (cbr.getTemplateId().equalsIgnoreCase(templateId)) {
											root.add(cbr.getXml());
										}
									}
								}
							}
						}
						//	No user found with the specified credentials
						else if (StringUtil.isValidEmail(inviteEmail)) {
							//	Check if there is a pending invite for this user
							//	and throw an exception (no second invites allowed)

							if (helper.isPendingInvitation(inviteEmail)) {
								String exceptionMessage = rb.containsKey("collab.error.pending") ?
										String.format(rb.getString("collab.error.pending"), inviteEmail) : "There is already a pending invite for email: " + inviteEmail;
								throw new SelfServiceException(exceptionMessage);
							}

							// Reached for a valid email that has no account and no pending
							// invitation; status notfound marks this outcome.
							String message = LocaleUtil.getStringSafe(rb, "collab.step.notfound", "portal.common");
							root.addElement("message").addCDATA(message);
							root.addElement("status").setText("notfound");
						}
						//	Email address not valid
						else {
							String exceptionMessage = rb.containsKey("collab.error.email") ?
									rb.getString("collab.error.email") : "The email address is not valid, not user was found.";
							root.addElement("error").setText(exceptionMessage);
						}
					} catch (SelfServiceException ex) {
						root.addElement("error").setText(ex.getMessage());
					}
				} else if ("invitecollaboration".equals(postaction)) {
					//	Invite a collaborator that is not a member of the system yet.
					try {
						// Invites an email with no account to a FormCase owned by the current
						// user. A missing email or cid, an unknown case or a non-form case writes
						// nothing.
						String inviteEmail = jo.has("email") ? jo.getString("email").toLowerCase() : null;
						String caseId = jo.has("cid") ? jo.getString("cid") : null;

						if (inviteEmail != null && caseId != null) {
							boolean collaboratorSubmit = jo.has("submit") ? jo.getBoolean("submit") : false;
							String collaboratorAccess = jo.has("access") ? jo.getString("access") : null;

							BaseCase bc = CaseService.getCase(caseId);
							if (bc != null && bc instanceof FormCase) {
								FormCase fc = (FormCase)bc;

								// This bundle is loaded without the request, unlike the other
								// bundles in this method.
								ResourceBundle rb = LocaleUtil.getResourceBundle("portal.common");
								String message = LocaleUtil.getStringSafe(rb, "collab.completed", "portal.common");

								//	Validate that the inviting user is the owner of the form
								if (!fc.getCreatedById().equals(user.getId())) {
									throw new SelfServiceException("You are not authorized to perform this action!");
								}

								//	Check if there is a pending invite for this user
								//	and throw an exception (no second invites allowed)
								CollaborationHelper helper = new CollaborationHelper(fc);
								if (helper.isPendingInvitation(inviteEmail)) {
									String exceptionMessage = rb.containsKey("collab.error.pending") ?
											String.format(rb.getString("collab.error.pending"), inviteEmail) : "There is already a pending invite for email: " + inviteEmail;
									throw new SelfServiceException(exceptionMessage);
								}


								//	Create config data
								MetaData metaInvite = new MetaData("collaboration.invite", inviteEmail);
								// The invitation record gets its id from UID before the data entry
								// is built, because the data JSON stores that id under ref to link
								// the two records.
								metaInvite.setReferenceId(fc.getId());
								metaInvite.setId(UID.getUID());

								//	Create config data entry for meta JSON object
								JSONObject jin = new JSONObject();
								// Example data value: {"email":"…","ref":"<invite
								// id>","access":"write","submit":true}. When access was not
								// submitted, org.json's put with a null value leaves the key out.
								jin.put("email", inviteEmail);
								jin.put("ref", metaInvite.getId());
								jin.put("access", collaboratorAccess);
								jin.put("submit", collaboratorSubmit);
								MetaData metaInviteData = new MetaData("collaboration.invite.data", jin.toString());
								metaInviteData.setReferenceId(fc.getId());

								//	Create collaboration data
								ConfigService.createMetaData(metaInvite);
								ConfigService.createMetaData(metaInviteData);

								//	If this is the first collaborator that is added to the Case,
								//	check out the Application and mark the Case as shared
								if (!fc.isShared()) {

									// First share of the case: a personal, unsent case has its
									// application checked out by the inviter before the case is
									// marked shared. A failed checkout throws before the case
									// update, while the invitation records above are already
									// stored.
									if (!fc.isCompanyCase() && !fc.isSent()) {
										ApplicationForm applicationForm = fc.getApplicationForm();
										//	Check out the application
										CheckoutTicket ticket = CaseService.checkOutDocument(applicationForm.getId(), user.getId());
										if (!ticket.isCheckoutSuccess()) {
											throw new SelfServiceException("Could not check out application");
										}
									}

									//	Update the Case object
									fc.setShared(true);
									CaseService.updateCase(fc);
								}

								root.addElement("status").setText("success");
								root.addElement("message").addCDATA(message);

								//	Send invitation email to Participant
								MessageHelper.sendCollaborationInvite(inviteEmail, user, bc);

								//	Log Share information
								LogService.createLogEntry(new AuditLogEntry(
										fc.getId(),
										user.getId(),
										DataType.CASE,
										Action.SHARE
										));
							}
						}
					} catch (SelfServiceException ex) {
						root.addElement("error").setText(ex.getMessage());
					} catch (CaseException ex) {
						root.addElement("error").setText(ex.getMessage());
					}
				} else if ("collaborate".equals(postaction)) {
					// Grants an existing user access to a case. The FormCase branch is limited to
					// the case creator and covers the application form, the sub documents and,
					// unless a restriction stops inheritance, secondary child cases. The Case
					// branch requires WRITE on the case and covers the case and its documents.
					try {
						String userId = jo.has("uid") ? jo.getString("uid") : null;
						String caseId = jo.has("cid") ? jo.getString("cid") : null;

						if (userId != null && caseId != null) {
							boolean collaboratorSubmit = jo.has("submit") ? jo.getBoolean("submit") : false;
							String collaboratorAccess = jo.has("access") ? jo.getString("access") : null;

							BaseCase bc = CaseService.getCase(caseId);
							if (bc != null && bc instanceof FormCase) {
								User collaborator = UserService.getUser(userId);
								FormCase fc = (FormCase)bc;
								
								// The first provider restriction whose template id matches this
								// case's template, ignoring case, is used. Without a configured
								// provider, restriction stays null and no limits apply.
								CollaborationRestriction restriction = null;
								//	Check if a custom engine was specified for orchestrating collaboration rules
								if (SelfServiceEngine.getConfig(ICollaborationLookupProvider.class.getName()) != null) {
									String templateId = bc instanceof FormCase ? ((FormCase)bc).getFormtemplateId() : bc.getCaseTemplateId();
									ICollaborationLookupProvider customLookup = EngineFactory.getCustomEngine(ICollaborationLookupProvider.class);									
									List<CollaborationRestriction> restrictions = customLookup.getRestrictions();
									for (CollaborationRestriction cbr : restrictions) {
										if (cbr.getTemplateId().equalsIgnoreCase(templateId)) {
											restriction = cbr;
											break;
										}
									}
								}

								//	Validate that the inviting user is the owner of the form
								if (!fc.getCreatedById().equals(user.getId())) {
									throw new SelfServiceException("You are not authorized to perform this action!");
								}

								// The shared state is captured before it is set, because the
								// checkout and the reload hint further down apply only to the
								// first share.
								boolean isAlreadyShared = fc.isShared();
								//	Mark the Form Case as 'shared'
								fc.setShared(true);

								//	Create collaborator Access Control for the Form Case
								AccessControl collaboratorAcl = new AccessControl(bc.getId(), collaborator.getId());
								collaboratorAcl.setEntityType(AccessControlType.USER);
								// Access is WRITE only for access=write; any other value, or none,
								// gives READ. A read-only restriction then forces READ regardless.
								collaboratorAcl.setBitmask(
										"write".equals(collaboratorAccess)
										? Permission.WRITE.getValue()
												: Permission.READ.getValue()
										);
								collaboratorAcl.setEntityReference(new Reference(collaborator.getId(), collaborator.getFullname()));
								
								//	Check if the collaboration is restricted
								if (restriction != null && restriction.isReadOnlyRestriction()) {
									collaboratorAcl.setBitmask(Permission.READ.getValue());
								}
								
								// The same collaboratorAcl object is added to the case and to its
								// application form; updateCase saves the case and
								// updateAccessControl saves the form's list.
								fc.getAccessControlList().add(collaboratorAcl);

								//	Set Collaboration access to the application form
								ApplicationForm applicationForm = fc.getApplicationForm();
								applicationForm.getAccessControlList().add(collaboratorAcl);

								//	Set collaboration configuration meta data to the Case
								bc.getMetadata().add(new MetaData("collaboration.submit", String.valueOf(collaboratorSubmit), collaborator.getId()));
								// Together with collaboration.submit, this entry is keyed to the
								// collaborator and records their display name; both are saved by
								// updateCase.
								bc.getMetadata().add(new MetaData("collaboration.user", collaborator.getFullname(), collaborator.getId()));

								CaseService.updateCase(bc);
								CaseService.updateAccessControl(applicationForm);

								//	Set collaboration access to all sub documents
								List<SubDocument> caseDocuments = CaseService.getCaseDocuments(bc.getId(), false);
								// Sub documents always get READ, whatever access was chosen for
								// the case; one subAcl instance is added to every document.
								AccessControl subAcl = new AccessControl(bc.getId(), collaborator.getId(), AccessControlType.USER);
								subAcl.setBitmask(Permission.READ.getValue());
								subAcl.setEntityReference(new Reference(collaborator.getId(), collaborator.getFullname()));
								for (SubDocument sub : caseDocuments) {
									sub.getAccessControlList().add(subAcl);
									CaseService.updateAccessControl(sub);
								}
								
								//	Validate that the "Inherit Access" is set to true
								//	and copy access control to sub cases, if any
								boolean isCustomRestriction = restriction != null && !restriction.isInheritAccess();
								// Child cases are skipped only when a restriction exists and does
								// not inherit access. With no restriction, they are covered
								// whenever the template enables secondary procedures, each child
								// and its documents getting READ.
								if (!isCustomRestriction) {
									//	Set collaboration access to sub cases and sub documents
									FormTemplate ft = FormService.getFormTemplate(fc.getFormtemplateId(), false);
									if (ft.isSecondaryEnabled()) {
										List<BaseCase> childCases = CaseService.getCasesByParentId(fc.getId());
										for (BaseCase childCase : childCases) {
											AccessControl acl = new AccessControl(childCase.getId(), collaborator.getId());
											acl.setEntityType(AccessControlType.USER);
											acl.setBitmask(Permission.READ.getValue());
											acl.setEntityReference(new Reference(collaborator.getId(), collaborator.getFullname()));

											childCase.getAccessControlList().add(acl);
											CaseService.updateAccessControl(childCase);

											//	Set collaboration access to all sub documents
											for (SubDocument sub : CaseService.getCaseDocuments(childCase.getId(), false)) {
												//	Set read access to the newly shared user
												sub.getAccessControlList().add(acl);
												CaseService.updateAccessControl(sub);
											}
										}
									}
								}
								
								// The provider's start event receives the ACL entry that was
								// granted, after all access updates are saved.
								if (SelfServiceEngine.getConfig(ICollaborationLookupProvider.class.getName()) != null) {
									//	Collaboration indicator, call Collaboration Started event
									EngineFactory.getCustomEngine(ICollaborationLookupProvider.class).onCollaborationStarted(fc, collaborator, collaboratorAcl);
								}
																
								//	Check out the Application if it is not in a shared folder and is not locked
								//	and the collaboration was not done on company level
								if (!applicationForm.isSent() && !isAlreadyShared && !fc.isCompanyCase()) {
									// Checkout runs on the first share of a personal case whose
									// application is unsent. A failure throws after the access
									// updates above are saved, and the reply then holds an error
									// instead of success.
									CheckoutTicket ticket = CaseService.checkOutDocument(applicationForm.getId(), user.getId());
									if (!ticket.isCheckoutSuccess()) {
										throw new SelfServiceException("Could not check out application");
									}
								}

								root.addElement("status").setText("success");

								ResourceBundle rb = LocaleUtil.getResourceBundle("portal.common", context.getRequest());
								String message = LocaleUtil.getStringSafe(rb, "collab.completed", "portal.common");
								//	Add message suffix for reloading the document
								//	if it was not shared before
								if (!isAlreadyShared) {
									// The reload hint is appended only on the first share; the
									// <br/> tags stay as text inside the CDATA section.
									message += " <br/><br/> " + LocaleUtil.getStringSafe(rb, "collab.reload", "portal.common");
								}
								root.addElement("message").addCDATA(message);
								// The case's full ACL, with localized type and access names, is
								// appended via setACLXml.
								setACLXml(root, fc.getAccessControlList());

								ResourceBundle messageBundle = LocaleUtil.getResourceBundle("portal.messages", context.getRequest());

								String participantSubject = messageBundle.getString("collaboration.invitation.subject");
								// The invite text is translated against both the inviting user and
								// the case, then sent to the collaborator.
								String participantBody = Translator.translate(Arrays.asList(user, bc), messageBundle.getString("collaboration.invite"));

								//	Send message to participant (collaborator)
								Messenger.sendMessage(collaborator, participantSubject, participantBody, true);

								//	Log Share information
								LogService.createLogEntry(new AuditLogEntry(
										fc.getId(),
										user.getId(),
										DataType.CASE,
										Action.SHARE
										));
							} else if (bc != null && bc instanceof Case) {
								// Container case branch: unlike the form branch, it has no owner
								// check, no application form, no child cases and no checkout. The
								// user instead needs WRITE on the case, which is checked after the
								// restriction lookup.
								User collaborator = UserService.getUser(userId);
								CollaborationRestriction restriction = null;
								
								//	Check if a custom engine was specified for orchestrating collaboration rules
								if (SelfServiceEngine.getConfig(ICollaborationLookupProvider.class.getName()) != null) {
									String templateId = bc instanceof FormCase ? ((FormCase)bc).getFormtemplateId() : bc.getCaseTemplateId();
									ICollaborationLookupProvider customLookup = EngineFactory.getCustomEngine(ICollaborationLookupProvider.class);									
									List<CollaborationRestriction> restrictions = customLookup.getRestrictions();
									for (CollaborationRestriction cbr : restrictions) {
										if (cbr.getTemplateId().equalsIgnoreCase(templateId)) {
											restriction = cbr;
											break;
										}
									}
								}

								// Validate that the user user has permission to share the Case
								DocumentSecurityUtil.validatePermission(bc, user, AccessControl.Permission.WRITE);

								//	Create collaborator Access Control for the Case
								AccessControl collaboratorAcl = new AccessControl(bc.getId(), collaborator.getId());
								collaboratorAcl.setEntityType(AccessControlType.USER);
								collaboratorAcl.setBitmask(
										"write".equals(collaboratorAccess)
										? Permission.WRITE.getValue()
												: Permission.READ.getValue()
										);
								collaboratorAcl.setEntityReference(new Reference(collaborator.getId(), collaborator.getFullname()));
								
								//	Check if the collaboration is restricted
								if (restriction != null && restriction.isReadOnlyRestriction()) {
									collaboratorAcl.setBitmask(Permission.READ.getValue());
								}
								
								bc.getAccessControlList().add(collaboratorAcl);

								//	Set collaboration configuration meta data to the Case
								bc.getMetadata().add(new MetaData("collaboration.submit", String.valueOf(collaboratorSubmit), collaborator.getId()));
								bc.getMetadata().add(new MetaData("collaboration.user", collaborator.getFullname(), collaborator.getId()));

								CaseService.updateCase(bc);

								//	Set collaboration access to all sub documents
								List<SubDocument> caseDocuments = CaseService.getCaseDocuments(bc.getId(), false);
								AccessControl subAcl = new AccessControl(bc.getId(), collaborator.getId(), AccessControlType.USER);
								subAcl.setBitmask(Permission.READ.getValue());
								subAcl.setEntityReference(new Reference(collaborator.getId(), collaborator.getFullname()));
								for (SubDocument sub : caseDocuments) {
									sub.getAccessControlList().add(subAcl);
									CaseService.updateAccessControl(sub);
								}
								
								if (SelfServiceEngine.getConfig(ICollaborationLookupProvider.class.getName()) != null) {
									//	Collaboration indicator, call Collaboration Started event
									EngineFactory.getCustomEngine(ICollaborationLookupProvider.class).onCollaborationStarted(bc, collaborator, collaboratorAcl);
								}

								root.addElement("status").setText("success");

								ResourceBundle rb = LocaleUtil.getResourceBundle("portal.common", context.getRequest());
								String message = LocaleUtil.getStringSafe(rb, "collab.completed", "portal.common");
								
								root.addElement("message").addCDATA(message);
								setACLXml(root, bc.getAccessControlList());

								ResourceBundle messageBundle = LocaleUtil.getResourceBundle("portal.messages", context.getRequest());

								String participantSubject = messageBundle.getString("collaboration.invitation.subject");
								String participantBody = Translator.translate(Arrays.asList(user, bc), messageBundle.getString("collaboration.invite"));

								//	Send message to participant (collaborator)
								Messenger.sendMessage(collaborator, participantSubject, participantBody, true);

								//	Log Share information
								LogService.createLogEntry(new AuditLogEntry(
										bc.getId(),
										user.getId(),
										DataType.CASE,
										Action.SHARE
										));
							}
						}
					}
					catch (SelfServiceException ex) {
						root.addElement("error").setText(ex.getMessage());
					}
					catch (CaseException ex) {
						root.addElement("error").setText(ex.getMessage());
					} catch (CommunicationException ex) {
						root.addElement("error").setText(ex.getMessage());
					} catch (MessageException ex) {
						root.addElement("error").setText(ex.getMessage());
					} catch (DocumentSecurityException ex) {
						root.addElement("error").setText(ex.getMessage());
					}
				} else if ("checkout".equals(postaction)) {
					// A checkout already held by the same user also counts as success. Otherwise
					// failed is returned, with the holder's id and name when they are known.
					try {
						String documentId = jo.getString("id");
						CheckoutTicket ticket = CaseService.checkOutDocument(documentId, user.getId());

						if (ticket.isCheckoutSuccess()) {
							root.addElement("status").setText("success");
						} else {
							//	Check if the same user checked out the document, than return as success
							if (user.getId().equals(ticket.getUserId())) {
								root.addElement("status").setText("success");
							} else {
								root.addElement("status").setText("failed");
								if (ticket.getUserId() != null) {
									root.addElement("user_id").setText(ticket.getUserId());
								}
								if (ticket.getCheckedOutByUser() != null) {
									root.addElement("user").setText(ticket.getCheckedOutByUser());
								}
							}
						}
					} catch (SelfServiceException ex) {
						root.addElement("error").setText(ex.getMessage());
					}									
				} else if ("getrecipient".equals(postaction)) {
					try {
						// Returns any user's XML by id; the id is required and must resolve to a
						// user.
						if (!jo.has("recipientId")) {
							throw new SelfServiceException("Recipient Id is missing");
						}

						User recipient = UserService.getUser(jo.getString("recipientId"));
						if (recipient == null) {
							throw new SelfServiceException("Invalid recipient Id");
						}

						root.addElement("status").setText("success");
						root.add(recipient.getXml());
					} catch (SelfServiceException ex) {
						root.addElement("error").setText(ex.getMessage());
					}
				} else if ("groupusers".equals(postaction) ) {
					try {
						// Emits the group's user count followed by each member's XML. Without
						// groupId, or for an unknown group, nothing is written.
						if (jo.has("groupId")) {
							TargetGroup group = TargetgroupService.getTargetGroup(jo.getString("groupId"), true);
							if (group != null) {
								Element elGroup = root.addElement("group");
								elGroup.addElement("usercount").setText(String.valueOf(group.getGroupUsers().size()));
								for (TargetGroupUser guser : group.getGroupUsers()) {
									elGroup.add(guser.getXml());
								}

								root.addElement("status").setText("success");
							}
						}
					} catch (SelfServiceException ex) {
						root.addElement("error").setText(ex.getMessage());
					} catch (TargetGroupException ex) {
						root.addElement("error").setText(ex.getMessage());
					}
				} else if ("sendmessage".equals(postaction) ) {
					// Recipient, subject and body are all required, and the recipient must resolve
					// to a user. parentId is optional and becomes the message's parent.
					try {
						if (!jo.has("recipientId")) {
							throw new SelfServiceException("Recipient Id is missing");
						}
						if (!jo.has("subject")) {
							throw new SelfServiceException("Message subject is missing");
						}
						if (!jo.has("body")) {
							throw new SelfServiceException("Message body is missing");
						}

						//	Load recipient, if none is found an exception is thrown
						User recipient = UserService.getUser(jo.getString("recipientId"));
						if (recipient == null) {
							throw new SelfServiceException("Invalid recipient Id");
						}

						Message message = new Message();
						message.setCreatedById(user.getId());
						message.setSenderName(user.getFullname());
						message.setRecipientId(recipient.getId());
						message.setSubject(jo.getString("subject"));
						message.setBody(jo.getString("body"));

						if (jo.has("parentId")) {
							message.setParentId(jo.getString("parentId"));
						}

						//	Create and save the message to the database
						MessageService.createMessage(message);

						// The message id is read after createMessage has run.
						root.addElement("status").setText("success");
						root.addElement("message_id").setText(message.getId());
					} catch (SelfServiceException ex) {
						root.addElement("error").setText(ex.getMessage());
					} catch (MessageException ex) {
						root.addElement("error").setText(ex.getMessage());
					}
				} else if ("setcontactemail".equals(postaction)) {
					try {
						// Validation order: both keys present, a well-formed email, not the user's
						// own email ignoring case, an existing contact, and one owned by the
						// current user; only then is the email saved. The email is trimmed first,
						// so surrounding spaces do not fail the format check.
						if (!jo.has("contact") || !jo.has("email")) {
							throw new SelfServiceException("Contact and email are required parameters.");
						}

						String contactId = jo.getString("contact");
						String contactEmail = jo.getString("email").trim();

						ResourceBundle rb = LocaleUtil.getResourceBundle("portal.exception", context.getRequest());

						if (!StringUtil.isValidEmail(contactEmail)) {
							throw new SelfServiceException(rb.getString("user.contactemail"));
						}
						if (user.getEmail().equalsIgnoreCase(contactEmail)) {
							throw new SelfServiceException(rb.getString("user.contactemail.duplicate"));
						}

						//	Get contact
						Contact contact = UserService.getContact(contactId);
						if (contact == null) {
							throw new SelfServiceException("Invalid contact Id!");
						}
						if (!contact.getUserId().equals(user.getId())) {
							throw new SelfServiceException("This contact does not belong to you!");
						}

						//	Update contact data
						contact.setEmail(contactEmail);
						UserService.updateContact(contact);

						root.addElement("status").setText("success");
						root.addElement("contact_id").setText(contactId);
					} catch (SelfServiceException ex) {
						root.addElement("error").setText(ex.getMessage());
					}
				} else if ("setcontact".equals(postaction)) {
					// Stores the chosen contact and its type in the session, where the duplicate
					// action later reads contactType. Any type other than individual is looked up
					// among the user's own contacts to report the company and whether its email is
					// usable.
					try {
						if (!jo.has("contact") || !jo.has("type")) {
							throw new SelfServiceException("contact and type are required parameters.");
						}

						String contactId = jo.getString("contact");
						String contactType = jo.getString("type");

						//	Update session with user choice
						HttpSession session = context.getRequest().getSession();
						session.setAttribute("contactId", contactId);
						session.setAttribute("contactType", contactType);

						ResourceBundle rb = LocaleUtil.getResourceBundle("portal.common", context.getRequest());
						String message = null;

						//	If user is not an individual it is a contact for the company
						if (!"individual".equals(contactType)) {
							//	Find selected contact based on the specified id
							for (Contact c : user.getContactList()) {
								// If no contact in the user's list has this id, message stays null
								// and no company elements are added.
								if (contactId.equals(c.getId())) {
									root.addElement("company").setText(c.getCompanyName());
									message = String.format(rb.getString("form.contact"), c.getCompanyName());

									//	Validate that contact has specified a valid email address
									boolean isValidEmail = StringUtil.isValidEmail(c.getEmail());
									root.addElement("valid_email").setText(String.valueOf(isValidEmail));

									// duplicate_email is reported only for a valid contact email;
									// it is true when that email equals the user's email, ignoring
									// case.
									if (isValidEmail) {
										//	Check if the contact email is the same as the user's email
										root.addElement("duplicate_email").setText(
												String.valueOf(user.getEmail().equalsIgnoreCase(c.getEmail()))
												);
									}

									break;
								}
							}
						} else {
							message = rb.getString("form.individual");
						}

						Dom4JUtil.addElement(root, "title", rb.getString("case.submission.type"));
						Dom4JUtil.addElement(root, "message", message);

						root.addElement("status").setText("success");
						root.addElement("contact_id").setText(contactId);
						root.addElement("type").setText(contactType);
					}
					catch (SelfServiceException ex) {
						root.addElement("error").setText(ex.getMessage());
					}
				} else if ("confirmcontact".equals(postaction)) {
					// Confirms a contact of a company that the current user is a contact for; an
					// already confirmed contact is refused. After saving, the contact's user is
					// emailed with text translated against that user and the company.
					try {
						if (!jo.has("id")) {
							throw new SelfServiceException("Contact Id is missing!");
						}
						String contactId = jo.getString("id");

						Contact contact = UserService.getContact(contactId);
						if (contact == null ) {
							throw new SelfServiceException("Invalid contact Id");
						}

						if (!user.isContactForCompany(contact.getCompanyId())) {
							throw new SelfServiceException("You do not have privileges to perform the selected action!");
						}
						if (contact.isConfirmed()) {
							throw new SelfServiceException("This contact has already been confirmed");
						}
						
						//	set contact as confirmed
						contact.setConfirmed(true);
						contact.setAssignedById(user.getId());
						UserService.updateContact(contact);

						//	Send Contact Confirmation Email
						Company company = UserService.getCompany(contact.getCompanyId());
						User targetUser = UserService.getUser(contact.getUserId());
						
						ResourceBundle rb = LocaleUtil.getResourceBundle("portal.messages", context.getRequest());
						String subject = rb.getString("contact.confirmed.subject");
						String message = rb.getString("contact.confirmed.body");
						//	Replace parameters with objects
						message = Translator.translate(Arrays.asList(targetUser, company), message);
						SimpleMessage sm = new SimpleMessage(subject, message);
						
						Messenger.sendMessage(targetUser, sm, User.Communications.EMAIL, true);
						
						root.addElement("status").setText("success");
						root.addElement("id").setText(contactId);
					}catch (SelfServiceException ex) {
						root.addElement("error").setText(ex.getMessage());
					} catch (UserException ex) {
						root.addElement("error").setText(ex.getMessage());
					} catch (CommunicationException ex) {
						root.addElement("error").setText(ex.getMessage());
					} catch (MessageException ex) {
						root.addElement("error").setText(ex.getMessage());
					}
				} else if ("deletecontact".equals(postaction)) {
					// Manager contacts cannot be deleted, and this check comes before the
					// privilege check. The contact was loaded before deletion, so its company and
					// user ids are still available for the notification afterwards.
					try {
						if (!jo.has("id")) {
							throw new SelfServiceException("Contact Id is missing!");
						}
						String contactId = jo.getString("id");

						Contact contact = UserService.getContact(contactId);
						if (contact == null ) {
							throw new SelfServiceException("Invalid contact Id");
						}
						if (contact.isManager()) {
							throw new SelfServiceException("You cannot deleted contact, the contact is marked as a manager.");
						}
						if (!user.isContactForCompany(contact.getCompanyId())) {
							throw new SelfServiceException("You do not have privileges to perform the selected action!");
						}
						UserService.deleteContact(contact.getId());

						//	Send Contact Deletion Email
						Company company = UserService.getCompany(contact.getCompanyId());
						User targetUser = UserService.getUser(contact.getUserId());
						
						ResourceBundle rb = LocaleUtil.getResourceBundle("portal.messages", context.getRequest());
						String subject = rb.getString("contact.deleted.subject");
						String message = rb.getString("contact.deleted.body");
						//	Replace parameters with objects
						message = Translator.translate(Arrays.asList(targetUser, company), message);
						SimpleMessage sm = new SimpleMessage(subject, message);
						
						Messenger.sendMessage(targetUser, sm, User.Communications.EMAIL, true);
						
						root.addElement("status").setText("success");
						root.addElement("id").setText(contactId);
					}catch (SelfServiceException ex) {
						root.addElement("error").setText(ex.getMessage());
					} catch (UserException ex) {
						root.addElement("error").setText(ex.getMessage());
					} catch (CommunicationException ex) {
						root.addElement("error").setText(ex.getMessage());
					} catch (MessageException ex) {
						root.addElement("error").setText(ex.getMessage());
					}
				}else if ("clonecase".equals(postaction)) {
					// Both keys are read before the try, so a missing one is reported through the
					// outer JSONException catch. copy_responses is passed straight to cloneCase,
					// and the new case id is returned.
					String caseId = jo.getString("case_id");
					boolean copyResponseDocuments = jo.getBoolean("copy_responses");
					
					try {
						String newCaseId = CaseService.cloneCase(caseId, copyResponseDocuments);
						root.addElement("status").setText("success");
						root.addElement("id").setText(newCaseId);
					} catch (CaseException ex) {
						root.addElement("error").setText(ex.getMessage());
					}catch (SelfServiceException ex) {
						root.addElement("error").setText(ex.getMessage());
					}
				} else if ("case-email".equals(postaction)) {
					//	Send exported package via email to specified user
					String caseId = jo.getString("case_id");
					// case_id and email are both required before any loading starts.
					String email = jo.getString("email");
					// Declared outside the try so the finally block can delete the temporary
					// archive after success and after any failure.
					File zipFile = null;
					
					try {
						BaseCase bc = CaseService.getCase(caseId);
						//	Validate that the user has read access to the Form Case
						DocumentSecurityUtil.validatePermission(bc, user, AccessControl.Permission.READ);

						//	Archive Case data, but don't store as subdocuments in Case data tree
						zipFile = CaseExportUtil.getCaseFiles(caseId, false, user);
						// The archive is mailed to the given address. The current user then also
						// gets a message built from case.export.title and case.export.body, sent
						// with Communications.NONE and the case id.
						boolean isSuccess = MessageHelper.sendExportedCase(email, user, bc, zipFile);
						
						ResourceBundle rb = LocaleUtil.getResourceBundle("portal.messages", context.getRequest());
						String subject = Translator.translate(bc, rb.getString("case.export.title"));
						String text = Translator.translate(bc, rb.getString("case.export.body"));
						SimpleMessage sm = new SimpleMessage(subject, text);
						Messenger.sendMessage(user, sm, User.Communications.NONE, true, bc.getId());
						
						//	Log Download of document
						LogService.createLogEntry(new AuditLogEntry(
								bc.getId(),
								user.getId(),
								DataType.CASE,
								Action.DOWNLOAD
								));
						
						// This reply uses a success element holding true or false, not the status
						// element used by the other actions.
						root.addElement("success").setText(String.valueOf(isSuccess));
						root.addElement("message").setText(subject);
					} catch (SelfServiceException ex) {
						root.addElement("error").setText(ex.getMessage());
					} catch (DocumentSecurityException ex) {
						root.addElement("error").setText(ex.getMessage());
					} catch (CommunicationException ex) {
						root.addElement("error").setText(ex.getMessage());
					} catch (MessageException ex) {
						root.addElement("error").setText(ex.getMessage());
					}
					finally {
						if (zipFile != null) {
							try {
								// forceDelete throws when the file cannot be removed; that is only
								// logged, so the JSON reply is unaffected.
								FileUtils.forceDelete(zipFile);
							} catch (IOException ex) {
								SelfServiceEngine.getLogger().error("Error deleting zip file for exported case", ex);
							}
						}
					}
				} else if ("deletesubdocument".equals(postaction)) {
					try {
						//	load the Case document that should be deleted
						String documentId = jo.getString("id");
						SubDocument sub = CaseService.getSubDocument(documentId, false);

						// Sent sub documents and unknown ids are ignored without any output.
						if (sub != null && !sub.isSent()) {
							BaseCase bc = CaseService.getCase(sub.getCaseId());

							if (bc == null) {
								throw new SelfServiceException("Parent Case was not found!");
							}

							//	If the case has not been sent check if its company case
							//	and then validate that it is an contact for the company.
							if (bc instanceof FormCase && bc.isCompanyCase() && !bc.isSent()) {
								// For an unsent company form case, being a contact of the company
								// is enough to delete; for every other case the user needs WRITE
								// on the document itself.
								if (!user.isContactForCompany(bc.getCompanyId())) {
									throw new DocumentSecurityException("You have no permission to delete this file!");
								}
							} else {
								//	Perform security check for the user
								DocumentSecurityUtil.validatePermission(sub, user, AccessControl.Permission.WRITE);
							}

							//	Set sub document as deleted and update.
							sub.setDeleted(true);
							// setDeleted changes only the loaded object, and deleteSubDocument
							// stores the deletion by id; the owning case id is returned with the
							// status.
							CaseService.deleteSubDocument(sub.getId());

							root.addElement("status").setText("success");
							root.addElement("case_id").setText(sub.getCaseId());
						}

					} catch (SelfServiceException ex) {
						root.addElement("error").setText(ex.getMessage());
					} catch (DocumentSecurityException ex) {
						root.addElement("error").setText(ex.getMessage());
					} catch (CaseException ex) {
						root.addElement("error").setText(ex.getMessage());
					} catch (SaveConflictException ex) {
						root.addElement("error").setText(ex.getMessage());
					}
				}
				else if ("deleteapplication".equals(postaction)) {
					try {							
						//	load the Case document that should be deleted
						String applicationId = jo.getString("id");
						// The id may be the application form's id or its case's id: when no
						// external document matches, the case is loaded and its application form
						// is used.
						ExternalDocument form = CaseService.getExternalDocument(applicationId, false);
						
						if (form == null) {
							BaseCase bc = CaseService.getCase(applicationId);
							if (bc != null && bc instanceof FormCase) {
								form = ((FormCase) bc).getApplicationForm(); 
							}
						}
						//	Make sure the form is valid and of type 'ApplicationForm'
						if (form != null && form instanceof ApplicationForm) {
							// Only the creator of an unsent ApplicationForm may delete it. The
							// deletion removes the whole parent case, and the user is notified
							// afterwards.
							ApplicationForm app = (ApplicationForm)form;
							//	Validate that the form has not been sent
							if (app.isSent()) {
								throw new SelfServiceException("The application has been sent, deletion forbidden.");
							}
							//	Validate that the logged on user is the same user who created the application
							if (!app.getCreatedById().equals(user.getId())) {
								throw new SelfServiceException("You have no permission to delete this application.");
							}
							
							//	Load the parent case
							BaseCase bc = CaseService.getCase(app.getCaseId());
							if (bc != null) {
								//	Delete the case
								CaseService.deleteCase(bc.getId());
								root.addElement("status").setText("success");
								
								//	Send notification about deletion
								ResourceBundle rb = LocaleUtil.getResourceBundle("portal.messages", context.getRequest());
								String subject = rb.getString("case.deleted.subject");
								String message = rb.getString("case.deleted.body");
								// The notification text is built from the case object loaded
								// before deletion.
								message = Translator.translate(Arrays.asList(user, bc), message);
								SimpleMessage sm = new SimpleMessage(subject, message);
								Messenger.sendMessage(user, sm, User.Communications.NONE, true);
							}
						}
					} catch (SelfServiceException ex) {
						root.addElement("error").setText(ex.getMessage());						
					} catch (CaseException ex) {
						root.addElement("error").setText(ex.getMessage());						
					} catch (SaveConflictException ex) {
						root.addElement("error").setText(ex.getMessage());
					} catch (CommunicationException ex) {
						root.addElement("error").setText(ex.getMessage());
					} catch (MessageException ex) {
						root.addElement("error").setText(ex.getMessage());
					}

				} else if ("deleteattachment".equals(postaction)) {
					try {
						//	load the Case document that should be deleted
						String attachmentId = jo.getString("attachment_id");
						String fieldname = jo.getString("field");
						boolean required = jo.getBoolean("required");

						// Loaded as an external document. An unknown id raises
						// IllegalArgumentException, which none of the inner catches handle, so the
						// outer catch reports it, as it does for the other argument errors in this
						// branch.
						SubDocument sub = CaseService.getExternalDocument(attachmentId, false);
						if (sub == null) {
							throw new IllegalArgumentException("Invalid attachment id");
						}

						BaseCase parentCase = CaseService.getCase(sub.getCaseId());
						//	Validate that the parent case is not locked and that it is
						//	not yet sent/signed
						if (parentCase != null && !parentCase.isSent()) {
							
							// The user is resolved again from the principal, and WRITE is tested
							// with getDocumentPermission, whose boolean result decides whether to
							// refuse.
							User currentUser = UserService.getUserByUsername(context.getRequest().getUserPrincipal().getName());
							if (!DocumentSecurityUtil.getDocumentPermission(Permission.WRITE, currentUser, sub)) {
								throw new IllegalArgumentException("User does not have permission to delete file");
							}

							//	Delete attachment
							CaseService.deleteSubDocument(sub.getId());

							// field and required are echoed back unchanged from the request along
							// with the deleted id.
							root.addElement("status").setText("success");
							root.addElement("id").setText(attachmentId);
							root.addElement("field").setText(fieldname);
							root.addElement("required").setText(String.valueOf(required));
						} else {
							if (parentCase == null) {
								throw new IllegalArgumentException("The parent Case was not found");
							}
							if (parentCase.isSent()) {
								throw new IllegalArgumentException("Cannot delete attachment, the case is finalized");
							}
						}
					} catch (SelfServiceException ex) {
						root.addElement("error").setText(ex.getMessage());
					} catch (CaseException ex) {
						root.addElement("error").setText(ex.getMessage());
					} catch (SaveConflictException ex) {
						root.addElement("error").setText(ex.getMessage());
					}
				} else if ("userlanguage".equals(postaction)) {
					if (jo.has("lng")) {
						// The language is written to an lng cookie and saved as the user's locale
						// metadata, updating an existing entry or creating one. It is also set on
						// the current principal. Without lng, the branch writes nothing.
						String language = jo.getString("lng");						

						try {
							//	Check if the language is valid
							@SuppressWarnings("unused")
							Locale locale = new Locale(language);

							//	Create cookie
							HttpUtil.addCookie(res, "lng", language);

							//	Create meta data in user preferences
							MetaData mLocale = user.getMetaDataByKey("locale");
							if (mLocale != null) {
								mLocale.setValue(language);
								ConfigService.updateMetaData(mLocale);
							} else {
								mLocale = new MetaData("locale", language, user.getId());
								mLocale.setReferenceId(user.getId());
								ConfigService.createMetaData(mLocale);
							}
							
							// The thread's principal may be null, in which case only the cookie
							// and the metadata change.
							BirdUserPrincipal principal = ThreadContext.getCurrentUser();
							if (principal != null) {
								//	Update the current user packet in the context
								principal.setLocale(language);
							}

							root.addElement("status").setText("success");
							root.addElement("lng").setText(language);
						} catch (Exception ex) {
							root.addElement("error").setText(ex.getMessage());
						} 
					}
				} else if ("changelanguage".equals(postaction)) {
					try {
						// Selects the form language kept in the session for a template. With no
						// language_id and iso=default, the auto-translate setting decides between
						// storing the default locale's language and clearing both attributes.
						// Otherwise language_id must match one of the template's translations.
						if (jo.has("template_id") && jo.has("iso")) {
							String templateId = jo.getString("template_id");
							String languageId = jo.has("language_id") ? jo.getString("language_id") : null;
							String languageIso = jo.getString("iso");
							
							HttpSession session = context.getRequest().getSession();
							
							//	If the 'languageId' is not set and the locale setting is set to default then
							//	just remove the selected language from the session object
							if (!StringUtil.isValid(languageId) && languageIso.equals("default")) {
								//	Check if auto translation is set in configurations, and if the session variables
								//	should be added to the session Object
								if ("true".equalsIgnoreCase(SelfServiceEngine.getConfig("goproforms.translate.auto"))) {
									// With auto-translation on, the default locale's language code
									// is stored instead of removing the attributes, so a language
									// is always set for the template.
									Locale defaultLocale = LocaleUtil.getDefaultLocale();
									session.setAttribute("form.language.id", defaultLocale.getLanguage());
									session.setAttribute("form.template.id", templateId);
									root.addElement("status").setText("success");
								} else {
									session.removeAttribute("form.language.id");
									session.removeAttribute("form.template.id");
									root.addElement("status").setText("success");
								}
							}
							//	The languageId is set, and should match the form 
							else {
								FormTemplate ft = FormService.getFormTemplate(templateId, false);

								if (ft == null) {
									throw new SelfServiceException("Form template not found!");
								}

								//	check if language id exists in the list of translations
								for (FormTranslation trans : ft.getTranslations()) {
									// Matching is by translation id, but the session stores the
									// translation's ISO code; if no translation matches, no status
									// element is written.
									if (trans.getId().equals(languageId)) {
										session.setAttribute("form.language.id", trans.getIsocode());
										session.setAttribute("form.template.id", ft.getId());
										root.addElement("status").setText("success");
										break;
									}
								}
							}
						} else {
							// Without template_id or iso, the reply is failure rather than an
							// error.
							root.addElement("status").setText("failure");
						}

					} catch (SelfServiceException ex) {
						root.addElement("error").setText(ex.getMessage());
					}
				} else if ("duplicate".equals(postaction)) {					
					// Warns when the user already owns an unsent form case with the same template
					// subject and organization. The session's contactType, set by setcontact,
					// decides whether company cases (contact) or personal cases (anything else)
					// count.
					try {
						//	Search DB for existing loaded forms by the logged on user and, if one is found, display a warning
						String templateToken = jo.getString("template");
						FormTemplate ft = FormService.getFormTemplateByToken(templateToken);						
						
						if (ft != null) {
							//	Get the Organization by the link token
							Organization organization = ft.getOrganizationByLinkToken(templateToken);							
							if (organization != null) {																
								DocumentSearchFilter filter = new DocumentSearchFilter();
								filter.addDocumentType(FormCase.class);
								filter.setDeletionStatus(DeletionStatus.NOT_DELETED);								
								filter.setDocumentOwnerId(user.getId());								
								filter.setSearchKeyword(ft.getSubject());
								
								List<BaseDocument> list = SearchService.searchDocuments(filter);
								HttpSession session = context.getRequest().getSession();

								boolean isContact = "contact".equalsIgnoreCase((String)session.getAttribute("contactType"));

								//	go through the list of documents, and make sure that this is not a user assigned to a contact
								//	loop through all search results to make sure there are no more than one case with the same topic
								//	assigned to the same logged on user.
								boolean foundMatch = false;
								FormCase fc = null;
								// Example: with contactType=contact, an unsent company case from
								// the same organization matches and an unsent personal one is
								// skipped. Sent cases never match.
								for (BaseDocument bc : list) {
									if (bc instanceof FormCase) {
										fc = (FormCase)bc;
										if (fc.isSent()) {
											continue;
										}
										//	Found upload with same organization, now check if it belongs to the same contact				
										if (fc.getOrganizationId().equals(organization.getId())) {
											if (isContact && fc.isCompanyCase()) {
												foundMatch = true;
												break;
											}
											else if (!isContact && !fc.isCompanyCase()) {
												foundMatch = true;
												break;
											}
										}
									}
								}

								// fc holds the last FormCase inspected, which is the matching case
								// on a match; its fields fill the warning text. When nothing
								// matches, nothing is written, not even a status.
								if (foundMatch && fc != null) {
									ResourceBundle rb = LocaleUtil.getResourceBundle("portal.messages", context.getRequest());
									String message = Translator.translate(Arrays.asList(user, fc), rb.getString("form.duplicate"));

									root.addElement("message").setText(message);
									root.addElement("subject").setText(rb.getString("form.duplicate.title"));
									root.addElement("duplicate").setText("true");
									root.addElement("status").setText("success");
								}
							}
						}
					} catch (SelfServiceException ex) {
						logger.error(ex);
						root.addElement("error").setText(ex.getMessage());
					}

				}
				else if ("payment-card".equals(postaction)) {
					// Records a payment against an application form. The card fields must be
					// present, but only the template's fee amount and currency, a random receipt
					// UUID, the current time in milliseconds and the payer's name are stored, as
					// five metadata entries referencing the form.
					try {
						Thread.sleep(5000);
						String applicationId = jo.getString("id");
						//	Require the card fields to be present
						jo.getString("cardholder");
						jo.getString("cardnumber");
						jo.getString("card-validity-month");
						jo.getString("card-validity-year");
						jo.getString("cardcode");

						SubDocument appForm = CaseService.getSubDocument(applicationId, false);
						if (appForm == null || !(appForm instanceof ApplicationForm)) {
							throw new SelfServiceException("Invalid application Id");
						}

						//	Card data is not validated; record the payment on the application
						String templateId = ((ApplicationForm)appForm).getFormtemplateId();
						FormTemplate ft = FormService.getFormTemplate(templateId, false);
						double amount = ft.getExtendedData().getFormFeeAmount();
						String currency = ft.getExtendedData().getFormFeeCurrency();

						List<MetaData> metaList = new ArrayList<MetaData>();
						metaList.add(new MetaData("payment.amount", String.valueOf(amount), user.getId()));
						metaList.add(new MetaData("payment.currency", currency, user.getId()));
						metaList.add(new MetaData("payment.receipt", UUID.randomUUID().toString(), user.getId()));
						metaList.add(new MetaData("payment.stamp", String.valueOf(new Date().getTime()), user.getId()));
						metaList.add(new MetaData("payment.paidby", user.getFullname(), user.getId()));

						for (MetaData m : metaList) {
							m.setReferenceId(appForm.getId());
							ConfigService.createMetaData(m);
						}
						root.addElement("status").setText("success");
					} catch (Exception ex) {
						// Exception is caught here, so missing keys (JSONException) and an
						// interrupted wait also become error elements.
						root.addElement("error").setText(ex.getMessage());
					}
				} else if ("createtask".equals(postaction)) {
					try {
						// Creates a NotStarted task on the case named by caseid. title, desc,
						// resp, category and priority are all required; a missing one raises
						// JSONException, which the outer catch reports.
						Task task = new Task();
						task.setSubject(jo.getString("title"));
						task.setDescription(jo.getString("desc"));
						task.setResponsibleId(jo.getString("resp"));
						task.setCategoryId(jo.getString("category"));
						task.setPriorityId(jo.getString("priority"));
						task.setStatus(Task.TaskStatus.NotStarted);
						task.setCreatedById(user.getId());
						task.setParentId(jo.getString("caseid"));

						//	parse deadline
						String deadline = jo.has("deadline") ? jo.getString("deadline") : null;
						
						if (deadline != null && !"".equals(deadline)) {
							try {
								// The deadline pattern is day.month.four-digit-year. An unparsable
								// value is logged, and the task is saved without a deadline.
								SimpleDateFormat dfx = new SimpleDateFormat("dd.MM.yyyy");
								task.setDeadline(dfx.parse(deadline).getTime());
							} catch (ParseException ex) {
								logger.error(ex);
							}
						}

						TaskService.createTask(task);

						root.addElement("status").setText("success");
						root.add(task.getXml());
					} catch (SelfServiceException ex) {
						root.addElement("error").setText(ex.getMessage());
					}
				}
				//	get all tasks that has been added to the case
				else if ("tasks".equals(postaction)) {
					try {
						// case_id takes precedence over user_id; with neither, the current user's
						// tasks are returned. An empty list gives no status element.
						List<Task> tasks = new ArrayList<Task>();

						if (jo.has("case_id")) {
							//	Get all Case Tasks
							tasks = TaskService.getTasksByParentDocument(jo.getString("case_id"));
						} else if (jo.has("user_id")) {
							tasks = TaskService.getTasksByResponsibleUser(jo.getString("user_id"));
						} else {
							tasks = TaskService.getTasksByResponsibleUser(user.getId());
						}

						if (tasks.size() > 0) {
							//	Append to XML response
							for (Task task : tasks) {
								root.add(task.getXml());
							}
							root.addElement("status").setText("success");
						}											

					} catch (SelfServiceException ex) {
						root.addElement("error").setText(ex.getMessage());
					}
				}
				else if ("taskdata".equals(postaction)) {
					try {
						//	Get all lists that are available for the Tasks
						if (jo.has("case_id")) {
							// Builds the lists a task form needs: possible responsible users, the
							// current user's id, and the category and priority lists.
							String caseId = jo.getString("case_id");
							BaseCase bc = CaseService.getCase(caseId);
							
							Element users = root.addElement("users");
							// For a shared FormCase, the collaborators plus the owner are listed.
							// The owner is wrapped in a WRITE access entry and passed to
							// Collaborator with the case creation date and true.
							if (bc instanceof FormCase && ((FormCase)bc).isShared()) {
								CollaborationHelper helper = new CollaborationHelper(bc);
								List<Collaborator> userList = helper.getUserList();
								for (Collaborator collaborator : userList) {
									users.add(collaborator.getXml());
								}
								
								//	Get the case owner and add it as collaborator (owner/co-owner)
								User author = UserService.getUser(bc.getCreatedById());
								
								//	Convert the User to a Collaborator Object
								AccessControl acl = new AccessControl();
								acl.setEntityReference(new Reference(author.getId(), author.getFullname()));
								acl.setEntityId(author.getId());
								acl.setBitmask(Permission.WRITE.getValue());
								Collaborator co = new CollaborationHelper(bc).new Collaborator(acl, bc.getDateCreated(), true);
								users.add(co.getXml());
							}

							// Company cases add all company contacts as users, so a shared company
							// case lists both groups.
							if (bc.isCompanyCase()) {
								List<User> contacts = UserService.getContacts(bc.getCompanyId());
								for (User collaborator : contacts) {
									users.add(collaborator.getXml());
								}
							}

							root.addElement("currentuser").setText(user.getId());
							net.torterex.selfservice.data.List categoryList = ConfigService.getList(StatusList.TASK_CATEGORIES);
							net.torterex.selfservice.data.List priorityList = ConfigService.getList(StatusList.TASK_PRIORITIES);

							Element elCat = root.addElement("categorylist");
							elCat.add(categoryList.getXml());

							Element elPri = root.addElement("prioritylist");
							elPri.add(priorityList.getXml());
						}						
					} catch (Exception ex) {
						root.addElement("error").setText(ex.getMessage());
					}
				}
				else if ("getApplication".equals(postaction)) {
					try {
						// Returns a sent case's field values as child elements of form. A sent
						// FormCase with a sent application uses the template's form query
						// processor, and a container Case uses its metadata. Other cases write
						// nothing.
						if (jo.has("id")) {
							//	Load Case based on the Id
							BaseCase bc = CaseService.getCase(jo.getString("id"));
							//	make sure we have a valid Case
							if (bc != null && bc instanceof FormCase && bc.isSent()) {
								FormTemplate ft = FormService.getFormTemplate(((FormCase)bc).getFormtemplateId(), false);
																		
								if (ft != null) {
									//	get Application document
									ApplicationForm form = ((FormCase)bc).getApplicationForm();
									
									// The form is reloaded with true before the key-value pairs
									// are read; pairs with empty values are skipped.
									if (form != null && form.isSent()) {
										//	Load value map
										form = (ApplicationForm)CaseService.getSubDocument(form.getId(), true);
										
										//	get key value pairs from the application form
										Hashtable<String, String> bucket = ft.getFormQueryProcessor().getKeyValuePairs(form);										
										Element el = root.addElement("form");										
										for (Enumeration<String> keys = bucket.keys(); keys.hasMoreElements();) {
											String key = keys.nextElement();
											String val = bucket.get(key);											
											if (StringUtil.isValid(val)) {
												el.addElement(key).setText(val);
											}
										}
										
										Dom4JUtil.addElement(el, "parent-subject", bc.getSubject());
										Dom4JUtil.addElement(el, "parent-refnumber", bc.getReferenceNumber());
										Dom4JUtil.addElement(el, "parent-casenumber", bc.getGoProCaseNumber());
									}
								}
							}
							//	This is a container case
							else if (bc != null && bc instanceof Case) {								
								List<MetaData> metaList = bc.getMetadata();
								Element el = root.addElement("form");
								for (MetaData meta : metaList) {
									// Colons are replaced because a colon in an element name would
									// be read as a namespace prefix; e.g. the key applicant:name
									// becomes the element applicant_name.
									String key = meta.getKey().replace(":", "_");
									String val = meta.getValue();
									if (StringUtil.isValid(val)) {
										el.addElement(key).setText(val);
									}
								}
								Dom4JUtil.addElement(el, "parent-subject", bc.getSubject());
								Dom4JUtil.addElement(el, "parent-refnumber", bc.getReferenceNumber());
								Dom4JUtil.addElement(el, "parent-casenumber", bc.getGoProCaseNumber());
							}
						} else {
							root.addElement("error").setText("The specified request is invalid");
						}
					} catch (SelfServiceException ex) {
						root.addElement("error").setText(ex.getMessage());
					} catch (FormQueryException ex) {
						root.addElement("error").setText(ex.getMessage());
					}
				}
				else if ("uploadstatus".equals(postaction)) {
					// Reports upload progress from the UploadListener stored under LISTENER in
					// this session.
					HttpSession session = context.getRequest().getSession();

					UploadListener listener = null;
					long contentLength = 0;

					// Get the uploadListener
					if ((listener = (UploadListener) session.getAttribute("LISTENER")) != null
							&& (contentLength = listener.getContentLength()) >= 1) {
						// Integer percentage: 2500 of 10000 bytes gives 100*2500/10000 = 25. The
						// content-length test of at least 1 keeps the division away from zero.
						long percentComplete = (100 * listener.getBytesRead()) / contentLength;

						root.addElement("status").setText("active");
						root.addElement("process").setText(String.valueOf(percentComplete));
					} else {
						root.addElement("status").setText("nofile");
						root.addElement("process").setText("0");
					}
				}
				//	Unhandled 'post'
				else {
					// Any action name not matched above, and not routed through _class, ends here.
					root.addElement("error").setText("The specified request is invalid");
				}
			} catch (JSONException ex) {
				//	Return JSON parser error
				root.addElement("error").setText(ex.getMessage());
			} catch (IllegalArgumentException ex) {
				// JSON parse errors, missing keys read with getString, and argument errors raised
				// in any branch are each reported as an error element; elements the branch already
				// added stay in the reply.
				root.addElement("error").setText(ex.getMessage());
			}
		} else {
			root.addElement("error").setText("Invalid request.");
		}

		// The dom4j tree is rendered to XML text and converted by org.json; repeated sibling
		// names, such as several error elements, become a JSON array.
		try {
			//	Submit transformed Data XML to the client in form of JSON
			JSONObject json = XML.toJSONObject(doc.asXML(), keepStrings);

			// The declared charset matches the one used to encode the bytes below.
			res.setContentType("application/json; charset=" + ENCODING_CHARSET + "");
			BufferedOutputStream out = new BufferedOutputStream(res.getOutputStream());						
			out.write(json.toString().getBytes(ENCODING_CHARSET));
			// Closing the buffered stream flushes it and closes the servlet output stream.
			out.close();
			return;
		} catch (IOException ex) {
			throw new BirdException(ex);
		} catch (JSONException ex) {
			throw new BirdException(ex);
		}
	}

	protected void setNoCacheHeaders(WebContext context) {
		HttpServletResponse response = context.getResponse();
		
		response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		response.setHeader("Pragma", "no-cache");
		response.setDateHeader("Expires", 0);
	}
	
	/**
	 * Returns the filter only when a class name is configured under the IRegistrationFilter
	 * interface name; otherwise null, and updatepassword then skips filter validation.
	 */
	private final IRegistrationFilter getRegistrationFilter() throws SelfServiceException {
		//	Check if there is a filter for registrations
		String className = SelfServiceEngine.getConfig(IRegistrationFilter.class.getName());
		if (StringUtil.isValid(className)) {			
			return EngineFactory.getCustomEngine(IRegistrationFilter.class);
		}
		
		return null;
	}
	
	/**
	 * Converts the Access Control list into a xml Object and adds it to the parent element
	 * @param parent	A parent Element where the ACL will be added to
	 * @param accessControlList	ACL that should be converted
	 */
	protected void setACLXml(Element parent, List<AccessControl> accessControlList) {
		// Labels come from portal.common; any missing key leaves the default text below.
		ResourceBundle rb = LocaleUtil.getResourceBundle("portal.common");
		
		for (AccessControl acl : accessControlList) {
			Element elAcl = acl.getXml();
			// typename uses the key acl.type. plus the lower-cased entity type, e.g. USER looks up
			// acl.type.user. Without that key, no typename element is added.
			if (rb.containsKey("acl.type." + acl.getEntityType().toString().toLowerCase())) {
				elAcl.addElement("typename").setText(rb.getString("acl.type." + acl.getEntityType().toString().toLowerCase()));
			}
			
			// accessmaskname: bitmask 1 maps to acl.read, and 2 or 3 map to acl.write. Any other
			// mask, or a missing key, leaves the number itself, e.g. 4 gives "4".
			String accessText = String.valueOf(acl.getBitmask());
			if (acl.getBitmask() == 1 && rb.containsKey("acl.read")) {
				accessText = rb.getString("acl.read");
			} else if ((acl.getBitmask() == 2 || acl.getBitmask() == 3) && rb.containsKey("acl.write")) {
				accessText = rb.getString("acl.write");
			}
			elAcl.addElement("accessmaskname").setText(accessText);
			// Elements are added to parent in ACL order.
			parent.add(elAcl);
		}		
	}
}
