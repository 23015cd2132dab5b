/*
 * Handles a POST by reading an "action" parameter and a JSON "data" parameter, creating the
 * IWebFormQuery class named by the JSON's "_class" key, and letting it fill a root "data" XML
 * element. Problems with the request, parsing or the handler are written as "error" child elements
 * of that root rather than thrown. The XML is then converted to JSON and written to the response.
 */
package net.torterex.selfservice.pages;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.WebContext;
import is.hugvit.bird.WebElementBase;

import java.io.BufferedOutputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import net.torterex.selfservice.IWebFormQuery;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.exceptions.FormQueryException;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class WebFormXml extends WebElementBase
{

    /**
     * Read once when the class loads, and used both for the Content-Type header and for encoding
     * the response bytes, so the two always match.
     */
    private static final String ENCODING_CHARSET = SelfServiceEngine.getEncoding();

    public void doPost(WebContext context) throws BirdException {

        String postaction = context.getRequest().getParameter("action");
        HttpServletResponse res = context.getResponseExclusive();

        OutputFormat format = OutputFormat.createCompactFormat();
        format.setEncoding(ENCODING_CHARSET);
        format.setSuppressDeclaration(false);
        format.setOmitEncoding(false);

        Document doc = new DocumentFactory().createDocument();
        Element root = doc.addElement( "data" );

        if(postaction != null) {
            try {
                String jsonData = context.getRequest().getParameter("data");
                if(jsonData == null) {
                    throw new IllegalArgumentException("No data defined.");
                }
                JSONObject jo = new JSONObject(jsonData);

                // If "_class" is absent, getString throws JSONException, which the outer catch
                // turns into an error element.
                String className = jo.getString("_class");

                if(className == null || "".equals(className)) {
                    throw new IllegalArgumentException("No Target class defined.");
                }

                // The request names the handler class that performs the action
                try {
                    // Passing false defers static initialisation until newInstance. asSubclass
                    // throws ClassCastException for a class that is not an IWebFormQuery, and the
                    // generic catch below reports it.
                    Class<? extends IWebFormQuery> handlerClass = Class
                            .forName(className, false, WebFormXml.class.getClassLoader())
                            .asSubclass(IWebFormQuery.class);
                    IWebFormQuery handler = handlerClass.newInstance();
                    // The context is set before doAction so the handler can reach the request
                    // while acting.
                    handler.setContext(context);
                    handler.doAction(root, postaction, jo);

                } catch (FormQueryException except) {
                    // Caught before the generic Exception so handler-reported failures get their
                    // own prefix.
                    root.addElement("error").setText("Handler exception: " + except.getMessage());

                } catch (Exception except) {
                    root.addElement("error").setText("Class loader exception: " + className + ". \nMessage: " + except.getMessage());
                }


            } catch (JSONException e) {
                root.addElement("error").setText(e.getMessage());

            } catch (IllegalArgumentException e) {
                root.addElement("error").setText(e.getMessage());
            }
        }
        else {
            root.addElement("error").setText("Invalid request.");
        }

        try {
            // A lone error becomes, for example, {"data":{"error":"Invalid request."}}.
            JSONObject json = XML.toJSONObject(doc.asXML());

            String buffer = json.toString();
            res.setContentType("application/json; charset="+ENCODING_CHARSET+"");
            BufferedOutputStream out = new BufferedOutputStream(res.getOutputStream());
            out.write(buffer.getBytes( ENCODING_CHARSET ));
            out.close();

        } catch (IOException e) {
            throw new BirdException(e);

        } catch (JSONException e) {
            throw new BirdException(e);
        }

    }

}
