/*
 * Lists announcements on the admin page. The shared doGet of WebBaseList builds the view and
 * carries out delete requests through doDelete. This class then adds the announcements left after
 * removeDeletedDocuments to that view. Filter requests reach doFilter, which adds nothing.
 */
package net.torterex.selfservice.pages.admin;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.WebContext;

import java.util.List;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.Announcement;
import net.torterex.selfservice.services.MessageService;
import net.torterex.selfservice.util.BaseDocumentUtil;

public class WebAnnouncementList extends WebBaseList
{
    public WebAnnouncementList()
    {
    }

    @Override
    public void doGet(WebContext context) throws BirdException
    {
        // Must run first: it creates the view element that showList needs and carries out any
        // requested delete before the list is fetched.
        super.doGet(context);
        try
        {
            List<Announcement> list = MessageService.getAnnouncements();
            BaseDocumentUtil.removeDeletedDocuments(list);
            showList(list);
        }
        catch (SelfServiceException ex)
        {
            throw new BirdException(ex);
        }
    }

    @Override
    protected void doFilter(WebContext context, String filter, String key) throws BirdException
    {
        // Filtering is not supported for announcements
    }

    @Override
    protected void doDelete(WebContext context, String documentId) throws BirdException
    {
        try
        {
            MessageService.deleteAnnouncement(documentId);
        }
        catch (SelfServiceException ex)
        {
            throw new BirdException(ex);
        }
    }
}
