/*
 * Lists visible form templates grouped by category. doGet adds a "formtemplates" element, and
 * createFormTemplateList fetches all templates. It drops those without a valid category and those
 * that are deleted, hidden, outside their date window or tied to a target group, then buckets the
 * rest by lowercased category. At most six categories are shown, picked at random when there are
 * more, then sorted by name. Each category becomes a "category" element holding one element per
 * template.
 */
package net.torterex.selfservice.webelement;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.WebContext;
import is.hugvit.bird.WebElementBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.util.StringUtil;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class FormTemplateList extends WebElementBase {
    @Override
    public void doGet(WebContext context) throws BirdException {
        try {

            Element el = context.getRootElement().addElement("formtemplates");

            createFormTemplateList(el);

        } catch (SelfServiceException ex) {
           throw new BirdException(ex);
        }
    }

    private void createFormTemplateList(Element el) throws SelfServiceException {
        List<FormTemplate> templateList = FormService.getFormTemplates();
        Hashtable<String, List<FormTemplate>> bucket = new Hashtable<>();

        for (FormTemplate ft : templateList) {
            String category = ft.getCategory();
            if (!StringUtil.isValid(category)) continue;
            // Lowercasing merges "HR" and "hr" into one bucket, which is then shown as "Hr" after
            // capitalize below.
            category = category.toLowerCase();
            if (ft.isDeleted() || (!ft.isVisible()) || !ft.isWithinDateRestriction() || isTargetGroupRestricted(ft)) continue;

            if (bucket.containsKey(category)) {
                bucket.get(category).add(ft);
            } else {
                List<FormTemplate> l = new ArrayList<FormTemplate>();
                l.add(ft);
                bucket.put(category, l);
            }
        }

        List<String> keys = new ArrayList<>(bucket.keySet());

        /* select max 6 random categories */
        if (bucket.size() > 6) {

            // With nine categories, shuffling and keeping the first six shows a random six on each
            // request; subList is a view over the shuffled copy, not over the bucket.
            Collections.shuffle(keys);
            keys = keys.subList(0, 6);
        }

        // Sorting after the selection keeps the displayed order alphabetical whichever six were
        // drawn; templates inside a category keep the order FormService returned them in.
        Collections.sort(keys); /* sort by category name */

        for (String categoryKey : keys) {
            Element elcategory = el.addElement("category");

            elcategory.addAttribute("name", StringUtils.capitalize(categoryKey));

            for (FormTemplate template : bucket.get(categoryKey)) {
                elcategory.add(createTemplateElement(template));
            }
        }
    }

    private boolean isTargetGroupRestricted(FormTemplate ft) {
        if (ft != null && ft.getExtendedData() != null) {
            // Any valid target group id excludes the template from this general list.
            return StringUtil.isValid(ft.getExtendedData().getTargetGroupId());
        }
        return false;
    }

    private Element createTemplateElement(FormTemplate template) {
        // The attributes below are added to the element returned by getXml; only the first
        // organization is used, supplying its subject, its alias and a link token built from its
        // id.
        Element el = template.getXml();

        if(template.getOrganizations() != null && template.getOrganizations().size() > 0
                && template.getOrganizations().get(0) != null) {
            Organization o = template.getOrganizations().get(0);
            el.addAttribute("organization", o.getSubject());
            el.addAttribute("alias", o.getAlias());
            el.addAttribute("link", template.getLinkToken(o.getId()));
        }

        return el;
    }
}
