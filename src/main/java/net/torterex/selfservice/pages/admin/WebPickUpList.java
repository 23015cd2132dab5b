/*
 * Admin page listing pick-up queue entries. doGet fills the static section with the broker pick-up
 * organizations and the delivery-status options, and echoes the request's filter parameters. When
 * not in filter mode, it queries QueueService with a date range that defaults to the last day up
 * to now. doDelete hides a routing queue entry by flagging it deleted and saving it.
 */
package net.torterex.selfservice.pages.admin;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.WebContext;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.gopro.RemoteGoPro;
import net.torterex.selfservice.data.routing.PickUpQueueEntry;
import net.torterex.selfservice.data.routing.RoutingQueueEntry;
import net.torterex.selfservice.filters.RoutingLogFilter;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.QueueService;
import net.torterex.selfservice.util.AdminUtil;
import net.torterex.selfservice.util.BaseDocumentUtil;
import net.torterex.selfservice.util.Dom4JUtil;
import net.torterex.selfservice.util.LocaleUtil;

import org.dom4j.Element;

public class WebPickUpList extends WebBaseList {    
  /**
   * Number of days to look back when the request gives no start date.
   */
  private static final int DEFAULT_DAYS_BACK = 1;
    
  @Override
  public void doGet(WebContext context) throws BirdException {
    super.doGet(context);
    
    try {
      ResourceBundle rb = LocaleUtil.getResourceBundle("admin.admin", context.getSession().getLocale());

      List<Organization> organizationList = ConfigService.getOrganizations();
      BaseDocumentUtil.removeDeletedDocuments(organizationList);
      
      for(Organization o : organizationList) {
        // Only organizations whose endpoint type is BROKER_PICKUP are offered as filter choices.
        // The check calls getEndpoint() directly on each organization.
        if(RemoteGoPro.GoPro.BROKER_PICKUP.equals(o.getEndpoint().getGoproType())) {
          getStaticElement().add(o.getXml());
        }
      }
      
      // Each status option's label comes from the admin.admin bundle under qu.status plus its id;
      // for example, notsent reads qu.status.notsent.
      String[] statusList = {"all", "sent", "notsent"};
      for(String status : statusList) {
        Element el = getStaticElement().addElement("status");
        el.addAttribute("id", status);
        el.setText(rb.getString("qu.status." + status));
      }
      
      String deliveryStatus = context.getRequest().getParameter("status");
      String organizationId = context.getRequest().getParameter("organization");
      String start = context.getRequest().getParameter("startdate");
      String end = context.getRequest().getParameter("enddate");

      Date startDate = AdminUtil.parseDateString(start, context.getSession().getLocale());
      Date endDate = AdminUtil.parseDateString(end, context.getSession().getLocale());
      // Example: with no startdate and no enddate, the query spans from this moment yesterday to
      // now, since DEFAULT_DAYS_BACK is 1.
      if(startDate == null) {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -DEFAULT_DAYS_BACK );
        startDate = yesterday.getTime();
      }
      if(endDate == null) {
        Calendar now = Calendar.getInstance();
        endDate = now.getTime();
      }
      
      // The raw parameters, not the defaulted dates, are echoed, so the filter form shows what the
      // user entered.
      Element el = getRootElement();
      Dom4JUtil.addElement(el, "status", deliveryStatus);
      Dom4JUtil.addElement(el, "organization", organizationId);
      Dom4JUtil.addElement(el, "startdate", start);
      Dom4JUtil.addElement(el, "enddate", end);
      
      // The queue query runs only when the page is not in filter mode.
      if(!isFilter()) {
        RoutingLogFilter filter = new RoutingLogFilter(startDate, endDate);
        filter.setOrganizationId(organizationId);
        filter.setStatus(deliveryStatus);
        
        List<PickUpQueueEntry> list = QueueService.getPickUpQueue(filter);
        showList(list);
      }
    } catch(SelfServiceException ex) {
      throw new BirdException(ex);
    }
  }

  
  @Override
  protected void doFilter(WebContext context, String filter, String key) throws BirdException {
  }

  @Override
  protected void doDelete(WebContext context, String documentId) throws BirdException {
    // Deletion is soft: the entry is flagged deleted and saved. An id that matches no entry is
    // ignored.
    try {
      RoutingQueueEntry entry = QueueService.getRoutingQueueEntry(documentId);
      if(entry != null) {
        entry.setDeleted(true);
        
        QueueService.updateRoutingQueueEntry(entry);
      }
    } catch(SelfServiceException ex) {
      throw new BirdException(ex);
    }
  }
}
