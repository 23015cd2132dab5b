package net.torterex.selfservice;

import java.sql.ResultSet;
import java.sql.SQLException;

import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.GoProFormTemplate;
import net.torterex.selfservice.data.LotusFormTemplate;

/**
 * Creates form templates of the right subclass, either from a stored row or for a new template
 * chosen by its form type.
 */
public final class FormTemplateFactory {

	private FormTemplateFactory() {
	}

	/**
	 * @param className the full class name of the template, as FormDalc stores it
	 * @param rs the result set, positioned on the template row
	 * @return the loaded template
	 * @throws SQLException if the class cannot be instantiated as a FormTemplate or the row cannot
	 *         be read
	 */
	public static FormTemplate getInstance(String className, ResultSet rs) throws SQLException {
		FormTemplate ft = null;
		try {
			ft = Class.forName(className).asSubclass(FormTemplate.class).getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException | ClassCastException ex) {
			throw new SQLException("Cannot create a form template of class " + className, ex);
		}
		ft.loadInstance(rs);
		return ft;
	}

	/**
	 * @param formType the simple class name of the template type, e.g. "GoProFormTemplate"
	 * @return a new, empty template of that type
	 * @throws SelfServiceException if the form type is unknown
	 */
	public static FormTemplate getInstance(String formType) throws SelfServiceException {
		if (GoProFormTemplate.class.getSimpleName().equals(formType)) {
			return new GoProFormTemplate();
		}
		if (LotusFormTemplate.class.getSimpleName().equals(formType)) {
			return new LotusFormTemplate();
		}
		throw new SelfServiceException("Unknown form type: " + formType);
	}
}
