/*
 * Admin list of case templates. doGet adds the XML of each non-deleted, visible template to the
 * page root, tagged with its category name, and doDelete removes a template by id through
 * CaseService.
 */
package net.torterex.selfservice.pages.admin;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.WebContext;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.CaseTemplate;
import net.torterex.selfservice.data.ListItem;
import net.torterex.selfservice.data.StatusList;
import net.torterex.selfservice.exceptions.CaseException;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.util.BaseDocumentUtil;
import net.torterex.selfservice.util.StringUtil;

import org.dom4j.Element;

public class WebCaseTemplateList extends WebBaseList {
	public void doGet(WebContext context) throws BirdException {
		super.doGet(context);
		try {
			net.torterex.selfservice.data.List categoryList = ConfigService
					.getList(StatusList.CATEGORIES);

			java.util.List<CaseTemplate> list = CaseService.getCaseTemplates();

			BaseDocumentUtil.removeDeletedDocuments(list);

			for (CaseTemplate template : list) {
				Element el = template.getXml();
				// A category element is added only when the template's category id matches an item
				// in the categories list; an unmatched id adds nothing.
				if (StringUtil.isValid(template.getCategoryId())) {

					ListItem item = categoryList.getListItem(template
							.getCategoryId());
					if (item != null) {
						el.addElement("category").setText(item.getSubject());
					}
				}
				// Templates whose visible flag is off are left out of the list.
				if (template.isVisible())
					getRootElement().add(el);
			}
		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		}
	}

	protected void doDelete(WebContext context, String documentId)
			throws BirdException {
		try {
			CaseService.deleteCaseTemplate(documentId);
		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		} catch (CaseException ex) {
			throw new BirdException(ex);
		}
	}

	protected void doFilter(WebContext context, String filter, String key)
			throws BirdException {
	}
}
