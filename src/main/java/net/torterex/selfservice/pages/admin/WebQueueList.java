/*
 * Builds the admin queue listing page. Non-deleted organizations that have form templates and are
 * not broker-pickup type are added to the static element, and pickup organizations only set a
 * "pickups" flag. Localized delivery-status choices are added next. The raw request filter values
 * are echoed to the root element, and unless `isFilter()` is true the routing queue is queried
 * over a date range and passed to `showList`. `doDelete` marks a queue entry deleted instead of
 * removing it, and `doFilter` does nothing.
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
import net.torterex.selfservice.data.routing.RoutingQueueEntry;
import net.torterex.selfservice.data.routing.RoutingQueueInformationEntry;
import net.torterex.selfservice.filters.RoutingLogFilter;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.QueueService;
import net.torterex.selfservice.util.AdminUtil;
import net.torterex.selfservice.util.BaseDocumentUtil;
import net.torterex.selfservice.util.Dom4JUtil;
import net.torterex.selfservice.util.LocaleUtil;

import org.dom4j.Element;

/**
 * List queues
 *
 */
public class WebQueueList extends WebBaseList {

    /**
     * Days subtracted from the current time when no start date is given. A request at 10:00 with
     * no start date searches from 10:00 the previous day.
     */
    private static final int DEFAULT_DAYS_BACK = 1;

    @Override
    public void doGet(final WebContext context) throws BirdException {
        // The base list's `doGet` runs before this page adds any element of its own.
        super.doGet(context);
        try {
            ResourceBundle rb = LocaleUtil.getResourceBundle("admin.admin", context.getSession().getLocale());

            boolean isPickupOrganizationAvailable = false;

            // get list of organizations
            final List<Organization> organizationList = ConfigService.getOrganizations();

            // Deleted organizations are dropped before the loop, so they are neither listed nor
            // able to set the pickup flag.
            BaseDocumentUtil.removeDeletedDocuments(organizationList);

            for (Organization o : organizationList) {
                // list non-pickup organizations, only flag pickup ones
                if (!RemoteGoPro.GoPro.BROKER_PICKUP.equals(o.getEndpoint().getGoproType())) {
                    // Organizations with zero form templates are left off the list, but because
                    // this check sits in the non-pickup branch they never affect the pickup flag.
                    if (o.getFormTemplateCount() > 0) {
                        getStaticElement().add(o.getXml());
                    }
                } else {
                    // Pickup organizations are never listed. One or more of them is enough to make
                    // the attribute "true".
                    isPickupOrganizationAvailable = true;
                }
            }

            // `String.valueOf` yields the literal "true" or "false" for the page to test.
            getStaticElement().addAttribute("pickups", String.valueOf(isPickupOrganizationAvailable));

            // delivery status code and translations
            final String[] statusList = new String[] { "all", "sent", "notsent" };
            // Order here is the order of options on the page: all, sent, notsent.
            for (String status : statusList) {
                Element el = getStaticElement().addElement("status");
                el.addAttribute("id", status);
                // The key is built from the id, for example "qu.status.sent".
                // `ResourceBundle.getString` throws the unchecked `MissingResourceException` if a
                // key is absent, and that exception is not caught here.
                el.setText(rb.getString("qu.status." + status));
            }

            // Absent parameters arrive as null and are passed unchanged to both the XML echo and
            // the filter.
            final String deliveryStatus = context.getRequest().getParameter("status");
            String organizationId = context.getRequest().getParameter("organization");
            // The dates come formatted for the session locale, so they are parsed with that
            // locale.
            String start = context.getRequest().getParameter("startdate"); // it
            // is
            // formatted!
            String end = context.getRequest().getParameter("enddate"); // it is
            // formatted!

            Date startDate = AdminUtil.parseDateString(start, context.getSession().getLocale());
            // A null result from parsing is treated as "not given" and replaced by a default
            // below.
            Date endDate = AdminUtil.parseDateString(end, context.getSession().getLocale());

            // if null providing default range
            if (startDate == null) {
                // `Calendar.getInstance()` uses the default time zone and the current moment, so
                // the default start keeps the time of day.
                Calendar yesterday = Calendar.getInstance();
                yesterday.add(Calendar.DATE, -DEFAULT_DAYS_BACK);
                startDate = yesterday.getTime();
            }

            if (endDate == null) {
                Calendar now = Calendar.getInstance();
                // With both dates missing, the range runs from one day ago up to this moment.
                endDate = now.getTime();
            }

            Element el = getRootElement();
            Dom4JUtil.addElement(el, "status", deliveryStatus);
            Dom4JUtil.addElement(el, "organization", organizationId);
            // The raw strings are echoed, not the parsed or defaulted dates, so a default range is
            // not written back into the form fields.
            Dom4JUtil.addElement(el, "startdate", start);
            Dom4JUtil.addElement(el, "enddate", end);

            // The queue is queried only on a non-filter request. With `doFilter` empty, a filter
            // request lists nothing.
            if (!isFilter()) {
                RoutingLogFilter filter = new RoutingLogFilter(startDate, endDate);
                filter.setOrganizationId(organizationId);
                filter.setStatus(deliveryStatus);
                List<RoutingQueueInformationEntry> list = QueueService.getRoutingQueueStatus(filter);
                showList(list);
            }
        } catch (SelfServiceException ex) {
            // Service failures are rethrown as `BirdException`, the only checked type `doGet` may
            // throw.
            throw new BirdException(ex);
        }
    }

    /**
     * Intentionally empty: filtering is done through the request parameters read in `doGet`.
     */
    @Override
    protected void doFilter(final WebContext context, final String filter,
            final String key) throws BirdException {
    }

    @Override
    protected void doDelete(final WebContext context, final String documentId)
            throws BirdException {

        try {
            // An unknown id yields no entry, and the delete then silently does nothing.
            RoutingQueueEntry entry = QueueService.getRoutingQueueEntry(documentId);
            if (entry != null) {
                // A soft delete: the entry is flagged and saved back rather than removed.
                entry.setDeleted(true);
                QueueService.updateRoutingQueueEntry(entry);
            }
        } catch (SelfServiceException ex) {
            throw new BirdException(ex);
        }
    }
}
