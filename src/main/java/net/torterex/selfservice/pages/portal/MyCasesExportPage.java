/*
 * Serves a download of the signed-in user's cases as either an Excel sheet or a PDF, chosen by the
 * request's out parameter. A GET finds the user from the request principal and builds the case
 * list, optionally narrowed by the type and status parameters. It wraps each case's XML under one
 * data root and passes that document either to the Excel writer or to an XSL-FO stylesheet run
 * through Saxon and FOP. While the list is built, the documentTitle field picks up a title from
 * the matched template and status. getDocumentTitle falls back to that field when no title
 * parameter is sent, so the list must be built before the title is read.
 */
package net.torterex.selfservice.pages.portal;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.WebContext;
import is.hugvit.bird.WebElementBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.CaseTemplate;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.StatusListItem;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.excel.ExcelData;
import net.torterex.selfservice.excel.ExcelDataRow;
import net.torterex.selfservice.excel.ExcelWriter;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.services.UserService;
import net.torterex.selfservice.util.BaseDocumentUtil;
import net.torterex.selfservice.util.LocaleUtil;
import net.torterex.selfservice.util.StringUtil;

import org.apache.commons.io.IOUtils;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.servlet.ServletContextURIResolver;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.xml.sax.SAXException;

public class MyCasesExportPage extends WebElementBase
{
    /**
     * The two export formats; getOutputType maps each request to one of them.
     */
    protected enum OutputType
    {Excel, PDF}

    /**
     * transFormToPDF prefixes both paths with /WEB-INF/ and resolves them through the servlet
     * context; a missing config file only logs a warning.
     */
    protected static final String FOP_CONFIG = "selfservice/fop-config.xml";
    protected static final String XSLFO = "selfservice/selfservice-pdf-views-fo.xsl";

    /**
     * Title set by generateCaseList from the matched form template and status, read back by
     * getDocumentTitle when the request has no title parameter.
     */
    protected String documentTitle = null;

    /**
     * POST does nothing; exports are produced only by GET.
     */
    @Override
    public void doPost(WebContext context) throws BirdException
    {
    }

    @Override
    public void doGet(WebContext context)
            throws BirdException
    {
        try
        {
            // Cleared first because generateCaseList sets it only when a form template matches;
            // without this, getDocumentTitle could return the previous request's title.
            this.documentTitle = null;

            OutputType out = getOutputType(context);

            User user = UserService.getUserByUsername(context.getRequest().getUserPrincipal().getName());

            // With no matching user the request fails before any case is read.
            if (user == null)
            {
                throw new BirdException("Access denied, no valid user was found.");
            }

            List<BaseCase> caseList = generateCaseList(context, user);
            Document doc = getListAsDocument(caseList);
            // Must follow generateCaseList, which sets the field this falls back to when no title
            // parameter is given.
            String documentTitle = getDocumentTitle(context);

            if (out.equals(OutputType.Excel))
            {
                // Selects every case element anywhere under the root, sorted by the value of its
                // refnumber child; reversing the list puts the sheet in descending reference
                // order.
                List excelList = doc.selectNodes("//case", "refnumber");
                Collections.reverse(excelList);

                List<ExcelDataRow> rl = getDefaultExcelDataRows();

                doExcel(context,
                        documentTitle,
                        rl,
                        excelList);
            }
            else if (out.equals(OutputType.PDF))
            {
                // The PDF path gets the whole document rather than the sorted node list, so cases
                // stay in the order generateCaseList returned.
                doPDF(context, user, documentTitle, getDefaultPdfHeaders(), doc, XSLFO);
            }

        }
        catch (SelfServiceException ex)
        {
            // Service failures are rewrapped so callers of doGet see only BirdException.
            throw new BirdException(ex);
        }

    }

    /**
     * Same six labels, in the same order, as the Excel rows; this uses the one-argument bundle
     * lookup, unlike the title fallbacks, which pass the request.
     */
    protected final List<String> getDefaultPdfHeaders()
    {
        ResourceBundle rb = LocaleUtil.getResourceBundle("portal.common");

        return Arrays.asList(rb.getString("my.casenumber"),
                             rb.getString("my.case"),
                             rb.getString("my.documents"),
                             rb.getString("my.status"),
                             rb.getString("my.created"),
                             rb.getString("my.modified"));
    }

    /**
     * Each row pairs an element name read from a case with its column label; created and modified
     * are typed as dates, and the subject row carries an extra numeric argument.
     */
    protected final List<ExcelDataRow> getDefaultExcelDataRows()
    {
        ResourceBundle rb = LocaleUtil.getResourceBundle("portal.common");
        List<ExcelDataRow> rl = new ArrayList<ExcelDataRow>();
        rl.add(new ExcelDataRow("refnumber", rb.getString("my.casenumber")));
        rl.add(new ExcelDataRow("subject", rb.getString("my.case"), 300));
        rl.add(new ExcelDataRow("responsecount", rb.getString("my.documents")));
        rl.add(new ExcelDataRow("status", rb.getString("my.status")));
        rl.add(new ExcelDataRow("created", rb.getString("my.created"), ExcelDataRow.RowType.DATE));
        rl.add(new ExcelDataRow("modified", rb.getString("my.modified"), ExcelDataRow.RowType.DATE));

        return rl;
    }

    /**
     * Wraps each case's own XML under a single data root in list order; an empty list gives a
     * document with only the root.
     */
    protected Document getListAsDocument(List<BaseCase> list)
    {
        Element root = DocumentHelper.createElement("data");
        Document doc = DocumentHelper.createDocument(root);
        for (Iterator<BaseCase> it = list.iterator(); it.hasNext();)
        {
            root.add(it.next().getXml());
        }

        return doc;
    }

    protected void doExcel(WebContext context, String documentTitle, List<ExcelDataRow> dataRows, List<Node> dataList)
            throws SelfServiceException
    {
        // Without a valid title, the localized my-cases label becomes the sheet title.
        if (!StringUtil.isValid(documentTitle))
        {
            ResourceBundle rb = LocaleUtil.getResourceBundle("portal.common", context.getRequest());
            documentTitle = rb.getString("nav.mycases");
        }

        ExcelData excel = new ExcelData(documentTitle);

        excel.loadFromXml(dataRows, dataList);

        ExcelWriter.write(context, excel);
    }

    protected void doPDF(WebContext context, User user, String documentTitle, List<String> headers, Document doc, String XslFile)
            throws SelfServiceException
    {

        HttpServletResponse response = context.getResponseExclusive();
        response.setContentType("application/pdf");

        try
        {

            if (!StringUtil.isValid(documentTitle))
            {
                ResourceBundle rb = LocaleUtil.getResourceBundle("portal.common", context.getRequest());
                documentTitle = rb.getString("nav.mycases");
            }

            // Appends the user's name, today's date in the locale format, the title and one header
            // element per label after the case elements, changing the caller's document, for the
            // stylesheet to read.
            doc.getRootElement().addElement("fullname").setText(user.getFullname());
            doc.getRootElement().addElement("today").setText(LocaleUtil.getDateFormat().format(new Date()));
            doc.getRootElement().addElement("title").setText(documentTitle);

            for (String header : headers)
            {
                doc.getRootElement().addElement("header").setText(header);
            }

            // The whole PDF is rendered into memory first, so its length can be set before any
            // byte is written.
            byte[] data = transFormToPDF(doc, XslFile);

            // Example: a title of Leave requests becomes the download name Leave requests.pdf.
            documentTitle = documentTitle + ".pdf";

            response.setContentLength(data.length);
            response.setHeader("Content-Disposition", "attachment;\tfilename=\"" + documentTitle + "\"");
            response.setHeader("Pragma", "public");
            response.setHeader("Cache-Control", "private, max-age=15");
            response.getOutputStream().write(data);
            response.getOutputStream().flush();
            response.getOutputStream().close();
        }
        catch (SocketException e)
        {
            // ignore socket errors thrown by the output stream (e.g. the client closed the connection)
        }
        catch (IOException ex)
        {
            // SocketException is a subclass of IOException, so its catch has to come first; any
            // other I/O failure is wrapped.
            throw new SelfServiceException(ex);
        }
    }

    protected String getTemplateFilter(WebContext context)
    {
        return context.getRequest().getParameter("type");
    }

    /**
     * A valid title parameter wins; otherwise the title gathered by generateCaseList is returned,
     * which is null when no form template matched.
     */
    protected String getDocumentTitle(WebContext context)
    {
        String contextTitle = context.getRequest().getParameter("title");

        if (StringUtil.isValid(contextTitle))
        {
            return contextTitle;
        }
        else
        {
            return this.documentTitle;
        }
    }

    protected OutputType getOutputType(WebContext context)
    {
        // Only out=pdf, in any letter case, selects PDF; a missing or different value gives Excel.
        if ("pdf".equalsIgnoreCase(context.getRequest().getParameter("out")))
        {
            return OutputType.PDF;
        }
        else
        {
            return OutputType.Excel;
        }
    }

    protected String getStatusFilter(WebContext context)
    {
        return context.getRequest().getParameter("status");
    }

    /**
     * With a type parameter naming a form template, returns that template's cases for the user,
     * optionally narrowed by status. If the type names a case template instead, returns that
     * template's cases. With no type parameter, returns all the user's cases with deleted ones
     * removed. A type matching neither template yields an empty list.
     */
    protected List<BaseCase> generateCaseList(WebContext context, User user)
            throws SelfServiceException, BirdException
    {
        List<BaseCase> caseList = new ArrayList<BaseCase>();

        String userId = user.getId();
        String templateIdFilter = getTemplateFilter(context);
        String statusIdFilter = getStatusFilter(context);

        if (StringUtil.isValid(templateIdFilter))
        {
            FormTemplate ft = FormService.getFormTemplate(templateIdFilter, false);
            if (ft != null)
            {
                // The status parameter is looked up in this list, so a status id the template does
                // not define leaves the cases unfiltered and the title unchanged.
                List<StatusListItem> statusList = ft.getExtendedData().getCaseStatusList();
                List<FormCase> listByTemplate = CaseService.getCasesByFormTemplate(userId, templateIdFilter);
                caseList.addAll(listByTemplate);
                this.documentTitle = ft.getSubject();
                if (StringUtil.isValid(statusIdFilter))
                {
                    StatusListItem currentStatus = null;

                    BaseDocument statusDoc = BaseDocumentUtil.getDocumentFromList(statusIdFilter, statusList);
                    if (statusDoc != null)
                    {
                        currentStatus = (StatusListItem) statusDoc;

                        // Iterator.remove drops cases whose status id differs while the list is
                        // being walked.
                        for (Iterator<BaseCase> it = caseList.iterator(); it.hasNext();)
                        {
                            BaseCase bc = it.next();
                            if (!statusIdFilter.equals(bc.getStatusId()))
                            {
                                it.remove();
                            }
                        }

                        // Example: a template subject Leave and a status subject Approved give the
                        // title Leave - Approved.
                        this.documentTitle = this.documentTitle + " - " + currentStatus.getSubject();
                    }

                }
            }
            else
            {
                CaseTemplate caseTemplate = CaseService.getCaseTemplate(templateIdFilter);
                if (caseTemplate != null)
                {
                    // Argument order here is template id then user id, the reverse of
                    // getCasesByFormTemplate.
                    caseList = CaseService.getCasesByCaseTemplate(templateIdFilter, userId);
                }
            }
        }
        else
        {
            caseList = CaseService.getCases(user.getId());
            // Deleted documents are filtered out only on this unfiltered path.
            BaseDocumentUtil.removeDeletedDocuments(caseList);
        }
        return caseList;
    }

    /**
     * Runs the stylesheet named by XslFoFile over the serialized document with Saxon, feeds the
     * resulting formatting objects into FOP through SAX events, and returns the PDF bytes from an
     * in-memory buffer.
     */
    protected final byte[] transFormToPDF(Document doc, String XslFoFile)
            throws SelfServiceException
    {
        byte[] bytes = null;
        InputStream is1 = null;
        try
        {
            ServletContext ctx = SelfServiceEngine.getContext();
            is1 = ctx.getResourceAsStream("/WEB-INF/" + XslFoFile);

            // Step 1: Construct a FopFactory
            FopFactory fopFactory = FopFactory.newInstance();

            // Step 2: Use Saxon as the XSLT processor
            TransformerFactory tFactory = TransformerFactory.newInstance("net.sf.saxon.TransformerFactoryImpl", null);
            // Lets FOP resolve resource URIs through the servlet context.
            fopFactory.setURIResolver(new ServletContextURIResolver(ctx));

            try
            {
                // The config path is turned into a real file path; when the file is absent only a
                // warning is logged and FOP's defaults apply.
                File configFile = new File(ctx.getRealPath("/WEB-INF/" + FOP_CONFIG));
                fopFactory.setUserConfig(configFile);
            }
            catch (FileNotFoundException ex)
            {
                SelfServiceEngine.getLogger().warn("No " + FOP_CONFIG + " exists, using default values.");
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // Step 3: Construct fop with desired output format
            Fop fop = fopFactory.newFop("application/pdf", out);

            // Step 4: Setup JAXP using the XSL-FO stylesheet
            Source xsltSrc = new StreamSource(is1);
            Transformer transformer = tFactory.newTransformer(xsltSrc);

            // Step 5: Setup input and output for XSLT transformation
            Result res = new SAXResult(fop.getDefaultHandler());

            // The dom4j document is serialized to text and parsed again by the transformer.
            Source src = new StreamSource(new StringReader(doc.asXML()));

            // Step 6: Start XSLT transformation and FOP processing
            transformer.transform(src, res);

            // Closed here on success; the finally block also closes the stream quietly on every
            // failure path.
            is1.close();

            bytes = out.toByteArray();
        }
        catch (FOPException ex)
        {
            // Each checked failure is printed and then wrapped in SelfServiceException for the
            // caller.
            ex.printStackTrace();
            throw new SelfServiceException(ex);
        }
        catch (TransformerConfigurationException ex)
        {
            ex.printStackTrace();
            throw new SelfServiceException(ex);
        }
        catch (TransformerException ex)
        {
            ex.printStackTrace();
            throw new SelfServiceException(ex);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            throw new SelfServiceException(ex);
        }
        catch (SAXException ex)
        {
            ex.printStackTrace();
            throw new SelfServiceException(ex);
        }
        finally
        {
            IOUtils.closeQuietly(is1);
        }

        return bytes;
    }

}
