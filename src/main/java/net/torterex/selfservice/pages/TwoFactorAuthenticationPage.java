/*
 * Handles the second login step for users who already hold a servlet principal. doGet only sends
 * anonymous visitors to index.html. doPost reads a JSON object from the "data" parameter and
 * either verifies a submitted token, requests a one-time password, or logs out by invalidating the
 * session. The token and one-time password actions look up the user's "twofactor.userid" metadata
 * and call an ITwoFactorAuthProvider obtained from EngineFactory and given the configured API key.
 * Each result is collected as status and error elements under a "data" XML root and returned to
 * the client as JSON.
 */
package net.torterex.selfservice.pages;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.WebContext;
import is.hugvit.bird.WebElementBase;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.security.Principal;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.torterex.selfservice.EngineFactory;
import net.torterex.selfservice.ITwoFactorAuthProvider;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.MetaData;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.services.UserService;
import net.torterex.selfservice.util.StringUtil;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * Two factor authentication page
 * 
 */
public class TwoFactorAuthenticationPage extends WebElementBase {

    /**
     * Initialization.
     * 
     * @param context
     * @throws BirdException 
     */
    @Override
    public void init(WebContext context) throws BirdException {
        super.init(context);
    }

    /**
     * No direct use of this call, redirect non authenticated user to
     * login page, index.html.
     * 
     * @param context
     * @throws BirdException 
     */
    @Override
    public void doGet(WebContext context) throws BirdException {
        // Check if user is already logged in
        final Principal principal = context.getRequest().getUserPrincipal();
        // An authenticated user gets no output from GET; only anonymous requests are redirected.
        if (principal == null) {
            context.setRedirectPage("index.html");
        }
    }

    /**
     * Main entry point.
     * 
     * @param context
     * @throws BirdException 
     */
    public void doPost(WebContext context) throws BirdException {
        try {
            // Security gate should keep anonymous users out but let's check anyway
            final Principal principal = context.getRequest().getUserPrincipal();
            if (principal == null) {
                context.setRedirectPage("index.html");
            } else {
                // User has authenticated and is now in the two factor authentication state
                final HttpServletResponse res = context.getResponseExclusive();
                OutputFormat format = OutputFormat.createCompactFormat();
                format.setEncoding(SelfServiceEngine.getEncoding());
                format.setSuppressDeclaration(false);
                format.setOmitEncoding(false);
                DocumentFactory dfact = new DocumentFactory();
                Document doc = dfact.createDocument();
                Element root = doc.addElement("data");
                // Read in the parameters
                final String JSON = context.getRequest().getParameter("data");
                // A missing or blank data parameter raises IllegalArgumentException, which is
                // unchecked and is not caught in this method.
                if (!StringUtil.isValid(JSON)) {
                    throw new IllegalArgumentException("No data was submitted with the request.");
                }
                final JSONObject jo = new JSONObject(JSON);
                // Keys are tested in the order token, otp, logout, so only the first matching
                // action runs; a body matching none of them yields a data object with no status.
                if (jo.has("token")) {
                    // Read token and validate if on correct pair
                    final String authToken = jo.getString("token");
                    User user = UserService.getUserByUsername(principal.getName());
                    MetaData metaToken = user.getMetaDataByKey("twofactor.userid");
                    // A user without live twofactor.userid metadata cannot be verified and gets
                    // status false with a fixed error message.
                    if (metaToken != null && ! metaToken.isDeleted()) {
                        // User registered for two factor access
                        final String userToken = metaToken.getValue();
                        // A new provider is obtained for each request and given the API key before
                        // any call is made on it.
                        ITwoFactorAuthProvider client = EngineFactory.getCustomEngine(ITwoFactorAuthProvider.class);
                        client.setApiKey(SelfServiceEngine.getConfig("security.twofactor.apikey"));
                        try {
                            boolean isSuccess = client.verify(userToken, authToken);
                            root.addElement("status").setText((isSuccess) ? "true" : "false");
                            // Success marks the HTTP session with twofactorauth set to true and
                            // clears twofactor.pending; a failure leaves both untouched and
                            // reports the provider's error text when it has any.
                            if (isSuccess) {
                                HttpSession session = context.getRequest().getSession();
                                session.setAttribute("twofactorauth", true);
                                session.removeAttribute("twofactor.pending");
                            } else {
                                final String errorMessage = client.getAuthenticationError();
                                if (StringUtil.isValid(errorMessage)) {
                                    root.addElement("error").setText(errorMessage);
                                }
                            }
                        } catch (SelfServiceException ex) {
                            // Provider exceptions become status false carrying the exception
                            // message, so the request itself still succeeds.
                            root.addElement("status").setText("false");
                            root.addElement("error").setText(ex.getMessage());
                        }
                    } else {
                        root.addElement("status").setText("false");
                        root.addElement("error").setText("Two factor user reference was not found!");
                    }
                } else if (jo.has("otp") && jo.getBoolean("otp")) {
                    // Send one time password
                    ITwoFactorAuthProvider.OneTimePassword type = ITwoFactorAuthProvider.OneTimePassword.SMS;
                    if (jo.has("type")) {
                        // Catch all exceptions, an unreadable or unknown type keeps the default
                        try {
                            final String requestType = jo.getString("type");
                            // The type is upper-cased before valueOf, so "sms" matches SMS; a
                            // non-string or unknown value keeps SMS because every exception here
                            // is swallowed.
                            type = ITwoFactorAuthProvider.OneTimePassword.valueOf(requestType.toUpperCase());
                        } catch (Exception ex) {}
                    }
                    User user = UserService.getUserByUsername(principal.getName());
                    MetaData metaToken = user.getMetaDataByKey("twofactor.userid");
                    if (metaToken != null && ! metaToken.isDeleted()) {
                        // User registered for two factor access
                        final String userToken = metaToken.getValue();
                        ITwoFactorAuthProvider client = EngineFactory.getCustomEngine(ITwoFactorAuthProvider.class);
                        client.setApiKey(SelfServiceEngine.getConfig("security.twofactor.apikey"));
                        try {
                            // Status mirrors the boolean returned by requestOTP; on false, the
                            // provider's error text is added when present.
                            boolean isSuccess = client.requestOTP(userToken, type);
                            root.addElement("status").setText((isSuccess) ? "true" : "false");
                            if (! isSuccess) {
                                final String errorMessage = client.getAuthenticationError();
                                if (StringUtil.isValid(errorMessage)) {
                                    root.addElement("error").setText(errorMessage);
                                }
                            }
                        } catch (SelfServiceException ex) {
                            root.addElement("status").setText("false");
                            root.addElement("error").setText(ex.getMessage());
                        }
                    } else {
                        root.addElement("status").setText("false");
                        root.addElement("error").setText("Two factor user reference was not found!");
                    }
                } else if (jo.has("logout") && jo.getBoolean("logout")) {
                    // Cancel two factor authentication by logging the user out
                    HttpSession session = context.getRequest().getSession();
                    // Invalidating the session drops all of its attributes, including
                    // twofactor.pending and any twofactorauth flag.
                    session.invalidate();
                    root.addElement("status").setText("true");
                }
                // Output the result as JSON
                try {
                    // The dom4j document is serialized and converted by org.json, so the reply is
                    // an object keyed "data" that holds status and, when set, error.
                    JSONObject json = XML.toJSONObject(doc.asXML());
                    res.setContentType("application/json; charset=" + SelfServiceEngine.getEncoding() + "");
                    final BufferedOutputStream out = new BufferedOutputStream(res.getOutputStream());
                    // The body bytes use the engine encoding, matching the charset named in the
                    // content type.
                    out.write(json.toString().getBytes(SelfServiceEngine.getEncoding()));
                    out.close();
                } catch (IOException ex) {
                    throw new BirdException(ex);
                } catch (JSONException ex) {
                    throw new BirdException(ex);
                }
            }
        } catch (SelfServiceException ex) {
            throw new BirdException(ex);
        }
    }
}
