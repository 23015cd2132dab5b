/*
 * Answers the lookup action, in any letter case, by searching a remote user directory for one SSN
 * and writing the match's XML with a success status, or else an error status and message.
 */
package net.torterex.selfservice.webquery;

import is.hugvit.bird.WebContext;

import java.util.SortedSet;

import net.torterex.selfservice.EngineFactory;
import net.torterex.selfservice.IRemoteUserDirectory;
import net.torterex.selfservice.IWebFormQuery;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.DirectoryUser;
import net.torterex.selfservice.exceptions.FormQueryException;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.json.JSONObject;

public class DirectoryUserQuery implements IWebFormQuery {

    public void setContext(WebContext context) {
    }

    public void doAction(Element el, String action, JSONObject data) throws FormQueryException {
        try {
            if (action != null && "lookup".equalsIgnoreCase(action)) {
                // A missing ssn key raises FormQueryException directly rather than through the
                // wrapping catch.
                if (!data.has("ssn")) {
                    throw new FormQueryException("No SSN was provided");
                }

                String ssn = data.getString("ssn");
                // Example: a nine-digit value, or ten characters that include a letter or a dash,
                // is rejected before any directory call.
                if (ssn.length() != 10 || !StringUtils.isNumeric(ssn)) {
                    throw new FormQueryException("The SSN is invalid");
                }
                
                IRemoteUserDirectory directory = EngineFactory.getCustomEngine(IRemoteUserDirectory.class);
                SortedSet<DirectoryUser> users = directory.search(IRemoteUserDirectory.SearchType.SSN, ssn);
                // Only a single match counts; no match and several matches both give the same
                // not-found message.
                if (users.size() == 1) {
                    el.addElement("status").setText("success");
                    el.add(users.first().getXml());
                } else {
                    el.addElement("status").setText("error");
                    el.addElement("message").setText("User was not found in directory.");
                }
            }
        } catch (SelfServiceException ex) {
            throw new FormQueryException(ex);
        }
    }
}
