/*
 * Backs the admin form for creating and editing announcements through the form framework's hooks.
 * queryOpen loads a stored announcement into the form data, and sets an error when there are
 * neither target groups nor companies with contacts to address. querySave normalises the submitted
 * flags and target id, and rejects an empty title, an empty body or no delivery channel. doSave
 * writes the announcement through MessageService and redirects to the announcement list, while
 * doXML adds a static element listing the target groups and companies to choose from. Every
 * checked service exception is rethrown wrapped in a BirdException.
 */
package net.torterex.selfservice.pages.admin;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.Field;
import is.hugvit.bird.Form;
import is.hugvit.bird.WebContext;
import is.hugvit.bird.WebForm;

import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.Announcement;
import net.torterex.selfservice.data.Company;
import net.torterex.selfservice.data.targetgroup.TargetGroup;
import net.torterex.selfservice.exceptions.CommunicationException;
import net.torterex.selfservice.exceptions.MessageException;
import net.torterex.selfservice.exceptions.TargetGroupException;
import net.torterex.selfservice.exceptions.UserException;
import net.torterex.selfservice.services.MessageService;
import net.torterex.selfservice.services.TargetgroupService;
import net.torterex.selfservice.services.UserService;
import net.torterex.selfservice.util.BaseDocumentUtil;
import net.torterex.selfservice.util.LocaleUtil;

import org.dom4j.Element;

public class WebAnnouncement extends WebForm
{
    public WebAnnouncement()
    {
        add(new Field("targetgroup", 0, true));
        add(new Field("internal", 2));
        add(new Field("email", 2));
        add(new Field("sent", 2));
        add(new Field("title", 0, true));
        add(new Field("body", 0, true));
        // hasgroups is only ever written by queryOpen, and only as false; doSave never reads it.
        add(new Field("hasgroups", 2));
        add(new Field("sendit", 2));
        add(new Field("company_id", 0));
    }

    @Override
    public void doSave(WebContext context, Form data) throws BirdException
    {
        try
        {
            // Stays null outside create and edit modes; the block below is guarded by the same two
            // modes.
            Announcement ann = null;
            if (data.isCreate())
            {
                ann = new Announcement();
            }
            else if (data.isEdit())
            {
                // In edit mode the stored announcement is fetched by the form's document id and
                // changed in place, not replaced.
                ann = MessageService.getAnnouncement(data.getID());
            }
            if (data.isCreate() || data.isEdit())
            {
                ann.setSubject(data.getString("title"));
                ann.setBody(data.getString("body"));
                ann.setEmail(data.getBoolean("email"));
                ann.setInternal(data.getBoolean("internal"));
                // sendit is passed to the create or update call as its send flag.
                boolean send = data.getBoolean("sendit");
                if (data.isCreate())
                {
                    // A new announcement always takes its target group from the form.
                    ann.setTargetGroupId(data.getString("targetgroup"));
                    MessageService.createAnnouncement(ann, send);
                }
                else if (data.isEdit())
                {
                    // A company announcement keeps its stored target group, so an edit cannot move
                    // it to another target.
                    if (!ann.isCompanyAnnouncement())
                    {
                        ann.setTargetGroupId(data.getString("targetgroup"));
                    }
                    MessageService.updateAnnouncement(ann, send);
                }
            }
            // The redirect happens in every mode, including when the form is neither create nor
            // edit and nothing is saved.
            context.setRedirectPage("ss:announcementlist");
        }
        catch (SelfServiceException ex)
        {
            throw new BirdException(ex);
        }
        catch (TargetGroupException ex)
        {
            throw new BirdException(ex);
        }
        catch (CommunicationException ex)
        {
            throw new BirdException(ex);
        }
        catch (MessageException ex)
        {
            throw new BirdException(ex);
        }
    }

    @Override
    public boolean queryOpen(WebContext context, Form data) throws BirdException
    {
        // The base result is ignored; this method returns true unless a service call throws, even
        // when it has set an error.
        super.queryOpen(context, data);
        try
        {
            // Open and edit modes both prefill from the stored announcement; nothing is prefilled
            // here in create mode.
            if (data.isOpen() || data.isEdit())
            {
                Announcement ann = MessageService.getAnnouncement(data.getID());
                if (ann != null)
                {
                    data.put("title", ann.getSubject());
                    data.put("body", ann.getBody());
                    data.put("internal", Boolean.valueOf(ann.isInternal()));
                    data.put("email", Boolean.valueOf(ann.isEmail()));
                    data.put("sent", Boolean.valueOf(ann.isSent()));
                    // is_company is not one of the fields added in the constructor; it is put here
                    // and rewritten as a Boolean by querySave.
                    data.put("is_company", Boolean.valueOf(ann.isCompanyAnnouncement()));
                    data.put("targetgroup", ann.getTargetGroupId());
                    if (ann.isCompanyAnnouncement())
                    {
                        // For a company announcement the company is reached through its target
                        // group, so the group is looked up to get company_id.
                        TargetGroup tg = TargetgroupService.getTargetGroup(ann.getTargetGroupId(), false);
                        data.put("company_id", tg.getCompanyId());
                    }
                }
            }
            List<TargetGroup> tList = TargetgroupService.getTargetGroups();
            List<Company> companyList = UserService.getCompaniesWithContacts();
            // The emptiness check below sees the list after removeDeletedDocuments has run on it.
            BaseDocumentUtil.removeDeletedDocuments(tList);
            // The error is set only when both lists are empty; a single target group or a single
            // company is enough to pass.
            if (tList.isEmpty() && companyList.isEmpty())
            {
                ResourceBundle rb = LocaleUtil.getResourceBundle("portal.exception", context.getSession().getLocale());
                data.setError(rb.getString("ann.target"));
                data.put("hasgroups", Boolean.valueOf(false));
            }
            return true;
        }
        catch (SelfServiceException ex)
        {
            throw new BirdException(ex);
        }
        catch (TargetGroupException ex)
        {
            throw new BirdException(ex);
        }
    }

    @Override
    public boolean querySave(WebContext context, Form data) throws BirdException
    {
        ResourceBundle rb = LocaleUtil.getResourceBundle("portal.exception", context.getSession().getLocale());
        // Each flag is replaced by the Boolean that getBoolean returns for it, so these keys
        // always hold a Boolean after this loop.
        String[] booleanKeys = new String[]{"internal", "email", "is_company"};
        for (String key : booleanKeys)
        {
            data.put(key, Boolean.valueOf(data.getBoolean(key)));
        }
        String targetAudienceId = data.getString("targetgroup");
        data.put("targetgroup", targetAudienceId);
        // The one submitted id is stored under both targetgroup and company_id.
        data.put("company_id", targetAudienceId);
        // Checks run in the order title, body, delivery and stop at the first failure, so each
        // save sets at most one error message.
        if (data.getString("title").equals(""))
        {
            data.setError(rb.getString("ann.title"));
            return false;
        }
        if (data.getString("body").equals(""))
        {
            data.setError(rb.getString("ann.body"));
            return false;
        }
        boolean isEmail = data.getBoolean("email");
        boolean isInternal = data.getBoolean("internal");
        // At least one channel is needed: email=false with internal=false fails with ann.delivery,
        // while either one true passes.
        if (!isEmail && !isInternal)
        {
            data.setError(rb.getString("ann.delivery"));
            return false;
        }
        return true;
    }

    @Override
    protected void doXML(WebContext context, Form data) throws BirdException
    {
        // After the base output, the choice lists go under a new static element of the root.
        super.doXML(context, data);
        try
        {
            Element el = context.getRootElement().addElement("static");
            List<TargetGroup> tgList = TargetgroupService.getTargetGroups();
            // Contact-generated target groups are removed in every mode, through the iterator so
            // removal is allowed during the loop.
            Iterator<TargetGroup> it = tgList.iterator();
            while (it.hasNext())
            {
                TargetGroup group = it.next();
                if (TargetGroup.Generator.CONTACTS.equals(group.getGenerator()))
                {
                    it.remove();
                }
            }
            List<Company> companyList = UserService.getCompaniesWithContacts();
            // A new announcement gets only the list left by removeDeletedDocuments; when editing,
            // the loop below keeps a deleted group if the announcement still uses it.
            if (data.isCreate())
            {
                BaseDocumentUtil.removeDeletedDocuments(tgList);
            }
            else
            {
                Announcement ann = MessageService.getAnnouncement(data.getID());
                it = tgList.iterator();
                while (it.hasNext())
                {
                    TargetGroup tg = it.next();
                    // For example, with groups A and B both deleted and the announcement targeting
                    // B, A is removed and B is kept.
                    if (tg.isDeleted() && !tg.getId().equals(ann.getTargetGroupId()))
                    {
                        it.remove();
                    }
                }
                // A company announcement whose company is deleted or has no contacts has that
                // company appended, so the current choice still appears in the list.
                if (ann.isCompanyAnnouncement())
                {
                    TargetGroup group = TargetgroupService.getTargetGroup(ann.getTargetGroupId(), false);
                    if (group.getCompanyId() != null)
                    {
                        Company com = UserService.getCompany(group.getCompanyId());
                        if ((com != null) && (com.isDeleted() || com.getContacts().size() == 0))
                        {
                            companyList.add(com);
                        }
                    }
                }
            }
            // Target groups are written before companies, each as its own XML element.
            for (TargetGroup tg : tgList)
            {
                el.add(tg.getXml());
            }
            for (Company com : companyList)
            {
                el.add(com.getXml());
            }
        }
        catch (SelfServiceException ex)
        {
            throw new BirdException(ex);
        }
        catch (TargetGroupException ex)
        {
            throw new BirdException(ex);
        }
        catch (UserException ex)
        {
            throw new BirdException(ex);
        }
    }
}
