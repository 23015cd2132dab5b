/*
 * Reads GoPro and IBM form template files. It parses stored XML bytes into dom4j documents,
 * derives a schema version and schema metadata from the root element, and loads built-in XSL
 * stylesheets from the web application's WEB-INF resources. Instances come from getInstance, which
 * picks a FormType either directly or from the template's class and version. Each call builds a
 * new FormsUtil with a fresh delegate, and validateForm and cleanForCloning forward to that
 * delegate. The static helpers share createDocument, which returns null for absent or empty data
 * instead of failing.
 */
package net.torterex.selfservice.forms.util;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.ApplicationForm;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.FormTemplateFile;
import net.torterex.selfservice.data.GoProFormTemplate;
import net.torterex.selfservice.data.LotusFormTemplate;
import net.torterex.selfservice.data.MetaData;
import net.torterex.selfservice.exceptions.FormException;
import net.torterex.selfservice.exceptions.FormTemplateException;
import net.torterex.selfservice.util.SaxReader;
import net.torterex.selfservice.util.StringUtil;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Form utilities. Version 1 forms declare their schema in the noNamespaceSchemaLocation
 * attribute of the root element, version 2 forms use a namespace with xsi:schemaLocation.
 */
public class FormsUtil implements IFormUtil
{

    protected static final Logger logger = org.apache.log4j.Logger.getLogger(FormsUtil.class);
    
	/**
	 * Selects the delegate the private constructor creates and the config keys getInternalXsl
	 * reads.
	 */
	public enum FormType
	{
		GOPRO_FORM_V1,
		GOPRO_FORM_V2,
		IBM_FORM
	}
	
	/**
	 * Delegate for the IFormUtil calls, set once by the constructor from the FormType.
	 */
	private IFormUtil instance = null;
	
	/**
	 * Private, so instances come only from getInstance; a null formType throws
	 * NullPointerException at the switch.
	 */
	private FormsUtil(FormType formType)
	{
		switch (formType)
		{
		    case GOPRO_FORM_V1:
		        instance = new GoProFormsV1Util();
		        break;
			case GOPRO_FORM_V2:
				instance = new GoProFormsv2Util();
				break;
			case IBM_FORM:
				instance = new IBMFormsUtil();
				break;
		}
	}
	
	/**
	 * Builds a new object on every call; nothing is cached.
	 */
	public static FormsUtil getInstance(FormType formType)
	{
		FormsUtil instance = new FormsUtil(formType);
		return instance;
	}
	
    /**
     * Version below 2 maps to V1, including 0 for a V1 form without a schema location, and [2, 3)
     * to V2. Anything else throws. A null template reaches ft.getClass() and throws NullPointerException.
     */
    public static FormsUtil getInstance(FormTemplate ft)
    {
        if (ft instanceof LotusFormTemplate)
        {
            return new FormsUtil(FormType.IBM_FORM);
        }
        if (ft instanceof GoProFormTemplate)
        {
            double schemaVersion = ft.getSchemaVersion();
			if (schemaVersion < 2) {
				return new FormsUtil(FormType.GOPRO_FORM_V1);
			}
            if (schemaVersion >= 2 && schemaVersion < 3)
            {
                return new FormsUtil(FormType.GOPRO_FORM_V2);
            }
            throw new RuntimeException("Unsupported GoPro Form version: " + schemaVersion);
        }
        throw new RuntimeException("Unsuported Form Template Type: " + ft.getClass().getName());
    }
	
	/**
	 * Creates or truncates the file and writes all bytes; finally closes the stream even when
	 * write throws.
	 */
	public static final void writeFile(String filename, byte[] data) throws IOException
	{
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(filename);
			fos.write(data);
		}
		finally
		{
			if (fos != null) fos.close();
		}
	}
	
    /**
     * Returns 0 for tags other than DATA, for types other than XML and XFDL, for empty data, and
     * when no pattern matches.
     */
    public static double getSchemaVersion(FormTemplateFile file) throws FormException {
        double version = 0;
        if (FormTemplateFile.Tag.DATA.equals(file.getTag())) {
            if (FormTemplateFile.Type.XML.equals(file.getType())) {
                Document doc = createDocument(file.getStream());
                if (doc == null) return version;
                //for the older version 1 --> search for attribute noNamespaceSchemaLocation on the root element
                String schema = doc.getRootElement().attributeValue("noNamespaceSchemaLocation");
                if (StringUtil.isValid(schema)) {
                    // The second alternative accepts three-part versions such as "1.1.2", which
                    // the first cannot follow with ".xsd".
                    String regex = "gopro-forms-([0-9]+[.]{0,1}[0-9]*|[0-9]+[.]{0,1}[0-9]+[.]{0,1}[0-9]*).xsd";
                    Matcher matcher = Pattern.compile(regex).matcher(schema);
                    if (matcher.find()) {
                        String schemaVersion = matcher.group(1);
                        // A three-part version is folded into one decimal by keeping the first dot
                        // and dropping later ones: "1.1.2" becomes "1." plus "12" and parses as
                        // 1.12, while "1.1" has one dot and parses as is.
                        int dotIndex = schemaVersion.indexOf(".");
                        if (dotIndex != schemaVersion.lastIndexOf(".")) {
                            schemaVersion = schemaVersion.substring(0, dotIndex + 1) + schemaVersion.substring(dotIndex).replace(".", "");
                        }
                        if (StringUtil.isValid(schemaVersion)) {
                            version = Double.parseDouble(schemaVersion);
                        }
                    }
                } else {
                    //for version 2 and higher
                    Element root = doc.getRootElement();
                    String namespaceURI = root.getNamespaceURI();
                    // Version 2 is reported only when the root's namespace equals the GoPro schema
                    // URI and the root carries a schemaLocation attribute; any other namespace
                    // leaves 0.
                    if (namespaceURI != null) {
                        Node schemaLocationNode = root.attribute("schemaLocation");
                        if (schemaLocationNode != null && "http://rep.torterex.net/gpf/xml/schemas/".equals(namespaceURI)) {
                            version = 2;
                        }
                    }
                }
            } else if (FormTemplateFile.Type.XFDL.equals(file.getType())) {
                Document doc = createDocument(file.getStream());
                if (doc == null) return version;
                String namespaceURI = doc.getRootElement().getNamespaceURI();
                // The version is the number after "XFDL/" in the root namespace, e.g. a namespace
                // containing "XFDL/8.0" yields 8.0.
                String regex = "XFDL\\/([0-9]+[.]{0,1}[0-9]*)";
                Matcher matcher = Pattern.compile(regex).matcher(namespaceURI);
                if (matcher.find()) {
                    String schemaVersion = matcher.group(1);
                    if (StringUtil.isValid(schemaVersion)) {
                        version = Double.parseDouble(schemaVersion);
                    }
                } 
            }
        }
        return version;
    }
	
	public final static Document getApplicationForm(FormTemplate ft) throws FormException
	{
		Document doc = null;
		// Returns null when the template has no DATA file or that file holds no bytes.
		FormTemplateFile file = ft.getFormTemplateFile(FormTemplateFile.Tag.DATA);
		if (file != null && file.getStream() != null)
		{
			doc = createDocument(file.getStream());
		}
		return doc;
	}
	
	public final static Document createDocument(byte[] xmldata) throws FormException
	{
		try
		{
			Document doc = null;
			// Null or zero-length input returns null, so callers must check for null before using
			// the document.
			if (xmldata != null && xmldata.length > 0)
			{
				ByteArrayInputStream in = null;
	
				// A SAXException can come only from creating the reader, because reading reports
				// DocumentException and closing reports IOException; each is wrapped in
				// FormException.
				SAXReader reader = SaxReader.createReader();
				try
				{
					in = new ByteArrayInputStream(xmldata);
					doc = reader.read(in);
				}
				catch (DocumentException ex)
				{
					throw new FormException("Could not load document data.", ex);
				}
				finally
				{
					// Closing a ByteArrayInputStream has no effect, but close still declares
					// IOException, which is wrapped here.
					try
					{
						if (in != null) in.close();
					}
					catch (IOException ex)
					{
						throw new FormException(ex);
					}
				}
			}
			return doc;
		}
		catch (SAXException ex)
		{
			throw new FormException(ex);
		}
	}
	
	public final static FormTemplateFile getInternalXslFile(FormTemplateFile.Tag fileTag, FormType formType) throws FormTemplateException
	{
		// Only EDIT and READ receive a fixed filename; DATA throws before any resource is read.
		FormTemplateFile ff = new FormTemplateFile();
		ff.setTag(fileTag);
		ff.setType(FormTemplateFile.Type.XSL);
		
		switch (fileTag)
		{
			case EDIT:
				ff.setFilename("internal-xsl-edit.xsl");
				break;
			case READ:
				ff.setFilename("internal-xsl-read.xsl");
				break;
			case DATA:
				throw new FormTemplateException("Only READ or EDIT types are supported");
		}
		
		ff.setStream(getInternalXsl(fileTag, formType));
		return ff;		
	}
	
	private final static byte[] getInternalXsl(FormTemplateFile.Tag fileTag, FormType formType) throws FormTemplateException
	{
		try
		{
			// For IBM_FORM neither branch matches, so filename stays empty and the path becomes
			// just "/WEB-INF/".
			String filename = "";
			switch (fileTag)
			{
				case EDIT:
					if (FormType.GOPRO_FORM_V1.equals(formType))
					{
						filename = SelfServiceEngine.getConfig("goproforms.v1.xsl.edit");
					}
					else if (FormType.GOPRO_FORM_V2.equals(formType))
					{
						filename = SelfServiceEngine.getConfig("goproforms.v2.xsl.edit");
					}
					break;
				case READ:
					if (FormType.GOPRO_FORM_V1.equals(formType))
					{
						filename = SelfServiceEngine.getConfig("goproforms.v1.xsl.read");
					}
					else if (FormType.GOPRO_FORM_V2.equals(formType))
					{
						filename = SelfServiceEngine.getConfig("goproforms.v2.xsl.read");
					}
					break;
				case DATA:
					throw new FormTemplateException("The tag DATA is not supported");
			}
			
			// Configured names are relative to WEB-INF, e.g. "xsl/edit.xsl" is loaded from
			// "/WEB-INF/xsl/edit.xsl".
			filename = "/WEB-INF/"+filename;
			
			InputStream in = SelfServiceEngine.getContext().getResourceAsStream(filename);
			// A missing resource yields a null stream, which is reported as FormTemplateException
			// naming the path.
			if (in == null) throw new FormTemplateException("The internal xsl template "+filename+" could not be loaded.");
			byte bytes[] = IOUtils.toByteArray(in);
			in.close();
			
			return bytes;
		}
		catch(IOException ex)
		{
			throw new FormTemplateException("An internal xsl template could not be loaded.", ex);
		}
	}
	
	public static List<MetaData> getSchemaMetadata(FormTemplateFile file) throws FormException
	{
		// Returns an empty list for tags other than DATA, types other than XML, or roots without
		// recognisable schema information.
		List<MetaData> list = new ArrayList<MetaData>();
		
		if (FormTemplateFile.Tag.DATA.equals(file.getTag()))
		{
			if (FormTemplateFile.Type.XML.equals(file.getType()))
			{
				Document doc = createDocument(file.getStream());
			
				String schema = doc.getRootElement().attributeValue("noNamespaceSchemaLocation");
				if (StringUtil.isValid(schema))
				{
					// pattern gopro-forms-1.1b.xsd to 1.1
					
					String regex = "gopro-forms-([0-9]+[.]{0,1}[0-9]*).xsd";
					Matcher matcher = Pattern.compile(regex).matcher(schema);
					if (matcher.find()) {
						String schemaVersion = matcher.group(1);
						if (StringUtil.isValid(schemaVersion)) {
							MetaData m = new MetaData();
							m.setKey("schema.version");
							m.setValue(schemaVersion);

							list.add(m);
						}
					}
					
					// schema.location is added whenever the attribute is present, even when no
					// version matched.
					MetaData m = new MetaData();
					m.setKey("schema.location");
					m.setValue(schema);
					list.add(m);	
				}
				else
				{
				    //for version 2 and higher
				    Element root = doc.getRootElement();
				    String namespaceURI = root.getNamespaceURI();
				    if (namespaceURI != null) {
				        Node schemaLocationNode = root.attribute("schemaLocation");
				        if (schemaLocationNode != null && "http://rep.torterex.net/gpf/xml/schemas/".equals(namespaceURI)) {
				            String schemaLocation = schemaLocationNode.getText();
				            // The attribute pairs a namespace with a location, so only a value
				            // that splits on single spaces into exactly two parts is used, the
				            // second part becoming schema.location.
				            String[] schemas = schemaLocation.split(" ");
				            if (schemas != null && schemas.length == 2) {
				                MetaData m = new MetaData();
				                m.setKey("schema.version");
				                // Stored as the fixed text "2.0", in line with getSchemaVersion
				                // returning 2 for this namespace.
				                m.setValue("2.0");
				                list.add(m);
				                m = new MetaData();
				                m.setKey("schema.location");
				                m.setValue(schemas[1]);
				                list.add(m);
				            }
				        }
				    }
				}
			}
		}
		
		return list;
	}

	/**
	 * Forwards to the per-type delegate chosen at construction, as cleanForCloning below also
	 * does.
	 */
	@Override
	public boolean validateForm(FormTemplateFile ff) throws FormException
	{
		return this.instance.validateForm(ff);
	}

    @Override
    public void cleanForCloning(ApplicationForm form) throws SelfServiceException
    {
        this.instance.cleanForCloning(form);
    }

}
