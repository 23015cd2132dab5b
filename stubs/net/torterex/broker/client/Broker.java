// Stand-in for the routing broker server: an in-process broker, one per host URL, that delivers documents into back office stand-ins.
package net.torterex.broker.client;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.torterex.broker.client.data.DocumentType;
import net.torterex.broker.client.data.ErrorType;
import net.torterex.broker.client.data.RoutingSlip;
import net.torterex.broker.client.data.RoutingStatus;
import net.torterex.broker.client.data.RoutingTransitType;
import net.torterex.broker.client.data.SenderType;
import net.torterex.broker.client.data.types.RoutingActionType;
import net.torterex.broker.client.data.types.RoutingStatusType;
import net.torterex.gdf.data.CaseType;
import net.torterex.gdf.data.DocumentCollectionType;
import net.torterex.gdf.exceptions.GdfServiceException;
import net.torterex.gdf.ws.proxy.BackOffice;

import org.apache.log4j.Logger;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A broker is keyed by its base URL, the endpoint hostname before "services/BrokerService?wsdl";
 * only opened brokers answer. A routing slip's destination key names a back office stand-in by its
 * base URL ({@link BackOffice#get(String)}). Delivery happens when the documents are sent: the
 * transaction is then FINISHED with the documents' new ids and the case number, or ERROR with the
 * reason (unknown destination, refused document). Transits: the sender, the broker, the destination.
 * <p>
 * Seeding: {@link #load(InputStream)}, or the file named by the system property "standin.seed", read
 * on first use: <code>{"brokers": ["http://localhost:8080/broker/"]}</code>.
 */
public class Broker {
	private static final Logger logger = Logger.getLogger(Broker.class);

	private static final String[] SERVICE_PATHS = { "services/BrokerService?wsdl", "services/BrokerService" };

	private static final Map<String, Broker> brokers = new HashMap<String, Broker>();
	private static boolean seedRead = false;

	private final String url;
	private final Map<String, RoutingStatus> transactions = new HashMap<String, RoutingStatus>();

	private Broker(String url) {
		this.url = url;
	}

	/**
	 * The broker at the URL's base, created when there is none yet.
	 */
	public static synchronized Broker open(String url) {
		readSeed();
		String base = baseUrl(url);
		Broker broker = brokers.get(base);
		if (broker == null) {
			broker = new Broker(base);
			brokers.put(base, broker);
		}
		return broker;
	}

	/**
	 * The broker at the URL's base, or null when none was opened.
	 */
	public static synchronized Broker get(String url) {
		readSeed();
		return brokers.get(baseUrl(url));
	}

	/**
	 * Opens the brokers a seed document lists.
	 */
	public static void load(InputStream in) throws IOException {
		JsonNode root = new ObjectMapper().readTree(in);
		for (JsonNode url : root.path("brokers")) {
			open(url.asText());
		}
	}

	private static void readSeed() {
		if (seedRead) {
			return;
		}
		seedRead = true;
		String file = System.getProperty(BackOffice.SEED_PROPERTY);
		if (file != null) {
			try (InputStream in = new FileInputStream(file)) {
				load(in);
			} catch (IOException ex) {
				logger.error("Could not read the broker seed " + file, ex);
			}
		}
	}

	private static String baseUrl(String url) {
		for (String path : SERVICE_PATHS) {
			if (url.endsWith(path)) {
				return url.substring(0, url.length() - path.length());
			}
		}
		return url;
	}

	synchronized String send(RoutingSlip slip, DocumentCollectionType coll) throws GdfServiceException {
		if (slip == null || !RoutingActionType.CREATE_DOCUMENTS.equals(slip.getAction())) {
			throw new GdfServiceException("Unsupported routing action: " + ((slip != null) ? slip.getAction() : null));
		}
		String destination = slip.getDestinationKey();
		if (destination == null || destination.trim().length() == 0) {
			throw new GdfServiceException("The routing slip has no destination");
		}
		if (coll == null || coll.getDocumentsCount() == 0) {
			throw new GdfServiceException("No documents to route");
		}

		RoutingStatus status = new RoutingStatus();
		List<RoutingTransitType> transits = status.getTransits().getRoutingTransitTypes();
		SenderType sender = slip.getSenderType();
		RoutingTransitType origin = transit((sender != null) ? sender.getEndpointKey() : null, "SelfService", "Self Service");
		origin.setIsOrigin(true);
		origin.setDepartureDate(new Date());
		origin.setStatus(RoutingStatusType.FINISHED);
		transits.add(origin);
		RoutingTransitType hop = transit(url, "Broker", "Broker");
		hop.setArrivalDate(new Date());
		transits.add(hop);

		try {
			BackOffice target = BackOffice.get(destination);
			if (target == null) {
				throw new GdfServiceException("Unknown destination: " + destination);
			}
			DocumentCollectionType delivered = target.deliver(coll);
			for (int i = 0; i < coll.getDocumentsCount(); i++) {
				DocumentType doc = new DocumentType();
				doc.setDocumentId(coll.getDocument(i).getID());
				doc.setType(coll.getDocument(i).getClass().getSimpleName());
				doc.setDestinationId(delivered.getDocument(i).getID());
				if (delivered.getDocument(i) instanceof CaseType) {
					doc.setCaseNumber(((CaseType) delivered.getDocument(i)).getCaseNumber());
				}
				status.getDocuments().getDocumentTypes().add(doc);
			}
			hop.setDepartureDate(new Date());
			hop.setStatus(RoutingStatusType.FINISHED);
			RoutingTransitType end = transit(destination, "GoPro", "GoPro");
			end.setIsDestination(true);
			end.setArrivalDate(new Date());
			end.setStatus(RoutingStatusType.FINISHED);
			transits.add(end);
			status.setStatus(RoutingStatusType.FINISHED);
		} catch (GdfServiceException ex) {
			StringWriter trace = new StringWriter();
			ex.printStackTrace(new PrintWriter(trace));
			ErrorType error = new ErrorType();
			error.setSubject(ex.getMessage());
			error.setStacktrace(trace.toString());
			status.setErrorType(error);
			hop.setStatus(RoutingStatusType.ERROR);
			status.setStatus(RoutingStatusType.ERROR);
		}

		String transactionId = UUID.randomUUID().toString();
		transactions.put(transactionId, status);
		return transactionId;
	}

	/**
	 * The status of the transaction, or null for an unknown transaction id.
	 */
	synchronized RoutingStatus status(String transactionId) {
		return transactions.get(transactionId);
	}

	private static RoutingTransitType transit(String name, String type, String typeName) {
		RoutingTransitType transit = new RoutingTransitType();
		transit.setTransitName(name);
		transit.setTransitType(type);
		transit.setTransitTypeName(typeName);
		return transit;
	}
}
