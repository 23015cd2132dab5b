/*
 * Loads a stored form translation by the translationId in the request, parses its bytes into an
 * XML document and appends that document's root element under the given element; every action
 * value gets the same treatment.
 */
package net.torterex.selfservice.webquery;

import is.hugvit.bird.WebContext;

import net.torterex.selfservice.IWebFormQuery;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.FormTranslation;
import net.torterex.selfservice.exceptions.FormException;
import net.torterex.selfservice.exceptions.FormQueryException;
import net.torterex.selfservice.forms.util.FormsUtil;
import net.torterex.selfservice.services.FormService;

import org.dom4j.Document;
import org.dom4j.Element;
import org.json.JSONException;
import org.json.JSONObject;

public class FormTranslationQuery implements IWebFormQuery {

    public void setContext(WebContext context) {
    }

    public void doAction(Element el, String action, JSONObject data) throws FormQueryException {
        try {
            // Without translationId, or when no translation or no byte stream is found, the
            // element is left unchanged and no error is raised.
            if (data.has("translationId")) {
                String translationId = data.getString("translationId");
                FormTranslation translation = FormService.getTranslation(translationId);
                if (translation != null) {
                    byte[] stream = translation.getStream();
                    if (stream != null) {
                        Document doc = FormsUtil.createDocument(stream);
                        el.add(doc.getRootElement());
                    }
                }
            }
        } catch (SelfServiceException ex) {
            // Lookup, JSON and parse failures are all rethrown as FormQueryException.
            throw new FormQueryException(ex);
        } catch (JSONException ex) {
            throw new FormQueryException(ex);
        } catch (FormException ex) {
            throw new FormQueryException(ex);
        }
    }
}
