/*
 * Upload form for a whole translation file of a form template. queryOpen stores the template id in
 * the templateId field (from the request on create, from the stored translation on edit or open)
 * and fills the language and enabled flag. querySave requires a language that no other translation
 * of the template uses, and a non-empty upload on create. doSave copies the fields and file bytes
 * into a new or loaded translation, stores it and redirects to the template's list. doXML adds the
 * ISO language list.
 */
package net.torterex.selfservice.pages.admin;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.Field;
import is.hugvit.bird.Form;
import is.hugvit.bird.WebContext;
import is.hugvit.bird.WebForm;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.FormTranslation;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.util.LocaleUtil;

import org.apache.commons.io.IOUtils;
import org.dom4j.Element;

public class WebTranslationFile extends WebForm{
	/**
	 * Set by queryOpen and read by doSave, so doSave depends on queryOpen having run on this same
	 * instance. It stays null until then.
	 */
	private String templateId  = null;
	public WebTranslationFile(){
		add(new Field("language-id"));
		add(new Field("is-enabled",2));
		add(new Field("translation-file",6));
		add(new Field("template-id"));
	}
	
	@Override
	public void doSave(WebContext context, Form data) throws BirdException {
		FormTranslation trans = null;
		try {
			if(data.isCreate()){
				trans = new FormTranslation();
			}
			else if(data.isEdit()){
				trans = FormService.getTranslation(data.getID());
			}
			if(data.isCreate()||data.isEdit()){
				if(null != trans){
					// The template comes from the instance field, not the "template-id" form
					// value.
					trans.setTemplateId(templateId);
					String languageId = data.getString("language-id");
					Locale loc = new Locale(languageId);

					trans.setLanguage(loc.getDisplayLanguage());
					trans.setIsocode(languageId);
					trans.setEnabled(data.getBoolean("is-enabled"));
					InputStream in = data.getInputStream("translation-file");
					// On edit, leaving the upload empty keeps the stored bytes. Only a supplied
					// file replaces them.
					if(in != null){
						byte[] stream = IOUtils.toByteArray(in);
						trans.setStream(stream);
					}
					
					if(data.isCreate()){
						FormService.createTranslation(trans);
					}
					else if(data.isEdit()){
						FormService.updateTranslation(trans);
					}
				}
			}
			// This redirect runs even when neither create nor edit applies, or when the edited
			// record was not found.
			context.setRedirectPage("ss:translationlist", "template_id="+templateId);
		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		} catch (IOException ex){
			// A read failure on the upload becomes a form error instead of an exception, and the
			// redirect above is skipped.
			data.setError(ex.getMessage());
		}
	}
	
	@Override
	public boolean queryOpen(WebContext context, Form data)
			throws BirdException {
		super.queryOpen(context, data);
		try {
			if(data.isCreate()){
				templateId = context.getRequest().getParameter("template_id");
				data.put("template-id", templateId);
			}
			else if(data.isEdit() || data.isOpen()){
				FormTranslation translation = FormService.getTranslation(data.getID());
				if(translation != null){
					templateId = translation.getTemplateId();
					data.put("is-enabled", translation.isEnabled());
					data.put("template-id", templateId);
					data.put("language-id", translation.getIsocode());
				}else{
					// An unknown id makes queryOpen return false instead of opening an empty form.
					return false;
				}
			}
		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		}
		return true;
	}
	
	@Override
	public boolean querySave(WebContext context, Form data)
			throws BirdException {
		ResourceBundle rb = LocaleUtil.getResourceBundle("portal.exception", context.getSession().getLocale());
		FormTranslation ft = null;
		data.put("language-id", data.getString("language-id"));
		data.put("is-enabled", data.getBoolean("is-enabled"));
		if("".equals(data.getString("language-id"))){
			data.setError(rb.getString("transfile.title"));
			return false;
		}
		else{ 
			try {
				List<FormTranslation> translations = FormService.getTranslations(data.getString("template-id"));
				for(Iterator<FormTranslation> it = translations.iterator(); it.hasNext();){
					ft = it.next();
					// The record being edited is skipped, so saving it with its own language does
					// not count as a duplicate.
					if(ft.getId().equals(data.getID()))
						continue;
					// The comparison ignores case, so "IS" clashes with an existing "is".
					if(ft.getIsocode().equalsIgnoreCase(data.getString("language-id"))){
						data.setError(rb.getString("transfile.exists"));
						return false;
					}
				}
			} catch (SelfServiceException ex) {
				throw new BirdException(ex);
			}
		}
		try {
			InputStream in = data.getInputStream("translation-file");
			// Create needs a file. Edit may omit one, but a supplied file must not be empty.
			if(data.isCreate() && in == null){
				data.setError(rb.getString("transfile.invalid"));
				return false;
			}
			else if(in != null){
				// A stream that reports zero available bytes is treated as an empty upload.
				if(in.available()==0){
					data.setError(rb.getString("transfile.invalid"));
					return false;
				}
			}	
		} catch (IOException ex) {
			throw new BirdException(ex);
		}
		return true;
	}
	
	@Override
	protected void doXML(WebContext context, Form data) throws BirdException {
		super.doXML(context, data);
		Element el = context.getRootElement().addElement("static");
		for(String lang : Locale.getISOLanguages()){
			Locale l = new Locale(lang);
			Element elLang = el.addElement("language");
			elLang.addAttribute("id", l.getLanguage());
			elLang.setText(l.getDisplayLanguage());
		}
	}
}
