/*
 * Shows the path a document took through the broker network. `doGet` maps the queue id to a broker
 * relation, resolves the target organization, builds a broker client from that organization's
 * endpoint, and fetches the routing status for the relation's transaction. Each transit becomes a
 * `RoutingNode` whose XML is appended to the page. An ERROR status adds the broker's error
 * details, and a FINISHED status adds a summary with hop count, duration, destination, document
 * type and owner. The `rb` field is loaded in `doGet` and read by `RoutingNode.getXml`, so nodes
 * must be rendered after it is set.
 */
package net.torterex.selfservice.pages.admin;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.WebContext;
import is.hugvit.bird.WebElementBase;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.xml.ws.WebServiceException;

import net.torterex.broker.client.BrokerClientService;
import net.torterex.broker.client.data.DocumentType;
import net.torterex.broker.client.data.ErrorType;
import net.torterex.broker.client.data.RoutingStatus;
import net.torterex.broker.client.data.RoutingTransitType;
import net.torterex.broker.client.data.types.RoutingStatusType;
import net.torterex.gdf.data.CaseType;
import net.torterex.gdf.exceptions.GdfServiceException;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.gopro.Endpoint;
import net.torterex.selfservice.data.routing.BrokerRelationEntry;
import net.torterex.selfservice.exceptions.GoProDataStoreException;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.QueueService;
import net.torterex.selfservice.services.UserService;
import net.torterex.selfservice.util.Dom4JUtil;
import net.torterex.selfservice.util.LocaleUtil;
import net.torterex.selfservice.util.StringUtil;

import org.apache.commons.lang.time.DurationFormatUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * WebRoute: Web page for displaying / showing a document´s route in network
 */
public class WebRoute extends WebElementBase {
    private static final String BASE = "services/BrokerService";
    /**
     * Per-request bundle shared with the inner `RoutingNode` class. It is null until `doGet`
     * assigns it.
     */
    private ResourceBundle rb = null;

    @Override
    public void doGet(WebContext context) throws BirdException {
        try {
            final String queueId = context.getRequest().getParameter("id");
            rb = LocaleUtil.getResourceBundle("admin.admin", context.getSession().getLocale());
            List<RoutingNode> routeList = new ArrayList<RoutingNode>();

            // A missing or empty id adds nothing to the page and raises no error.
            if (queueId != null && !"".equals(queueId)) {
                BrokerRelationEntry brokerRelation = QueueService.getBrokerRelationEntry(queueId);
                Organization target = ConfigService.getOrganization(brokerRelation.getOrganizationId());
                BrokerClientService client = getService(target);
                // The status is looked up by the relation's transaction id, not by the queue id.
                RoutingStatus status = client.getRoutingStatus(brokerRelation.getTransactionId());

                // A null status leaves the page without route, error or summary elements.
                if (status != null) {
                    createRouteList(routeList, status);

                    // if Error type
                    if (status.getStatus().equals(RoutingStatusType.ERROR)) {
                        ErrorType errorType = status.getErrorType();

                        if (errorType != null) {
                            Element elError = context.getRootElement().addElement("error");
                            elError.addElement("subject").addCDATA(
                                    errorType.getSubject());
                            elError.addElement("stacktrace").addCDATA(
                                    errorType.getStacktrace());
                        }
                    }

                    // Both dates stay null unless an origin or destination node carries them,
                    // which disables the duration below.
                    Date startDate = null;
                    Date endDate = null;
                    Element el = null;
                    Element root = context.getRootElement();
                    // Nodes are appended in transit order. If several nodes are flagged origin or
                    // destination, the last one seen supplies the date.
                    for (RoutingNode node : routeList) {
                        root.add(node.getXml());
                        if (node.isOrigin) {
                            startDate = node.departure;
                        } else if (node.isDestination) {
                            endDate = node.arrival;
                        }
                    }

                    // The summary block appears only for FINISHED routes.
                    if (RoutingStatusType.FINISHED.equals(status.getStatus())) {
                        el = root.addElement("routeinfo");
                        el.addAttribute("confirmed", "true");
                        el.addElement("status").setText(rb.getString("status.finished"));
                        // The hop count is the number of transit nodes, with origin and
                        // destination included.
                        el.addElement("hops").setText(String.valueOf(routeList.size()));

                        if (startDate != null && endDate != null) {
                            // Because the pattern has no day field, all days roll into hours.
                            // Departure at 10:00:00 and arrival at 11:02:05 the next day gives
                            // "25:02:05".
                            String duration = DurationFormatUtils.formatPeriod(startDate.getTime(), endDate.getTime(), "H:mm:ss");
                            el.addElement("duration").setText(duration);
                        }

                        el.addElement("goproclient").setText(target.getSubject());
                        for (RoutingNode node : routeList) {
                            // The first destination node supplies the name and host. The loop
                            // stops there.
                            if (node.isDestination) {
                                el.addElement("goproname").setText(node.typeName);
                                el.addElement("goprohost").setText(node.name);
                                break;
                            }
                        }

                        for (DocumentType doc : status.getDocuments().getDocumentTypes()) {
                            // The document is matched by the broker relation id, not the
                            // transaction id, and only the first match is used.
                            if (doc.getDocumentId().equals(brokerRelation.getId())) {
                                el.addElement("doctype").setText(doc.getType());

                                Dom4JUtil.addElement(el, "casenumber", doc.getCaseNumber());

                                // A type equal to the simple name of `CaseType` is loaded as a
                                // case. Every other type is loaded as a sub document.
                                if (doc.getType().equals(CaseType.class.getSimpleName())) {
                                    BaseCase bc = CaseService.getCase(doc.getDocumentId());
                                    User owner = UserService.getUser(bc.getCreatedById());
                                    el.addElement("caseowner").setText(owner.getFullname());
                                } else {
                                    SubDocument sub = CaseService.getSubDocument(doc.getDocumentId(), false);
                                    User owner = UserService.getUser(sub.getCreatedById());
                                    el.addElement("caseowner").setText(owner.getFullname());
                                }
                                break;
                            }
                        }
                    }
                }
            }
        } catch (SelfServiceException ex) {
            throw new BirdException(ex);
        } catch (GoProDataStoreException ex) {
            // The stack trace is captured to a string so it can be shown on the page instead of
            // failing the request.
            Writer result = new StringWriter();
            PrintWriter printWriter = new PrintWriter(result);
            ex.printStackTrace(printWriter);

            // Uses an "exception" element, separate from the "error" element used for
            // broker-reported errors. The page still renders.
            Element elError = context.getRootElement().addElement("exception");
            elError.addElement("subject").addCDATA(ex.getMessage());
            elError.addElement("stacktrace").addCDATA(result.toString());
        } catch (GdfServiceException ex) {
            throw new BirdException(ex);
        }

    }

    /**
     * Transits are copied in the order the broker returns them. With no transits the list stays
     * empty and the hop count is 0.
     */
    private void createRouteList(List<RoutingNode> list, RoutingStatus status) {
        if (status.getTransits() != null) {
            for (RoutingTransitType transit : status.getTransits().getRoutingTransitTypes()) {
                RoutingNode node = new RoutingNode(transit);
                list.add(node);
            }
        }
    }

    /**
     * Get client service
     * 
     * @return BrokerService
     * @throws net.torterex.selfservice.exceptions.GoProDataStoreException
     */
    private final BrokerClientService getService(Organization org) throws GoProDataStoreException {
        // Checks run in a fixed order: endpoint, hostname, destination id, then the
        // "broker.selfservice.id" setting. The first missing value ends the call with its own
        // message.
        try {
            Endpoint endpoint = org.getEndpoint();
            if (endpoint == null) {
                throw new GoProDataStoreException("The Organization Endpoint is missing");
            }

            String hostname = endpoint.getHostname();
            String destinationId = endpoint.getBrokerDestinationId();
            String senderId = SelfServiceEngine.getConfig("broker.selfservice.id");

            // Ensure that we have all data needed
            if (!StringUtil.isValid(hostname)) {
                throw new GoProDataStoreException("The Broker hostname is missing!");
            }
            if (!StringUtil.isValid(destinationId)) {
                throw new GoProDataStoreException("The Broker destination Id for this organization is missing!");
            }

            if (!StringUtil.isValid(senderId)) {
                throw new GoProDataStoreException("The Broker Sender id is missing, please add the config key: \"broker.selfservice.id\" and try again.");
            }

            String url = hostname + BASE + "?wsdl";
            BrokerClientService service = new BrokerClientService(url);

            return service;
        } catch (javax.xml.ws.WebServiceException ex) {
            // Web service and GDF failures are both rewrapped as `GoProDataStoreException`, so
            // `doGet` renders them on the page rather than throwing.
            throw new GoProDataStoreException(ex.getMessage(), ex);
        } catch (GdfServiceException ex) {
            throw new GoProDataStoreException(ex.getMessage(), ex);
        }
    }

    /**
     * Non-static, so `getXml` can read the enclosing page's `rb` field.
     */
    private class RoutingNode {
        private String name;
        private String type;
        private String typeName;
        private Date arrival;
        private Date departure;
        private RoutingStatusType status;
        private boolean isOrigin = false;
        private boolean isDestination = false;

        public RoutingNode(RoutingTransitType rt) {
            this.name = rt.getTransitName();
            this.type = rt.getTransitType();
            this.typeName = rt.getTransitTypeName();
            this.arrival = rt.getArrivalDate();
            this.departure = rt.getDepartureDate();
            this.status = rt.getStatus();
            this.isOrigin = rt.isIsOrigin();
            this.isDestination = rt.isIsDestination();
        }

        public Element getXml() {
            Element el = DocumentHelper.createElement("routingnode");
            if (isOrigin) {
                // The origin node is always shown as "Self Service", whatever transit name the
                // broker reported.
                Dom4JUtil.addElement(el, "name", "Self Service");
            } else {
                Dom4JUtil.addElement(el, "name", name);
            }
            el.addAttribute("endpoint", type.toString());
            Dom4JUtil.addElement(el, "type", type);
            Dom4JUtil.addElement(el, "typename", typeName);
            if (arrival != null) {
                Dom4JUtil.addElement(el, "arrival", LocaleUtil.formatDate(arrival.getTime()));
            } else if (isOrigin) {
                Dom4JUtil.addElement(el, "arrival", LocaleUtil.formatDate(departure.getTime()));
            }
            if (departure != null) {
                Dom4JUtil.addElement(el, "departure", LocaleUtil.formatDate(departure.getTime()));
            }

            // A delay is written only when an arrival exists. Origin and destination show "-". An
            // intermediate node shows arrival to departure, or arrival to now if it has not yet
            // departed; arrival 10:00:00 and departure 10:00:45 gives "0:00:45".
            if (arrival != null) {
                if (isDestination || isOrigin) {
                    Dom4JUtil.addElement(el, "delay", "-");
                } else {
                    Date departureDate = departure != null ? departure : new Date();
                    String duration = DurationFormatUtils.formatPeriod(arrival.getTime(), departureDate.getTime(), "H:mm:ss");
                    Dom4JUtil.addElement(el, "delay", duration);
                }
            }

            if (status != null) {
                // The bundle key is the lowercased status, for example FINISHED gives
                // "status.finished". If the key is absent, the raw enum text is shown instead.
                String st = "status." + status.toString();
                try {
                    Dom4JUtil.addElement(el, "status", rb.getString(st.toLowerCase()));
                } catch (MissingResourceException ex) {
                    Dom4JUtil.addElement(el, "status", status.toString());
                }
            }

            return el;
        }

    }
}
