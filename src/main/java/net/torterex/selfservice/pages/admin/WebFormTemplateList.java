/*
 * Lists form templates with their enabled translations. It also adds, as static data, the
 * organizations that own templates and all target groups. Without a filter every template is
 * listed; doFilter lists the templates for the key it is given. showFormTemplateList drops deleted
 * templates and, for each template, filterTranslations picks its translations out of one list
 * fetched per request. Service and target group errors are rethrown as BirdException.
 */
package net.torterex.selfservice.pages.admin;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.WebContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.FormTranslation;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.targetgroup.TargetGroup;
import net.torterex.selfservice.exceptions.FormTemplateException;
import net.torterex.selfservice.exceptions.TargetGroupException;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.services.TargetgroupService;
import net.torterex.selfservice.util.BaseDocumentUtil;

import org.dom4j.Element;

/**
 * Umsoknir / Núverandi umsóknir listi
 */
public class WebFormTemplateList extends WebBaseList {

	@Override
	public void doGet(WebContext context) throws BirdException {
		super.doGet(context);
		try {
			List<Organization> organizationList = ConfigService.getOrganizations();
			BaseDocumentUtil.removeDeletedDocuments(organizationList);
			for (Organization o : organizationList){ 
				// Organizations with no form templates are left out of the static data.
				if (o.getFormTemplateCount() > 0)
					getStaticElement().add(o.getXml());
			}		
			List<TargetGroup> targetGroups = TargetgroupService.getTargetGroups();
			for (TargetGroup targetGroup : targetGroups)
				getStaticElement().add(targetGroup.getXml());
			
			if(!isFilter()){
				List<FormTemplate> list = FormService.getFormTemplates();
				// All translations are fetched once and matched per template, instead of being
				// queried for each template.
				List<FormTranslation> translationsList = FormService.getTranslations();
				showFormTemplateList(list, translationsList);
			}
			
		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		} catch (TargetGroupException ex) {
			throw new BirdException(ex);
		}		
	}

	@Override
	protected void doDelete(WebContext context, String documentId) throws BirdException {
		try {
			FormService.deleteFormTemplate(documentId);
		} catch (FormTemplateException ex) {
			throw new BirdException(ex);
		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		}
	}

	@Override
	protected void doFilter(WebContext context, String filter, String key) throws BirdException {
		try {
			// The key selects the templates to show; deleted ones are removed before display.
			List<FormTemplate> list = FormService.getFormTemplates(key);
			BaseDocumentUtil.removeDeletedDocuments(list);
			List<FormTranslation> translationsList = FormService.getTranslations();
			showFormTemplateList(list, translationsList);
		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		}
	}
	
	/**
	 * Deleted documents are removed from the passed collection itself, then each remaining
	 * document's XML is appended to the root. A template with at least one usable translation gets
	 * a translations element, with one item per translation: its text is the language and its iso
	 * attribute is the iso code.
	 */
	private void showFormTemplateList(Collection<? extends BaseDocument> list, List<FormTranslation> translationsList) throws BirdException {
		BaseDocumentUtil.removeDeletedDocuments(list);
		for (Iterator<? extends BaseDocument> it = list.iterator(); it.hasNext();) {
			BaseDocument doc = it.next();
			List<FormTranslation> availableList = filterTranslations(doc.getId(), translationsList);
			// Templates without a usable translation get no translations element at all, not an
			// empty one.
			if (availableList.size() > 0) {
				Element root = doc.getXml();				
				Element elTrans = root.addElement("translations");
				for(FormTranslation ft : availableList){
					Element el = elTrans.addElement("item");
					el.setText(ft.getLanguage());
					el.addAttribute("iso", ft.getIsocode());
				}
				getRootElement().add(root);
			}
			else
				getRootElement().add(doc.getXml());
		}
	}
	/**
	 * Scans the whole translation list for each template, so a request makes templates ×
	 * translations comparisons. The result keeps the input order and may be empty.
	 */
	private List<FormTranslation> filterTranslations(String templateId, List<FormTranslation> translationList){
		List<FormTranslation> list = new ArrayList<FormTranslation>();
		for(Iterator<FormTranslation> it = translationList.iterator();it.hasNext();){
			FormTranslation ft = it.next();
			// A translation is kept only if it belongs to this template, is not deleted and is
			// enabled.
			if(ft.getTemplateId().equals(templateId) && !ft.isDeleted() && ft.isEnabled()){
				list.add(ft);
			}
		}
		return list;
	}
}
