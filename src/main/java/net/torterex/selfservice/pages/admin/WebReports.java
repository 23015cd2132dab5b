/*
 * Builds the reports page. It adds one localized option per `ReportPeriod` value to the static
 * element and stores the selected period on the root element, defaulting to the lowercased DAY
 * value when the request has no "period" parameter. Delete and filter actions are empty.
 */
package net.torterex.selfservice.pages.admin;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.WebContext;

import java.util.ResourceBundle;

import net.torterex.selfservice.util.LocaleUtil;
import net.torterex.selfservice.util.ReportDataUtil;

import org.dom4j.Element;

public class WebReports extends WebBaseList {

    @Override
    public void doGet(final WebContext context) throws BirdException {
        super.doGet(context);
        setPeriodList(context, getStaticElement());

        String period = context.getRequest().getParameter("period");
        if (period != null) {
            // The request value is copied as given, without checking that it names a known period.
            getRootElement().addAttribute("period", period);
        } else {
            // The default is the lowercased enum name, the same form used for the option ids
            // below, so it matches one of them.
            getRootElement().addAttribute("period", ReportDataUtil.ReportPeriod.DAY.toString().toLowerCase());
        }
    }

    @Override
    protected void doDelete(final WebContext context, final String documentId)
            throws BirdException {
    }

    @Override
    protected void doFilter(final WebContext context, final String filter,
            final String key) throws BirdException {
    }

    /**
     * Option order follows the declaration order of the `ReportPeriod` constants.
     */
    private final void setPeriodList(final WebContext context, final Element el) {
        ResourceBundle rb = LocaleUtil.getResourceBundle("admin.admin", context.getSession().getLocale());

        for (ReportDataUtil.ReportPeriod per : ReportDataUtil.ReportPeriod.values()) {
            Element e = el.addElement("period");
            e.addAttribute("id", per.toString().toLowerCase());
            // DAY gives the id "day" and the key "period.day". A missing key throws
            // `MissingResourceException` out of `doGet`.
            String textValue = rb.getString("period." + per.toString().toLowerCase());
            e.setText(textValue);
        }
    }

}
