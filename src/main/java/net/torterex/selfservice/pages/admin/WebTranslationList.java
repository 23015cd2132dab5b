/*
 * Admin list of one template's translations, driven by the "action" request parameter. "status"
 * toggles a translation's enabled flag and "download" streams its stored XML as an attachment.
 * Both run before, and regardless of, the template_id check. With template_id present, the id is
 * recorded on the static element, "template" streams the template's blank translation skeleton,
 * and the template's translations go to showList. Delete flags a translation as deleted and
 * updates it rather than removing it. Status and delete redirect back to the same template's list.
 */
package net.torterex.selfservice.pages.admin;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.WebContext;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.FormTranslation;
import net.torterex.selfservice.exceptions.FormException;
import net.torterex.selfservice.forms.FormTranslationFactory;
import net.torterex.selfservice.forms.IFormTranslation;
import net.torterex.selfservice.forms.util.FormsUtil;
import net.torterex.selfservice.services.FormService;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class WebTranslationList extends WebBaseList {

	@Override
	public void doGet(WebContext context) throws BirdException {
		super.doGet(context);
		String templateId = context.getRequest().getParameter("template_id");
		String action = context.getRequest().getParameter("action");
		try {
			if ("status".equals(action)) {
				String id = context.getRequest().getParameter("id");
				doChangeStatus(context, id);
			} else if ("download".equals(action)) {
				String id = context.getRequest().getParameter("id");
				doDownloadTranslationFile(context, id);
			}
			// Without template_id nothing is listed, even after a status or download action ran.
			if (templateId != null) {
				getStaticElement().addAttribute("template-id", templateId);
				if ("template".equals(action)) {
					FormTemplate formTemplate = FormService.getFormTemplate(templateId, false);
					downloadTemplate(context, formTemplate);
				}
				List<FormTranslation> list = FormService.getTranslations(templateId);
				showList(list);
			}
		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		} catch (FormException ex) {
			throw new BirdException(ex);
		}
	}

	private void doDownloadTranslationFile(WebContext context, String translationId) throws SelfServiceException {
		try {
			FormTranslation trans = FormService.getTranslation(translationId);
			// An unknown id returns quietly, so doGet goes on to the normal list.
			if (trans == null) {
				return;
			}
			HttpServletResponse response = context.getResponseExclusive();
			FormTemplate template = FormService.getFormTemplate(trans.getTemplateId(), false);
			// The stored bytes are parsed and pretty-printed again, so the download is reformatted
			// rather than byte-identical to what was uploaded.
			Document doc = FormsUtil.createDocument(trans.getStream());
			/*
			 * The XML is written into a string, encoded as UTF-8 and then
			 * written to the response output stream.
			 */
			OutputFormat format = OutputFormat.createPrettyPrint();			
			StringWriter sw = new StringWriter();
			XMLWriter writer = new XMLWriter(sw, format);
			writer.write(doc);
			// The length is taken from the encoded bytes, not the character count, so multi-byte
			// UTF-8 characters are counted correctly.
			byte[] data = sw.toString().getBytes("UTF-8");
			// For example, subject "Application" and ISO code "is" give "Application_is.xml".
			String filename = template.getSubject()+"_"+trans.getIsocode()+".xml";
			response.setContentLength(data.length);
			response.setContentType("text/xml;charset=UTF-8");
			response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
			response.setHeader("Pragma", "public");
			response.setHeader("Cache-Control", "private, max-age=15");
			response.getOutputStream().write(data);
			response.getOutputStream().flush();
			response.getOutputStream().close();
		} catch (IOException ex) {
			throw new SelfServiceException(ex);
		} catch (FormException ex) {
			throw new SelfServiceException(ex);
		}
	}

	private void downloadTemplate(WebContext context, FormTemplate template) throws FormException, SelfServiceException {
		try {

			IFormTranslation ift = FormTranslationFactory.getInstance(template);
			Document translationTemplate = ift.getTranslationTemplate();
			/*
			 * The XML is written into a string, encoded as UTF-8 and then
			 * written to the response output stream.
			 */
			OutputFormat format = OutputFormat.createPrettyPrint();
			StringWriter sw = new StringWriter();
			XMLWriter writer = new XMLWriter(sw, format);
			writer.write(translationTemplate);
			HttpServletResponse response = context.getResponseExclusive();
			byte[] data = sw.toString().getBytes("UTF-8");
			// For example, subject "Application" gives "translation_template_Application.xml".
			String filename = "translation_template_" + template.getSubject() + ".xml";
			response.setContentLength(data.length);
			response.setContentType("text/xml;charset=UTF-8");
			response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
			response.setHeader("Pragma", "public");
			response.setHeader("Cache-Control", "private, max-age=15");
			response.getOutputStream().write(data);
			response.getOutputStream().flush();
			response.getOutputStream().close();
		} catch (IOException ex) {
			throw new SelfServiceException(ex);
		}
	}

	private void doChangeStatus(WebContext context, String translationId) throws BirdException {
		FormTranslation tr = null;
		try {

			tr = FormService.getTranslation(translationId);
			if (tr != null) {
				// Each request flips the flag, so repeating a status request undoes the previous
				// one.
				tr.setEnabled(!tr.isEnabled());
				FormService.updateTranslation(tr);
				context.setRedirectPage("ss:translationlist", "template_id=" + tr.getTemplateId());
			}
		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		}
	}

	@Override
	protected void doDelete(WebContext context, String documentId) throws BirdException {
		FormTranslation tr = null;
		try {

			tr = FormService.getTranslation(documentId);
			if (tr != null) {
				// The record is only flagged as deleted and saved. It stays in storage.
				tr.setDeleted(true);
				FormService.updateTranslation(tr);
				context.setRedirectPage("ss:translationlist", "template_id=" + tr.getTemplateId());
			}
		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		}
	}

	@Override
	protected void doFilter(WebContext context, String filter, String key) throws BirdException {
	}
}
