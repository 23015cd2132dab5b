// Stand-in for the back office client library's CaseTemplateType: a case template (form type 1033) new cases are initiated from.
package net.torterex.gdf.data;

/**
 * Besides subject and description a template may carry the values a case initiated from it starts
 * with: category, status, responsible employee and organization unit, plus its metadata entries.
 */
public class CaseTemplateType extends DocumentBaseType {
	private String _description;
	private CategoryRefType _category;
	private ListValueRefType _status;
	private ACLDocumentRefType _responsibleEmployee;
	private OrganizationUnitRefType _organizationUnit;

	public void setDescription(String description) {
		_description = description;
	}
}
