/*
 * Defines a template kind for single-file XFDL forms. It supplies a Lotus query processor unless a
 * custom one is set, and creates its renderer by reflection from a stored class. Validation
 * requires exactly one template file, of Type XFDL.
 */
package net.torterex.selfservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.IFormQuery;
import net.torterex.selfservice.IFormTemplateRenderer;
import net.torterex.selfservice.exceptions.FormTemplateException;
import net.torterex.selfservice.impl.processors.LotusFormQueryProcessor;
import net.torterex.selfservice.impl.renderers.LotusFormRenderer;

import org.dom4j.Element;

public class LotusFormTemplate extends FormTemplate {
	
	/**
	 * The renderer class is kept in a field and instantiated by name on each call, so each call
	 * returns a new renderer.
	 */
	@SuppressWarnings("rawtypes")
	private Class FormRenderer = LotusFormRenderer.class;
	
	public LotusFormTemplate() {}

	@Override
	@JsonIgnore
    @JsonbTransient
	public IFormQuery getFormQueryProcessor() {
		
		if (this.getCustomFormQueryClass() != null) {
			return this.getCustomFormQueryClass();
		} else {
		    return new LotusFormQueryProcessor();
		}
		
	}//END: getFormQueryProcessor


	@Override
	@JsonIgnore
    @JsonbTransient
	public IFormTemplateRenderer getFormRenderEngine() throws RuntimeException {
		try {
			// Any reflection failure, such as a missing no-arg constructor, is rethrown wrapped in
			// an unchecked RuntimeException.
			return (IFormTemplateRenderer) Class.forName(FormRenderer.getName()).newInstance();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}//END: getFormRenderEngine
	

	@Override
	@JsonIgnore
    @JsonbTransient
	public Element getXml() {
		Element el = super.getBaseXml("formtemplate");
		return el;
	}//END: getXml()
	
	@Override
	public boolean validate() throws FormTemplateException {
		super.validateBaseData();
		// The count is checked first, so the get(0) below always has exactly one file to read.
		if (this.templateFiles.size() != 1) throw new FormTemplateException("Only 1 formtemplate file can be used with Lotus Forms");
		
		FormTemplateFile ff = this.templateFiles.get(0);
		if (!ff.getType().equals(FormTemplateFile.Type.XFDL)) {
			throw new FormTemplateException("The file must be of Type: XFDL");
		}
	
		return true;
	}//END: validate()

	
}//END: LotusFormTemplate
