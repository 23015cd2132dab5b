/*
 * Strips HTML and invalid XML characters from string values in a field map, finds a template's
 * data file, parses a file's bytes into a dom4j Document, and pulls a filename from array-shaped
 * values. getTemplateDataFile yields the FormTemplateFile that getDocumentFromTemplate takes.
 * Lookup and parse failures surface as SelfServiceException.
 */
package net.torterex.selfservice.impl.renderers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.FormTemplateFile;
import net.torterex.selfservice.util.SaxReader;
import net.torterex.selfservice.util.StringUtil;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public abstract class BaseGoProFormProcessor {
    protected static Logger logger = Logger.getLogger(BaseGoProFormProcessor.class);

    /**
     * Each String value is replaced under its existing key, with HTML stripped first and then
     * invalid XML characters; other values are left as they are.
     */
    protected void sanitizeMapValues(Hashtable map) {
        Set<String> keys = map.keySet();
        for (String key : keys) {
            Object value = map.get(key);
            if (value instanceof String) {
                value = StringUtil.stripNonValidXMLCharacters(StringUtil.stripHTML((String) value));
                map.put(key, value);
            }
        }
    }

    protected final FormTemplateFile getTemplateDataFile(FormTemplate template) throws SelfServiceException {

        if (template == null) {
            throw new SelfServiceException("Form template is null");
        }

        FormTemplateFile dataFile = template.getFormTemplateFile(FormTemplateFile.Tag.DATA);
        if (dataFile == null) {
            throw new SelfServiceException("The formtemplate does not include a Data File.");
        }

        return dataFile;
    }

    /**
     * Dom4j parse errors and failures creating the reader are both rethrown wrapped in
     * SelfServiceException.
     */
    protected final Document getDocumentFromTemplate(FormTemplateFile file) throws SelfServiceException {
        try {
            ByteArrayInputStream in = null;
            SAXReader reader = SaxReader.createReader();
            try {
                in = new ByteArrayInputStream(file.getStream());

                return reader.read(in);

            } catch (DocumentException ex) {
                throw new SelfServiceException(ex);
            }
            finally {
                // The stream is closed whether parsing succeeded or not, and a close error is
                // wrapped too.
                try {
                    if (in != null)
                        in.close();
                } catch (IOException ex) {
                    throw new SelfServiceException(ex);
                }
            }
        } catch (SAXException ex) {
            throw new SelfServiceException(ex);
        }
    }

    /**
     * Gives the entry at index type only for a non-null array and an index from 0 to 3, otherwise
     * null.
     */
    protected String extractFilename(Object[] objArray, int type) {
        String filename = null;
        if (objArray != null && type >= 0 && type <= 3)
            filename = (String) objArray[type];
        return filename;
    }

    protected String getFilename(Object value) {
        String filename = null;
        // For a Vector the filename from the last array wins, e.g. two attachments give the second
        // one's name; an empty Vector yields null.
        if (value instanceof Vector) {
            Vector vector = (Vector) value;
            for (Object element : vector) {
                Object[] objArray = (Object[]) element;
                filename = extractFilename(objArray, 0);
            }
        } else {
            Object[] objArray = (Object[]) value;
            filename = extractFilename(objArray, 0);
        }
        return filename;
    }
}
