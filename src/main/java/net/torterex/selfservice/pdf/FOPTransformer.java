/*
 * Renders a dom4j document as PDF bytes. The document is serialized, run through an XSL-FO
 * stylesheet by a Saxon transformer, and the transformer's output is fed as SAX events into an
 * Apache FOP instance that writes into an in-memory buffer. The stylesheet is chosen in this
 * order: a file under /WEB-INF/selfservice named after the root's GOPRO-CASETYPE attribute, then
 * one named after TEMPLATE-ID, then the built-in v1 or v2 single or double sheet. The form type
 * also selects the FOP config file and, for v2, a path parameter. PDFProperties supplies the
 * document metadata.
 */
package net.torterex.selfservice.pdf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Date;

import javax.servlet.ServletContext;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.FormTemplateExtras;
import net.torterex.selfservice.data.GoProFormTemplate;
import net.torterex.selfservice.util.StringUtil;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.servlet.ServletContextURIResolver;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Node;
import org.xml.sax.SAXException;

public class FOPTransformer {
    private static final String V1_XSLFO_SINGLE = "selfservice/v1/selfservice-pdf-fo.xsl";
	private static final String V1_XSLFO_DOUBLE = "selfservice/v1/selfservice-pdf-fo-double.xsl";
    private static final String V1_FOP_CONFIG = "selfservice/v1/fop-config.xml";
    
	private static final String V2_XSLFO_SINGLE = "selfservice/v2/selfservice-pdf-fo.xsl";
	private static final String V2_XSLFO_DOUBLE = "selfservice/v2/selfservice-pdf-fo-double.xsl";
    private static final String V2_FOP_CONFIG = "selfservice/v2/config.xml";
    
	/**
	 * Supplies the producer, creator, title, subject, author and keywords stamped into each
	 * generated PDF.
	 */
	private PDFProperties properties;
	
	private static final Logger logger = Logger.getLogger(FOPTransformer.class);
	
	
	public FOPTransformer(PDFProperties properties) {
		this.properties = properties;
	}
	
	/**
	 * Returns the complete PDF. Any FOP, transformer, IO or SAX failure is wrapped in a
	 * SelfServiceException.
	 */
	public final byte[] transFormToPDF(Document doc, FormTemplateExtras.XSLFoType fo,
			GoProFormTemplate.GoProFormType formType) throws SelfServiceException
	{
		byte[] bytes = null;
		InputStream is = null;
		try 
		{
			ServletContext ctx = SelfServiceEngine.getContext();
			
			boolean isCustomLoaded = false;
			//a stylesheet named after the case type wins over one named after the template id
			try {
				// Both values are read as attributes of the root element.
				Node templateIdNode = doc.getRootElement().selectSingleNode("@TEMPLATE-ID");
				Node templateCaseTypeNode = doc.getRootElement().selectSingleNode("@GOPRO-CASETYPE");
				if (templateCaseTypeNode != null) {
					String templateName = templateCaseTypeNode.getText();
					if (StringUtil.isValid(templateName)) {
						String path = "/WEB-INF/selfservice/" + templateName + ".xsl";
						// Existence is checked on the real filesystem path, while the content is
						// read through the servlet context stream.
						File templateFile = new File(ctx.getRealPath(path));
						if (templateFile.exists()) {
							logger.debug("Found custom FOP file to be used: " + templateName + ".xsl");
							is = ctx.getResourceAsStream(path);
							isCustomLoaded = true;
						}
					}
				}
				// The template id is consulted only when no case-type stylesheet was loaded.
				if (!isCustomLoaded && templateIdNode != null) {
					String templateId = templateIdNode.getText();
					if (StringUtil.isValid(templateId)) {
						String path = "/WEB-INF/selfservice/" + templateId + ".xsl";
						File templateFile = new File(ctx.getRealPath(path));
						if (templateFile.exists()) {
							logger.debug("Found custom FOP file to be used: " + templateId + ".xsl");
							is = ctx.getResourceAsStream(path);
						}
					}
				}
			}catch (Exception ex) {
				// Any failure while looking up a custom sheet is only logged, and the built-in
				// stylesheet is used instead.
				logger.error("Error loading custom file", ex);
			}
			
			// Any form type other than V1, including null, selects the v2 stylesheets.
			String xslSingleTemplate = (GoProFormTemplate.GoProFormType.GOPRO_FORM_V1.equals(formType) ?
					V1_XSLFO_SINGLE : V2_XSLFO_SINGLE);
			String xslDoubleTemplate = (GoProFormTemplate.GoProFormType.GOPRO_FORM_V1.equals(formType) ?
					V1_XSLFO_DOUBLE : V2_XSLFO_DOUBLE);
			
			if (is == null) {
				// A null fo or any value other than DOUBLE uses the single stylesheet.
				if (fo != null && fo.equals(FormTemplateExtras.XSLFoType.DOUBLE)) {
					is = ctx.getResourceAsStream("/WEB-INF/" + xslDoubleTemplate);
				}else {
					is = ctx.getResourceAsStream("/WEB-INF/" + xslSingleTemplate);
				}
			}
			
			FopFactory fopFactory = FopFactory.newInstance();
			// Names Saxon's factory class explicitly rather than taking the platform default.
			TransformerFactory tFactory = TransformerFactory.newInstance(
					"net.sf.saxon.TransformerFactoryImpl", null);
			// Lets FOP resolve resource URIs through the servlet context.
			fopFactory.setURIResolver(new ServletContextURIResolver(ctx));
			try {
				// Unlike the stylesheet choice, a null form type here gets the v1 config, because
				// only V2 selects the v2 one.
				if (GoProFormTemplate.GoProFormType.GOPRO_FORM_V2.equals(formType))
				{
					File configFile = new File(ctx.getRealPath("/WEB-INF/" + V2_FOP_CONFIG));
					fopFactory.setUserConfig(configFile);					
				}else {
					File configFile = new File(ctx.getRealPath("/WEB-INF/" + V1_FOP_CONFIG));
					fopFactory.setUserConfig(configFile);					
				}
			} catch (FileNotFoundException e) {
				// A missing config file is logged, and rendering continues with FOP defaults.
				logger.warn("FOP config file not found, using default configuration", e);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			FOUserAgent userAgent = createUserAgent(fopFactory, doc, formType);
			Fop fop = fopFactory.newFop("application/pdf", userAgent, out);
			Source xsltSrc = new StreamSource(is);
			Transformer transformer = tFactory.newTransformer(xsltSrc);
			
			if (GoProFormTemplate.GoProFormType.GOPRO_FORM_V2.equals(formType)) 
			{
				String basePath = ctx.getRealPath("/WEB-INF/selfservice/v2");
				File fileBasePath = new File(basePath);
				
				// The v2 stylesheet receives the v2 directory as a file URI in the "path"
				// parameter.
				transformer.setParameter("path", fileBasePath.toURI().toString());
			}
			
			// Transformer output goes straight into FOP's handler, so the PDF is written to out
			// while transform runs.
			Result res = new SAXResult(fop.getDefaultHandler());
			Source src = new StreamSource(new StringReader(doc.asXML()));
			transformer.transform(src, res);
			is.close();
			// The buffer is read only after transform returns, once FOP has finished the document.
			bytes = out.toByteArray();
		} catch (FOPException ex) {
			ex.printStackTrace();
			throw new SelfServiceException(ex);						
		} catch (TransformerConfigurationException ex) {
			ex.printStackTrace();
			throw new SelfServiceException(ex);			
		} catch (TransformerException ex) {
			ex.printStackTrace();
			throw new SelfServiceException(ex);		
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new SelfServiceException(ex);
		} catch (SAXException ex) {
			ex.printStackTrace();
			throw new SelfServiceException(ex);
		} finally {
			// Closes the stylesheet stream on both success and failure. A close error is only
			// logged, so it never hides the original exception.
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {
					logger.warn("Error closing stylesheet stream", ex);
				}
			}
		}
		return bytes;
	}
	
	private FOUserAgent createUserAgent(FopFactory factory, Document doc, GoProFormTemplate.GoProFormType formType) {
		FOUserAgent userAgent = factory.newFOUserAgent();
		userAgent.setProducer(properties.getProducer());
		userAgent.setCreator(properties.getCreator());
		// The creation date is the render time, not a value from the document.
		userAgent.setCreationDate(new Date());
		userAgent.setTitle(properties.getTitle());
		userAgent.setSubject(properties.getSubject());
		userAgent.setAuthor(properties.getAuthor());
		userAgent.setKeywords(properties.getKeywords());
		return userAgent;
	}
}
