/*
 * Lists the form templates the current user may start, grouped by organization and then by
 * category, for the view to render. doGet filters the full template list in place, dropping
 * deleted, expired, hidden and target-group restricted templates, and contact-only ones for users
 * who are not contacts. setFormTemplateData then builds one XML element per enabled organization
 * with a column CSS class chosen from its position in the sorted list. Each template element
 * inside it carries a link token computed for that organization.
 */
package net.torterex.selfservice.pages.portal;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.WebContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.FormTemplateExtras;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.pages.BasePage;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.util.BaseDocumentUtil;
import net.torterex.selfservice.util.StringUtil;

import org.dom4j.Element;

public class ApplicationsPage extends BasePage
{
    public static final String pageName = "applications.html";
    
    @Override
    public void doGet(WebContext context) throws BirdException
    {
    	try
        {
    		List<FormTemplate> templates = FormService.getFormTemplates();
    		BaseDocumentUtil.removeDeletedDocuments(templates);
    		removeExpiredTemplates(templates);
    		removeHiddenTemplates(templates);
    		
    		User user = getCurrentUser(context);
    		checkTargetGroupTemplates(templates, user);
    		
    		// Remove templates aimed at contact persons if the user is not a contact person
    		if(!user.isContact())
    		{
    			removeContactTemplates(templates);
    		}
    		
    		setFormTemplateData(context, templates);
        }
    	catch (SelfServiceException ex)
        {
            throw new BirdException(ex);
        }
    }
    
    @Override
    public void doPost(WebContext context) throws BirdException
    {
    }

    /**
     * A template that belongs to several organizations appears under each of them. Deleted or
     * disabled organizations are left out, and an organization with no remaining templates gets no
     * element at all.
     */
    protected void setFormTemplateData(WebContext context, List<FormTemplate> list)
    {
    	Hashtable<Organization, List<FormTemplate>> ht = new Hashtable<Organization, List<FormTemplate>>();
        for(FormTemplate ft : list)
        {
        	for(Organization o : ft.getOrganizations())
            {
        		if(!o.isDeleted() && o.isEnabled())
        		{
		            if(ht.containsKey(o))
		            {
		                List<FormTemplate> l = ht.get(o);
		                l.add(ft);
		            }
		            else
		            {
		                List<FormTemplate> l = new ArrayList<FormTemplate>();
		                l.add(ft);
		                ht.put(o, l);
        			}
        		}
            }
        }
        
        List<Organization> organizationList = new ArrayList<Organization>(ht.keySet());
        // Organizations are sorted by their natural order, and each one's 1-based position and the
        // total count choose its column class.
        Collections.sort(organizationList);
        
        for(int i=0; i < organizationList.size(); i++)
        {
        	Organization o = organizationList.get(i);
        	
        	Element el = o.getXml(true);
            el.addAttribute("classname", getColumnCssClassName(getColumnCssClass(i+1, organizationList.size())));
            
            // The category index is built from every listed template, not just this
            // organization's, so categories this organization has no templates in are skipped by
            // the check below. Categories appear in sorted order.
            List<String> categoryList = getCategoryIndex(list);
            List<FormTemplate> templateList = ht.get(o);
            Hashtable<String, List<FormTemplate>> categoryTemplates = getCategorySortedTemplateList(templateList);
            for(String category : categoryList)
            {
            	List<FormTemplate> lct = categoryTemplates.get(category);
            	if(lct != null && lct.size() > 0)
            	{
		        	Collections.sort(lct);
		        	Element elCategory = el.addElement("category");
		        	elCategory.addAttribute("name", category);            	
		            for(FormTemplate ft : lct)
		            {
		                Element fel = ft.getXml();
		                fel.addAttribute("linktoken", ft.getLinkToken(o.getId()));
		                elCategory.add(fel);
		            }
            	}
            }
            dataroot.add(el);
        }
    }
    
    /**
     * Groups templates by category, keeping list order within each group, and a null list gives an
     * empty table. Category values must be non-null, because Hashtable rejects null keys.
     */
    protected Hashtable<String, List<FormTemplate>> getCategorySortedTemplateList(List<FormTemplate> list)
    {
    	Hashtable<String, List<FormTemplate>> ht = new Hashtable<String, List<FormTemplate>>();
    	if(list != null)
    	{
	    	for(FormTemplate ft : list)
	    	{
	    		if(ht.containsKey(ft.getCategory()))
	    		{
	    			ht.get(ft.getCategory()).add(ft);
	    		}
	    		else
	    		{
	    			List<FormTemplate> l = new ArrayList<FormTemplate>();
	    			l.add(ft);
	    			ht.put(ft.getCategory(), l);
	    		}
	    	}
    	}
    	return ht;
    }
    
    /**
     * Returns each distinct category once, sorted, which sets the order in which categories are
     * shown.
     */
    protected List<String> getCategoryIndex(List<FormTemplate> list)
    {
    	List<String> categoryList = new ArrayList<String>();
    	for(FormTemplate ft : list)
    	{
    		if(!categoryList.contains(ft.getCategory()))
    		{
    			categoryList.add(ft.getCategory());
    		}
    	}
    	Collections.sort(categoryList);
    	return categoryList;
    }
    
    private void removeExpiredTemplates(List<FormTemplate> list)
    {
    	// Removing through the iterator edits the caller's list in place without a
    	// ConcurrentModificationException; the other filters below use the same pattern.
    	Iterator<FormTemplate> it = list.iterator();
    	while(it.hasNext())
    	{
    		FormTemplate ft = it.next();
    		if(!ft.isWithinDateRestriction())
    		{
    			it.remove();
    		}
    	}
    }
    
    private void removeHiddenTemplates(List<FormTemplate> list)
    {
    	Iterator<FormTemplate> it = list.iterator();
    	while(it.hasNext())
    	{
    		FormTemplate ft = it.next();
    		if(!ft.isVisible())
    		{
    			it.remove();
    		}
    	}
    }
    
    private void removeContactTemplates(List<FormTemplate> list)
    {
    	Iterator<FormTemplate> it = list.iterator();
    	while(it.hasNext())
    	{
    		FormTemplate ft = it.next();
    		if(FormTemplate.Restriction.CONTACT.equals(ft.getRestriction()))
    		{
    			it.remove();
    		}
    	}
    }
    
    private void checkTargetGroupTemplates(List<FormTemplate> list, User currentUser)
    {
    	Iterator<FormTemplate> it = list.iterator();
    	while(it.hasNext())
    	{
    		FormTemplate ft = it.next();
    		FormTemplateExtras fex = ft.getExtendedData();
    		// A template with a target group is kept only for its members, while templates without
    		// one are kept for everyone.
    		if(fex != null && StringUtil.isValid(fex.getTargetGroupId()) && !currentUser.isInTargetGroup(fex.getTargetGroupId()))
    		{
    			it.remove();
    		}
    	}
    }
 
    /**
     * Codes outside 1 to 4 give an empty class name.
     */
    private String getColumnCssClassName(int classNum)
    {
        switch(classNum)
        {
            case 1:
                return "onecol";
            case 2:
                return "twocols";
            case 3:
                return "threecols";
            case 4:
                return "fullcol";
        }
        return "";
    }
    
    /**
     * Chooses a column code for the organization at 1-based index out of total. One organization
     * gets onecol, two get twocols, and three give twocols, twocols, fullcol. From four on, the
     * first two get twocols and the rest threecols, except for a tail of twocols. For total 7,
     * where (7-1) divides by 3, the codes are 2,2,3,3,3,2,2. For total 5, where (5-2) divides by
     * 3, they are 2,2,3,3,3. For total 6, which matches neither rule, the last four become 2, so
     * every code is 2.
     */
    private int getColumnCssClass(int index, int total)
    {
        boolean isSingleTwoCol = (total-1)%3 == 0 ? true : false;
        boolean isNoTwoCol = (total-2)%3 == 0 ? true : false;
        int remains = total - index;
        if(total == 1)
        {
            return 1;
        }
        else if(total == 2)
        {
            return 2;
        }
        else if(total == 3)
        {
            if(index == total)
            {
                return 4;
            }
            else
            {
                return 2;
            }
        }
        else
        {
            if(index <= 2)
            {
                return 2;
            }
            if(isSingleTwoCol && remains < 2)
            {
                return 2;
            }
            if(!isNoTwoCol && !isSingleTwoCol && remains < 4)
            {
                return 2;
            }
            return 3;
        }
    }

}
