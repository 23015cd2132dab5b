/*
 * Handles the portal's AJAX POST requests: it reads an "action" parameter and a JSON payload, runs
 * registration, password recovery, company search, a language switch or a handler class named in
 * the payload, and always answers with JSON. Each branch writes into a dom4j document rooted at
 * "data", adding children such as error, redirect, status, message or focus, and the document is
 * converted to JSON at the end of doPost. Registration flows from doPost through registerUser into
 * the validate and throwIfNotValid helpers, then to storage and one of the mail builders. The
 * instance field focusField is the shared state: helpers set it just before throwing, and doPost
 * reads it in its catch blocks to tell the client which form field to highlight.
 */
package net.torterex.selfservice.pages;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.WebContext;
import is.hugvit.bird.WebElementBase;
import is.hugvit.util.UID;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.torterex.selfservice.EngineFactory;
import net.torterex.selfservice.ICaptchaProvider;
import net.torterex.selfservice.IWebFormQuery;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.communications.IBankMessageProvider;
import net.torterex.selfservice.communications.Messenger;
import net.torterex.selfservice.communications.Translator;
import net.torterex.selfservice.data.Address;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.Company;
import net.torterex.selfservice.data.ConfigEntry;
import net.torterex.selfservice.data.Contact;
import net.torterex.selfservice.data.MetaData;
import net.torterex.selfservice.data.RecoveryTicket;
import net.torterex.selfservice.data.SimpleMessage;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.UserRole;
import net.torterex.selfservice.exceptions.CommunicationException;
import net.torterex.selfservice.exceptions.FormQueryException;
import net.torterex.selfservice.exceptions.MessageException;
import net.torterex.selfservice.exceptions.UserException;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.SecurityService;
import net.torterex.selfservice.services.UserService;
import net.torterex.selfservice.util.BaseDocumentUtil;
import net.torterex.selfservice.util.CollaborationHelper;
import net.torterex.selfservice.util.Dom4JUtil;
import net.torterex.selfservice.util.LocaleUtil;
import net.torterex.selfservice.util.StringUtil;
import net.torterex.selfservice.util.WebSecurityUtil;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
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
 * Web element that overrides only doPost. Errors are reported inside the JSON body rather than
 * thrown, except failures while writing the response.
 */
public class WebXml extends WebElementBase {

    private static Logger logger = Logger.getLogger(WebXml.class);
    /**
     * Read once when the class loads. The same charset names the response content type and encodes
     * the response bytes, so the two always agree.
     */
    private static final String ENCODING_CHARSET = SelfServiceEngine.getEncoding();
    /**
     * Form field the client should focus after a registration error. registerUser resets it to
     * null, setFocus and the captcha check set it, and doPost copies it into a "focus" element.
     */
    private String focusField;

    /**
     * Validates the origin when configured, parses the payload, dispatches on the action value and
     * serialises the result document. A request without an "action" parameter gets the single
     * error "Invalid request."
     */
    @Override
    public void doPost(WebContext context) throws BirdException {

        String postaction = context.getRequest().getParameter("action");
        HttpServletResponse res = context.getResponseExclusive();

        OutputFormat format = OutputFormat.createCompactFormat();
        format.setEncoding(ENCODING_CHARSET);
        format.setSuppressDeclaration(false);
        format.setOmitEncoding(false);

        // The origin check runs only when the "web.security.csfr" setting is "true", compared
        // case-insensitively; any other value skips it.
        if ("true".equalsIgnoreCase(SelfServiceEngine.getConfig("web.security.csfr"))) {
            WebSecurityUtil.validateOrigin(context.getRequest());
        }

        Document doc = new DocumentFactory().createDocument();
        Element root = doc.addElement("data");

        if (postaction != null) {
            try {

                // Starts as an empty object so actions sent without data still get a usable
                // JSONObject, on which has() returns false for every key.
                JSONObject jo = new JSONObject();

                // accept a raw JSON request body as well as a "data" parameter
                if (context.getRequest().getContentType() != null
                        && context.getRequest().getContentType().startsWith("application/json")) {
                    // A JSON content type makes the whole request body the payload. An IOException
                    // while reading it becomes an IllegalArgumentException, which the outer catch
                    // turns into an error element.
                    try {
                        JSONTokener tokener = new JSONTokener(context.getRequest().getInputStream());
                        jo = new JSONObject(tokener);
                    } catch (IOException ex) {
                        throw new IllegalArgumentException("JSON data was submitted with the request.");
                    }
                } else {
                    String JSON = context.getRequest().getParameter("data");
                    if (JSON != null) {
                        // The "data" parameter is only parsed when present. A present value that
                        // fails StringUtil.isValid is rejected, while a missing one leaves jo
                        // empty.
                        if (!StringUtil.isValid(JSON)) {
                            throw new IllegalArgumentException("No data was submitted with the request.");
                        }
                        jo = new JSONObject(JSON);
                    }
                }

                if ("register".equals(postaction)) {
                    try {
                        // The captcha is checked only when getCaptchaProvider returns a provider.
                        // Both captcha keys must be in the payload before verify is called, and
                        // either failure focuses "captcha-response".
                        ICaptchaProvider captcha = getCaptchaProvider();
                        if (captcha != null) {
                            ResourceBundle rb = LocaleUtil.getResourceBundle("portal.exception", context.getRequest());
                            captcha.setContext(context);
                            if (!jo.has("captcha-response") || !jo.has("captcha-challenge")) {
                                focusField = "captcha-response";
                                throw new SelfServiceException(rb.getString("register.captcha"));
                            }
                            if (!captcha.verify(jo.getString("captcha-response"), jo.getString("captcha-challenge"))) {
                                focusField = "captcha-response";
                                throw new SelfServiceException(rb.getString("register.captcha"));
                            }
                        }
                        // registerUser throws on any validation or storage failure, so the
                        // redirect below is added only after the user has been created.
                        registerUser(context.getRequest(), jo);
                        boolean isEmailActivation = "true".equalsIgnoreCase(SelfServiceEngine.getConfig("registration.emailactivation"));
                        boolean isAdminActivation = "true".equalsIgnoreCase(SelfServiceEngine.getConfig("registration.administrator.confirmation"));
                        boolean isBankActivation = "true".equalsIgnoreCase(SelfServiceEngine.getConfig("registration.sendpasswordtobank"));
                        // Redirect precedence is administrator confirmation, then email
                        // activation, then bank activation, then plain success. For example, with
                        // both administrator confirmation and email activation set to "true" the
                        // client goes to registration-confirmation.html.
                        if (isAdminActivation) {
                            root.addElement("redirect").setText("registration-confirmation.html");
                        } else if (isEmailActivation) {
                            root.addElement("redirect").setText("registration-activate.html");
                        } else if (isBankActivation) {
                            root.addElement("redirect").setText("registration-bank.html");
                        } else {
                            root.addElement("redirect").setText("registration-success.html");
                        }
                    } catch (MissingResourceException ex) {
                        root.addElement("error").setText(ex.getMessage());
                    } catch (SelfServiceException ex) {
                        root.addElement("error").setText(ex.getMessage());
                        Dom4JUtil.addCDATAElement(root, "focus", focusField);
                    } catch (UserException ex) {
                        root.addElement("error").setText(ex.getMessage());
                        if (ex.getFieldName() != null) {
                            focusField = ex.getFieldName();
                        }
                        Dom4JUtil.addCDATAElement(root, "focus", focusField);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        root.addElement("error").setText(ex.getMessage() != null ? ex.getMessage() : "Exception occurred.");
                    }
                } else if ("recovery".equals(postaction)) {
                    try {
                        // A missing "email" key throws a JSONException, which these inner catches
                        // do not handle, so the outer catch reports it.
                        String email = jo.getString("email");
                        ResourceBundle rb = LocaleUtil.getResourceBundle("portal.messages", context.getRequest());
                        // An unknown, deleted or unverified account each gets its own localized
                        // error, and none of them receives a recovery ticket.
                        User user = UserService.getUserByEmail(email);
                        if (user == null) {
                            throw new SelfServiceException(rb.getString("recovery.error.email"));
                        } else if (user.isDeleted()) {
                            throw new SelfServiceException(rb.getString("recovery.error.deleted"));
                        } else if (!user.isVerified()) {
                            throw new SelfServiceException(rb.getString("recovery.error.verified"));
                        } else {
                            String ip = context.getRequest().getRemoteAddr();
                            String subject = Translator.translate(user, rb.getString("recovery.request.subject"));
                            String message = Translator.translate(user, rb.getString("recovery.request.body"));
                            // A custom lifetime is used only when the "resetlink.ttl" setting
                            // passes StringUtils.isNumeric. For example, "30" creates a ticket
                            // with 30 as its lifetime and logs it as minutes, while "30m" falls
                            // back to the default constructor.
                            String customTimeToLive = SelfServiceEngine.getConfig("resetlink.ttl");
                            RecoveryTicket ticket;
                            if (customTimeToLive != null && StringUtils.isNumeric(customTimeToLive)) {
                                ticket = new RecoveryTicket(user.getId(), ip, Integer.parseInt(customTimeToLive));
                                logger.debug(String.format("Using custom TTL for recovery ticket, %s minutes.", customTimeToLive));
                            } else {
                                ticket = new RecoveryTicket(user.getId(), ip);
                            }
                            SecurityService.createRecoveryTicket(ticket);
                            // The link is the configured web domain plus "/web/recover.html?id="
                            // and the ticket id. It and the requester's IP replace the
                            // [recover.link] and [recover.ip] placeholders in the translated body.
                            String recoveryLink = SelfServiceEngine.getConfig("web.domain");
                            recoveryLink += "/web/recover.html?id=" + ticket.getId();
                            message = message.replace("[recover.link]", recoveryLink);
                            message = message.replace("[recover.ip]", ip);
                            Messenger.sendMessage(user, new SimpleMessage(subject, message), User.Communications.EMAIL, true);
                            root.addElement("status").setText("success");
                            root.addElement("message").setText(rb.getString("recovery.sent"));
                        }
                    } catch (MissingResourceException ex) {
                        root.addElement("error").setText(ex.getMessage());
                    } catch (SelfServiceException ex) {
                        root.addElement("error").setText(ex.getMessage());
                    } catch (CommunicationException ex) {
                        root.addElement("error").setText(ex.getMessage());
                    } catch (MessageException ex) {
                        root.addElement("error").setText(ex.getMessage());
                    }
                } else if ("companysearch".equals(postaction)) {
                    try {
                        // Company search reads the plain "query" request parameter, not the JSON
                        // payload. A missing or empty query produces an empty "data" object.
                        String searchKey = context.getRequest().getParameter("query");
                        if (searchKey != null && !"".equals(searchKey)) {
                            searchCompanies(searchKey, root);
                        }
                    } catch (SelfServiceException ex) {
                        root.addElement("error").setText(ex.getMessage());
                    }
                } else if ("lang".equals(postaction)) {
                    // Only a cookie is set here; setLanguage's result is ignored and nothing is
                    // added to the response document.
                    if (jo.has("locale")) {
                        String locale = jo.getString("locale");
                        setLanguage(context, locale);
                    }
                } else {
                    try {
                        // Every other action needs "_class". Without it the response is "Invalid
                        // request."
                        if (jo.has("_class")) {
                            String className = jo.getString("_class");
                            try {
                                // only load and instantiate classes that are form query handlers
                                Class<?> handlerClass = Class.forName(className, false, WebXml.class.getClassLoader());
                                if (!IWebFormQuery.class.isAssignableFrom(handlerClass)) {
                                    throw new ClassCastException(className + " is not a form query handler.");
                                }
                                IWebFormQuery handler = (IWebFormQuery) handlerClass.newInstance();
                                handler.setContext(context);
                                handler.doAction(root, postaction, jo);
                            } catch (FormQueryException ex) {
                                root.addElement("error").setText("Handler exception: " + ex.getMessage());
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                root.addElement("error").setText("Class loader exception: " + className + ". \nMessage: " + ex.getMessage());
                            }
                        } else {
                            root.addElement("error").setText("Invalid request.");
                        }
                    } catch (IllegalArgumentException ex) {
                        root.addElement("error").setText(ex.getMessage());
                    }
                }
            } catch (JSONException ex) {
                root.addElement("error").setText(ex.getMessage());
            } catch (IllegalArgumentException ex) {
                root.addElement("error").setText(ex.getMessage());
            }
        } else {
            root.addElement("error").setText("Invalid request.");
        }

        try {
            // The XML is converted with org.json, so <data><error>x</error></data> becomes
            // {"data":{"error":"x"}}, and repeated sibling elements such as "suggestions" become a
            // JSON array.
            JSONObject json = XML.toJSONObject(doc.asXML());
            res.setContentType("application/json; charset=" + ENCODING_CHARSET + "");
            BufferedOutputStream out = new BufferedOutputStream(res.getOutputStream());
            out.write(json.toString().getBytes(ENCODING_CHARSET));
            out.close();
        } catch (IOException ex) {
            throw new BirdException(ex);
        } catch (JSONException ex) {
            throw new BirdException(ex);
        }
    }

    /**
     * Echoes the keyword, then adds, for each match, a "suggestions" element with the company name
     * and a "data" element holding the company XML. The two lists therefore line up by position;
     * with two matches the JSON holds a two-entry suggestions array and a two-entry data array.
     */
    private void searchCompanies(String keyword, Element el) throws SelfServiceException {
        List<Company> list = UserService.searchCompanies(keyword);
        el.addElement("query").setText(keyword);

        if (list != null && list.size() > 0) {
            for (Company com : list) {
                el.addElement("suggestions").setText(com.getName());
                el.addElement("data").add(com.getXml());
            }
        }
    }

    /**
     * Builds the user, and the company when needed, from the payload, validates before storing
     * anything, stores the company and then the user, and sends the mail for the active activation
     * mode. Any missing required key makes getString throw a JSONException before anything is
     * saved.
     */
    private void registerUser(HttpServletRequest request, JSONObject json) throws UserException, SelfServiceException, JSONException, CommunicationException, MessageException {
        // Cleared so that a focus value left over from an earlier call is not reported for this
        // request.
        focusField = null;
        boolean isContact = false;
        // The user registers as a company contact only when "userrole" is exactly "company".
        if (json.has("userrole")) {
            isContact = "company".equals(json.getString("userrole"));
        }
        boolean isNewCompany = true;
        Company com = null;
        User user = new User();
        if (isContact) {
            String companyName = json.getString("companyname");
            String companyId = json.getString("company-id");
            // A company found by id is reused only when its stored name equals the submitted name
            // exactly. Otherwise the name lookup below is tried. For example, a valid id with a
            // renamed company falls back to the name lookup, and if that finds nothing a new
            // company is built.
            if (companyId != null && !"".equals(companyId)) {
                Company existingCompany = UserService.getCompany(companyId);
                if (existingCompany != null) {
                    if (existingCompany.getName().equals(companyName)) {
                        com = existingCompany;
                        isNewCompany = false;
                    }
                }
            }
            if (isNewCompany) {
                Company existingCompany = UserService.getCompanyByName(companyName);
                if (existingCompany != null) {
                    com = existingCompany;
                    isNewCompany = false;
                }
            }
            // A new company is only built here. It is validated and stored later, after
            // validateUser has passed.
            if (isNewCompany) {
                com = new Company();
                com.setName(companyName);

                Address ca = new Address();
                ca.setStreetName(json.getString("companyaddress"));
                ca.setCountry(json.getString("companycountry"));
                ca.setCity(json.getString("companycity"));
                ca.setPostcode(json.getString("companypostcode"));
                com.setAddress(ca);
            }
        }

        user.setUsername(json.getString("username"));
        user.setFullname(json.getString("fullname"));
        user.setEmail(json.getString("email"));
        user.setCommunication(User.Communications.EMAIL);
        boolean isBankActivation = "true".equalsIgnoreCase(SelfServiceEngine.getConfig("registration.sendpasswordtobank"));
        boolean isContactConfirmation = "true".equalsIgnoreCase(SelfServiceEngine.getConfig("registration.contact.confirmation"));
        // Eight characters drawn from letters and digits with SecureRandom and upper-cased. The
        // password is always generated but only used in bank-activation mode.
        String generatedPass = RandomStringUtils.random(8, 0, 0, true, true, null, new SecureRandom()).toUpperCase();
        if (!isBankActivation) {
            user.setPassword(json.getString("password"));
        } else {
            user.setPassword(generatedPass);
        }

        Address ua = new Address();
        ua.setStreetName(json.getString("address"));
        ua.setCountry(json.getString("usercountry"));
        ua.setCity(json.getString("usercity"));
        ua.setPostcode(json.getString("userpostcode"));
        user.setAddress(ua);

        ResourceBundle rb = LocaleUtil.getResourceBundle("portal.exception", request);

        // The password confirmation is skipped in bank mode because the password was generated.
        // The email confirmation comparison ignores case.
        if (!isBankActivation && !user.getPassword().equals(json.getString("password2"))) {
            setFocus("password");
            throw new SelfServiceException(rb.getString("register.nomatch"));
        }

        if (!user.getEmail().equalsIgnoreCase(json.getString("email2"))) {
            setFocus("email");
            throw new SelfServiceException(rb.getString("register.emailmismatch"));
        }

        // Keys starting with "meta-" become metadata with the prefix stripped. For example,
        // "meta-phone":"555" stores key "phone" with value "555", and empty values are skipped.
        // getNames returns null for an empty object, hence the null check.
        String[] names = JSONObject.getNames(json);
        if (null != names) {
            for (int i = 0; i < names.length; i++) {
                String name = names[i];
                if (null != name && name.startsWith("meta-")) {
                    String value = json.getString(name);
                    if (null != value && !"".equals(value)) {
                        MetaData m = new MetaData();
                        m.setKey(name.substring("meta-".length()));
                        m.setValue(json.getString(name));
                        user.getMetadata().add(m);
                    }
                }
            }
        }

        // The default locale comes from "web.locale.language" with commas turned into underscores,
        // so "is,IS" becomes "is_IS". When the user option is enabled, the first "locale" cookie
        // holding an available locale overrides it.
        String locale = SelfServiceEngine.getConfig("web.locale.language").replace(",", "_");
        if (request.getCookies() != null && "true".equalsIgnoreCase(SelfServiceEngine.getConfig("web.locale.user.option"))) {
            for (Cookie cookie : request.getCookies()) {
                if ("locale".equals(cookie.getName()) && LocaleUtil.isAvailableLocale(cookie.getValue())) {
                    locale = cookie.getValue();
                    break;
                }
            }
        }
        user.setLocale(locale);

        // Runs before any company or user is stored, so a validation failure leaves no partial
        // records.
        validateUser(user);

        boolean sendContactNotifications = false;
        List<User> companyContacts = new ArrayList<>();
        // The creator of a new company becomes its confirmed manager. For an existing company with
        // contact confirmation on, the first contact also becomes a confirmed manager, while later
        // ones stay unconfirmed and trigger notifications. With confirmation off, the contact is
        // confirmed but not a manager.
        if (isContact) {

            Contact contact = new Contact();
            if (isNewCompany) {
                validateCompany(com);
                UserService.createCompany(com);
                contact.setConfirmed(true);
                contact.setManager(true);
            } else {
                if (isContactConfirmation) {
                    companyContacts = UserService.getContacts(com.getId());
                    if (companyContacts.size() == 0) {
                        contact.setConfirmed(true);
                        contact.setManager(true);
                    } else {
                        contact.setConfirmed(false);
                        sendContactNotifications = true;
                    }
                } else {
                    contact.setConfirmed(true);
                }
            }
            contact.setCompanyId(com.getId());
            user.getContactList().add(contact);
        }

        // Every self-registered user gets the CITIZEN role.
        user.getUserRoles().add(UserService.getUserRole(UserRole.CITIZEN));

        boolean isEmailActivation = "true".equalsIgnoreCase(SelfServiceEngine.getConfig("registration.emailactivation"));
        boolean isAdminActivation = "true".equalsIgnoreCase(SelfServiceEngine.getConfig("registration.administrator.confirmation"));
        // Email activation leaves the user unverified, and administrator confirmation forces
        // unverified regardless. For example, with both settings off the user is stored as
        // verified.
        if (isEmailActivation) {
            user.setVerified(false);
        } else {
            user.setVerified(true);
        }
        if (isAdminActivation) {
            user.setVerified(false);
        }

        // A username of exactly ten digits, such as "1234567890", is also stored as the id number.
        if (user.getUsername().length() == 10 && NumberUtils.isDigits(user.getUsername())) {
            user.setIdNumber(user.getUsername());
        }

        UserService.createUser(user);

        // check invitations
        try {
            // Invitation failures are only logged, so registration still succeeds once the user
            // has been stored.
            CollaborationHelper.checkInvitations(user);
        } catch (Exception ex) {
            logger.error(ex);
        }

        // Email activation takes precedence over bank activation here. Failures in these two
        // branches reach doPost's catch-all after the user has already been stored.
        if (isEmailActivation) {
            sendActivationEmail(user);
        } else if (isBankActivation) {
            // Resets the password to the generated value after createUser has run and before the
            // bank email and bank message are produced.
            user.setPassword(generatedPass);
            sendBankActivationEmail(user);

            // send registration message to bank
            IBankMessageProvider provider = getBankMessageProvider();
            provider.sendRegistrationMessage(user);
        } else {
            // In plain registration, the submitted password is put into the welcome mail. Mail
            // failures are logged and not rethrown, so the client is still redirected to success.
            try {
                sendRegistrationEmail(user, json.getString("password"));
                if (sendContactNotifications) {
                    sendContactRequestEmails(user, com, companyContacts);
                }
            } catch (CommunicationException ex) {
                SelfServiceEngine.getLogger().error("Error sending registration email: ", ex);
            } catch (MessageException ex) {
                SelfServiceEngine.getLogger().error("Error sending registration email: ", ex);
            }
        }
    }

    /**
     * Requires a company name and a full address, focusing the company-prefixed field names. The
     * exception bundle is loaded without a request or user locale.
     */
    private final void validateCompany(Company com) throws SelfServiceException {
        ResourceBundle rb = LocaleUtil.getResourceBundle("portal.exception");
        throwIfNotValid(com.getName(), rb.getString("com.name"), "companyname");
        validateAddress(com.getAddress(), rb, false);
    }

    /**
     * Checks run in a fixed order and the first failure sets the focus and throws: required
     * fields, email format, a password of at least four characters, the address only when
     * "registration.require.address" is "true", then username and email uniqueness.
     */
    private final void validateUser(User user) throws SelfServiceException {
        ResourceBundle rb = LocaleUtil.getResourceBundle("portal.exception", user.getLocale());
        throwIfNotValid(user.getUsername(), rb.getString("register.username"), "username");
        throwIfNotValid(user.getFullname(), rb.getString("register.fullname"), "fullname");
        throwIfNotValid(user.getEmail(), rb.getString("register.email"), "email");
        if (!StringUtil.isValidEmail(user.getEmail())) {
            setFocus("email");
            throw new SelfServiceException(rb.getString("register.email"));
        }

        if (user.getPassword() == null || user.getPassword().length() < 4) {
            setFocus("password");
            throw new SelfServiceException(rb.getString("register.passweak"));
        }
        boolean isAddressRequired = "true".equalsIgnoreCase(SelfServiceEngine.getConfig("registration.require.address"));
        if (isAddressRequired) {
            validateAddress(user.getAddress(), rb, true);
        }
        User existingUser = UserService.getUserByUsername(user.getUsername());
        if (existingUser != null) {
            setFocus("username");
            throw new SelfServiceException(rb.getString("register.exists"));
        }
        existingUser = UserService.getUserByEmail(user.getEmail());
        if (existingUser != null) {
            setFocus("email");
            throw new SelfServiceException(rb.getString("register.emailexist"));
        }
    }

    /**
     * The isUser flag selects the user or company field names for focus. A null address is
     * reported with the street-name message; otherwise city, country, postcode and street are
     * checked in that order.
     */
    private final void validateAddress(Address addr, ResourceBundle rb, boolean isUser) throws SelfServiceException {
        if (addr == null) {
            setFocus(isUser ? "address" : "companyaddress");
            throw new SelfServiceException(rb.getString("register.streetname"));
        }
        throwIfNotValid(addr.getCity(), rb.getString("register.city"), isUser ? "usercity" : "companycity");
        throwIfNotValid(addr.getCountry(), rb.getString("register.country"), isUser ? "usercountry" : "companycountry");
        throwIfNotValid(addr.getPostcode(), rb.getString("register.postcode"), isUser ? "userpostcode" : "companypostcode");
        throwIfNotValid(addr.getStreetName(), rb.getString("register.streetname"), isUser ? "address" : "companyaddress");
    }

    /**
     * Sets the focus before throwing so doPost can report both the message and the field.
     */
    private final void throwIfNotValid(String s, String exceptionMessage, String focus) throws SelfServiceException {
        if (!StringUtil.isValid(s)) {
            setFocus(focus);
            throw new SelfServiceException(exceptionMessage);
        }
    }

    /**
     * The body and footer are joined before translation. The link is the web domain plus
     * "/web/activation.html?id=", the user id and "&ai=" followed by the first eight characters of
     * a fresh UID.
     */
    private final void sendActivationEmail(User user) throws CommunicationException, MessageException, SelfServiceException {
        ResourceBundle rb = LocaleUtil.getResourceBundle("portal.messages", user.getLocale());
        String subject = Translator.translate(user, rb.getString("activation.subject"));
        String message = rb.getString("activation.body") + rb.getString("mail.footer");
        message = Translator.translate(user, message);
        String activationLink = SelfServiceEngine.getConfig("web.domain");
        activationLink += "/web/activation.html?id=" + user.getId() + "&ai=" + UID.getUID().substring(0, 8);
        message = message.replace("[activation.link]", activationLink);
        Messenger.sendMessage(user, new SimpleMessage(subject, message), User.Communications.EMAIL, false);
    }

    /**
     * Subject and body plus footer are translated for the user and sent by email, with no link or
     * password placeholders substituted here.
     */
    private final void sendBankActivationEmail(User user) throws CommunicationException, MessageException, SelfServiceException {
        ResourceBundle rb = LocaleUtil.getResourceBundle("portal.messages", user.getLocale());
        String subject = Translator.translate(user, rb.getString("bankregister.subject"));
        String message = rb.getString("bankregister.body") + rb.getString("mail.footer");
        message = Translator.translate(user, message);
        Messenger.sendMessage(user, new SimpleMessage(subject, message), User.Communications.EMAIL, false);
    }

    /**
     * The new contact is notified first. Then, for each existing contact, only a manager entry for
     * this company that is not deleted triggers mail: to the contact's user account, and also to
     * the contact's own email address when one is set.
     */
    private final void sendContactRequestEmails(User user, Company com, List<User> contactList) throws CommunicationException, MessageException, SelfServiceException {
        ResourceBundle rb = LocaleUtil.getResourceBundle("portal.messages", user.getLocale());
        List<BaseDocument> transObjects = Arrays.asList(user, com);

        // notify user
        String subject = Translator.translate(transObjects, rb.getString("contact.pending.subject"));
        String message = Translator.translate(transObjects, rb.getString("contact.pending.body"));
        Messenger.sendMessage(user, new SimpleMessage(subject, message), User.Communications.NONE, true);

        // notify contacts
        subject = Translator.translate(transObjects, rb.getString("contact.request.subject"));
        message = Translator.translate(transObjects, rb.getString("contact.request.body"));
        for (User contactUser : contactList) {
            Contact contact = contactUser.getContactByCompanyId(com.getId());
            if (contact != null) {
                if (contact.isManager() && !contact.isDeleted()) {
                    Messenger.sendMessage(contactUser, new SimpleMessage(subject, message), User.Communications.EMAIL, true);
                    if (contact.getEmail() != null) {
                        Messenger.sendEmailMessage(contact.getEmail(), subject, message, true);
                    }
                }
            }
        }
    }

    /**
     * Replaces [user.password] with the plain password passed in, after translation, so the
     * placeholder itself must survive Translator.translate.
     */
    private final void sendRegistrationEmail(User user, String password) throws CommunicationException, MessageException, SelfServiceException {
        ResourceBundle rb = LocaleUtil.getResourceBundle("portal.messages", user.getLocale());
        String subject = Translator.translate(user, rb.getString("register.subject"));
        String message = rb.getString("register.body") + rb.getString("mail.footer");
        message = Translator.translate(user, message);
        message = message.replace("[user.password]", password);
        Messenger.sendMessage(user, new SimpleMessage(subject, message), User.Communications.EMAIL, false);
    }

    /**
     * Single setter for focusField, used by every validation path.
     */
    private final void setFocus(String focus) {
        focusField = focus;
    }

    /**
     * Returns null when no custom bank engine exists. Otherwise it copies the "bank" config
     * entries into Properties, dropping deleted ones first, and hands them to the provider.
     */
    private IBankMessageProvider getBankMessageProvider() throws SelfServiceException {
        IBankMessageProvider provider = EngineFactory.getCustomEngine(IBankMessageProvider.class);
        if (provider != null) {
            Set<ConfigEntry> config = ConfigService.getConfig("bank");
            BaseDocumentUtil.removeDeletedDocuments(config);
            Properties prop = new Properties();
            for (ConfigEntry entry : config) {
                prop.put(entry.getKey(), entry.getValue());
            }
            provider.setProperties(prop);
        }
        return provider;
    }

    /**
     * The captcha is enabled when the setting keyed by the interface's fully qualified name is
     * valid. The setting's value itself is not passed on; EngineFactory resolves the provider.
     */
    private final ICaptchaProvider getCaptchaProvider() throws SelfServiceException {

        String className = SelfServiceEngine.getConfig(ICaptchaProvider.class.getName());
        if (StringUtil.isValid(className)) {
            return EngineFactory.getCustomEngine(ICaptchaProvider.class);
        }
        return null;
    }

    /**
     * Trims the requested locale and sets it only when available. The cookie is scoped to the
     * context path and lives Integer.MAX_VALUE seconds, about 68 years. Returns true only when the
     * cookie was added.
     */
    private boolean setLanguage(WebContext context, String languageParam) {

        if (StringUtil.isValid(languageParam)) {
            String requestedLanguage = languageParam.trim();
            if (LocaleUtil.isAvailableLocale(requestedLanguage)) {
                Cookie cookie = new Cookie("locale", requestedLanguage);
                cookie.setPath(context.getRequest().getServletContext().getContextPath());
                cookie.setMaxAge(Integer.MAX_VALUE);
                context.getResponse().addCookie(cookie);
                return true;
            }
        }
        return false;
    }
}
