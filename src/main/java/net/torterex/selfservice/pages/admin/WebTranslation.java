/*
 * Form page for editing a form template's translation value by value. queryOpen fills the form: on
 * create, only the template id from the request; on edit or open, the stored translation's
 * template, ISO code and the key/value bucket read from its XML. querySave requires a language on
 * create. doSave rebuilds the translation XML from all form values through the template's
 * IFormTranslation, then creates or updates the record. doXML emits the ISO language list, the
 * template's translation skeleton and the languages already translated.
 */
package net.torterex.selfservice.pages.admin;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.Field;
import is.hugvit.bird.Form;
import is.hugvit.bird.WebContext;
import is.hugvit.bird.WebForm;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.FormTranslation;
import net.torterex.selfservice.exceptions.FormException;
import net.torterex.selfservice.forms.FormTranslationFactory;
import net.torterex.selfservice.forms.IFormTranslation;
import net.torterex.selfservice.forms.util.FormsUtil;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.util.LocaleUtil;

import org.dom4j.Document;
import org.dom4j.Element;

public class WebTranslation extends WebForm {

	/**
	 * These two fields carry the template and language between requests. The translated strings
	 * arrive as further form values keyed by the bucket's keys.
	 */
	public WebTranslation() {
		add(new Field("template-id"));
		add(new Field("language-id"));
	}

	@Override
	public boolean queryOpen(WebContext context, Form data) throws BirdException {
		super.queryOpen(context, data);
		try {
			if (data.isCreate()) {
				// The request parameter is spelled "template_id" while the form field is
				// "template-id". The redirects in doSave build links with the underscore name.
				String templateId = context.getRequest().getParameter("template_id");
				data.put("template-id", templateId);

			} else if (data.isEdit() || data.isOpen()) {
			    FormTranslation trans = FormService.getTranslation(data.getID());
			    if(trans != null){
			    	data.put("template-id", trans.getTemplateId());
			    	data.put("language-id", trans.getIsocode());
			    	// The stored bytes are parsed, and the IFormTranslation chosen for this
			    	// template pulls the translated strings out of them. Putting the whole bucket
			    	// into the form gives each string its own form value.
			    	Document template = FormsUtil.createDocument(trans.getStream());
			    	FormTemplate ft = FormService.getFormTemplate(trans.getTemplateId(),true);
			    	IFormTranslation ift = FormTranslationFactory.getInstance(ft);
			    	Hashtable<String,String> bucket = ift.getTranslationBucket(template);
			    	bucket.keySet();
			    	data.put(bucket);
			    }
			}
			// A missing translation still opens the form, only without values.
			return true;

		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		} catch (FormException ex) {
			throw new BirdException(ex);
		}
	}

	@Override
	public void doSave(WebContext context, Form data) throws BirdException {
		try {
			if (data.isCreate()) {
				String templateId = data.getString("template-id");
				String languageId = data.getString("language-id");
				// The ISO code becomes a Locale. For "is", getLanguage gives "is" and
				// getDisplayLanguage gives the name in the JVM's default locale, e.g. "Icelandic".
				Locale locale = new Locale(languageId);
				FormTemplate ft = FormService.getFormTemplate(templateId, true);
				IFormTranslation ift = FormTranslationFactory.getInstance(ft);
				// getHashtable passes every form value, including template-id and language-id, to
				// the generator.
				Document doc = ift.generateTranslationFile(locale, data.getHashtable());
				FormTranslation trans = new FormTranslation();
				trans.setTemplateId(templateId);
				trans.setLanguage(locale.getDisplayLanguage());
				trans.setIsocode(locale.getLanguage());
				// The XML text is stored as UTF-8 bytes, which queryOpen later parses back with
				// FormsUtil.createDocument.
				trans.setStream(doc.asXML().getBytes("UTF-8"));
				FormService.createTranslation(trans);
				context.setRedirectPage("ss:translationlist","template_id="+templateId);
			} else if (data.isEdit()) {
				String templateId = data.getString("template-id");
				FormTranslation trans = FormService.getTranslation(data.getID());
				// On edit the locale comes from the stored record, not the form, so editing never
				// changes a translation's language.
				Locale locale = new Locale(trans.getIsocode());
				FormTemplate ft = FormService.getFormTemplate(templateId, true);
				IFormTranslation ift = FormTranslationFactory.getInstance(ft);
				Document doc = ift.generateTranslationFile(locale, data.getHashtable());
				trans.setStream(doc.asXML().getBytes("UTF-8"));
				FormService.updateTranslation(trans);
				// Save-and-close returns to the template's list. Otherwise the user goes back to
				// this editor for the same id and template.
				if(data.getBoolean("save-and-close")){
					context.setRedirectPage("ss:translationlist","template_id="+templateId);	
				}else{
					context.setRedirectPage("ss:translation","edit&id="+data.getID()+"&template_id="+templateId);					
				}
			}
		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		} catch (FormException ex) {
			throw new BirdException(ex);
		} catch (UnsupportedEncodingException ex) {
			throw new BirdException(ex);
		}
	}

	@Override
	public boolean querySave(WebContext context, Form data) throws BirdException {
		ResourceBundle rb = LocaleUtil.getResourceBundle("portal.exception", context.getSession().getLocale());
		// Only create is checked, because edit takes its language from the stored record.
		if(data.isCreate() &&data.getString("language-id").equals("")){
			data.setError(rb.getString("transfile.title"));
			return false;
		}
		return true;
	}

	@Override
	protected void doXML(WebContext context, Form data) throws BirdException {
		super.doXML(context, data);
		Element el = context.getRootElement().addElement("static");
		
		Element elLanguages = el.addElement("languages");
		// getISOLanguages yields two-letter codes. Each becomes <language id="xx"> with its name
		// in the JVM's default locale as text.
		for(String lang : Locale.getISOLanguages()){
			Locale l = new Locale(lang);
			Element elLang = elLanguages.addElement("language");
			elLang.addAttribute("id", l.getLanguage());
			elLang.setText(l.getDisplayLanguage());
		}
		try {
		if(data.isCreate()||data.isEdit()){
			String templateId = data.getString("template-id");
			FormTemplate fte = FormService.getFormTemplate(templateId, true);
			IFormTranslation ift = FormTranslationFactory.getInstance(fte);
			Document translationTemplate = ift.getTranslationTemplate();
			// A null skeleton stops rendering with a BirdException carrying a readable message,
			// instead of failing at getRootElement.
			if(translationTemplate == null){
				throw new BirdException("Could not retrieve translation template");
			}
			el.add(translationTemplate.getRootElement());
			List<FormTranslation> translations = FormService.getTranslations(templateId);

			// "available" lists the languages already translated for this template, with each ISO
			// code as an attribute.
			Element elExisting = el.addElement("available");
			for(FormTranslation ft : translations){
				Element elx = elExisting.addElement("entry");
				elx.setText(ft.getLanguage());
				elx.addAttribute("iso", ft.getIsocode());
			}
		}
		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		} catch (FormException ex) {
			throw new BirdException(ex);
		}
	}
}
