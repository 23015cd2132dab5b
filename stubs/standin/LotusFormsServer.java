// Stand-in for the Lotus (IBM) Forms Server's print service that LotusFormManager.exportLotusForm posts finalized XFDL forms to: a plain HTTP server rendering the form as a PDF.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;

import net.torterex.selfservice.util.SaxReader;

import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.io.DOMWriter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Listens on the loopback address at {@code http://localhost:<port>/lotusforms}. {@code POST
 * /lotusforms/PrintService?returnType=pdf} (or {@code pdfa}) with an uncompressed XFDL form as the
 * body answers {@code application/pdf}: the form's pages, each with the label and value of every
 * field, rendered by FOP. Another return type answers 400, a form that cannot be read 400, another
 * path 404 and another method 405.
 */
public class LotusFormsServer {
	private static final Logger logger = Logger.getLogger(LotusFormsServer.class);

	public static final String CONTEXT = "/lotusforms";
	private static final Namespace FO = Namespace.get("fo", "http://www.w3.org/1999/XSL/Format");

	private final int port;
	private HttpServer server;

	/**
	 * @param port the port, or 0 for a free one
	 */
	public LotusFormsServer(int port) {
		this.port = port;
	}

	/** Starts the server on the port of the first argument (default 8085). */
	public static void main(String[] args) throws IOException {
		LotusFormsServer server = new LotusFormsServer(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
		server.start();
		logger.info("Lotus Forms Server stand-in at " + server.getBaseUrl());
	}

	/** The address the LotusFormServlet init parameter formserver.url names. */
	public String getBaseUrl() {
		return "http://localhost:" + server.getAddress().getPort() + CONTEXT;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(CONTEXT, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} catch (Exception ex) {
					logger.error("Print service failure", ex);
					send(exchange, 500, "text/plain", String.valueOf(ex.getMessage()).getBytes(StandardCharsets.UTF_8));
				} finally {
					exchange.close();
				}
			}
		});
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	private void serve(HttpExchange exchange) throws Exception {
		if (!exchange.getRequestURI().getPath().equals(CONTEXT + "/PrintService")) {
			send(exchange, 404, "text/plain", "No such service".getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (!"POST".equals(exchange.getRequestMethod())) {
			send(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String query = exchange.getRequestURI().getQuery();
		String returnType = query == null ? "" : query.replaceAll("(^|.*&)returnType=([^&]*).*", "$2");
		if (!"pdf".equals(returnType) && !"pdfa".equals(returnType)) {
			send(exchange, 400, "text/plain", ("Unsupported return type: " + returnType).getBytes(StandardCharsets.UTF_8));
			return;
		}
		Document form;
		try {
			form = SaxReader.createReader().read(exchange.getRequestBody());
		} catch (Exception ex) {
			send(exchange, 400, "text/plain", ("Not an XFDL form: " + ex.getMessage()).getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(exchange, 200, "application/pdf", render(form));
	}

	/** The form as XSL-FO, one block per page and per field, rendered to PDF. */
	@SuppressWarnings("unchecked")
	private static byte[] render(Document form) throws Exception {
		Document fo = DocumentHelper.createDocument();
		Element root = fo.addElement(DocumentHelper.createQName("root", FO));
		Element master = root.addElement(DocumentHelper.createQName("layout-master-set", FO))
				.addElement(DocumentHelper.createQName("simple-page-master", FO));
		master.addAttribute("master-name", "A4").addAttribute("page-width", "210mm").addAttribute("page-height", "297mm")
				.addAttribute("margin", "20mm");
		master.addElement(DocumentHelper.createQName("region-body", FO));
		Element flow = root.addElement(DocumentHelper.createQName("page-sequence", FO)).addAttribute("master-reference", "A4")
				.addElement(DocumentHelper.createQName("flow", FO)).addAttribute("flow-name", "xsl-region-body");

		List<Element> pages = form.getRootElement().elements();
		for (Element page : pages) {
			if (!"page".equals(page.getName())) {
				continue;
			}
			block(flow, page.valueOf("*[local-name()='global']/*[local-name()='label']"), "14pt");
			for (Element field : (List<Element>) page.elements()) {
				if ("field".equals(field.getName())) {
					block(flow, field.valueOf("*[local-name()='label']") + ": " + field.valueOf("*[local-name()='value']"), "10pt");
				}
			}
		}
		if (flow.elements().isEmpty()) {
			block(flow, "(empty form)", "10pt");
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Fop fop = FopFactory.newInstance().newFop("application/pdf", out);
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.transform(new DOMSource(new DOMWriter().write(fo)), new SAXResult(fop.getDefaultHandler()));
		return out.toByteArray();
	}

	private static void block(Element flow, String text, String size) {
		flow.addElement(DocumentHelper.createQName("block", FO)).addAttribute("font-size", size).setText(text);
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
		InputStream in = exchange.getRequestBody();
		in.close();
	}
}
