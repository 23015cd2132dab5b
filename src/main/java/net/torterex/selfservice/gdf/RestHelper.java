/*
 * Fetches, creates, updates and queries records in a remote data store over HTTP, converting
 * between the typed data classes and JSON with JsonSerializer. Each public call gets a request
 * builder from getBuilder, which for GOPRO_NET endpoints first logs in through authenticate and
 * attaches the session cookies that getAuthCookie filters out of the login response. Reads send a
 * GET to a path ending in the record id and parse the body through toJSON. Writes post a form
 * whose "document" field carries the serialized record and return the text the server sends back.
 * Non-OK statuses become messages through parseErrorResponse, and createExternalDocument first
 * uploads its attachment with a separate Apache HttpClient multipart request.
 */
package net.torterex.selfservice.gdf;

import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation.Builder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import net.torterex.gdf.data.CaseTemplateType;
import net.torterex.gdf.data.CaseType;
import net.torterex.gdf.data.CompanyType;
import net.torterex.gdf.data.ContactType;
import net.torterex.gdf.data.DocumentBaseType;
import net.torterex.gdf.data.DocumentFilterType;
import net.torterex.gdf.data.DocumentType;
import net.torterex.gdf.data.ExternalDocumentType;
import net.torterex.gdf.data.FileAttachmentType;
import net.torterex.gdf.data.FlexibleDataRowType;
import net.torterex.gdf.data.FlexibleDataSetType;
import net.torterex.gdf.data.FolderType;
import net.torterex.gdf.data.IndividualType;
import net.torterex.gdf.data.ListType;
import net.torterex.gdf.data.MemoType;
import net.torterex.gdf.data.MetaDataType;
import net.torterex.gdf.data.ReferenceType;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.gopro.Endpoint;
import net.torterex.selfservice.data.gopro.RemoteGoPro;
import net.torterex.selfservice.exceptions.GoProDataStoreException;
import net.torterex.selfservice.util.StringUtil;
import net.torterex.util.json.JsonSerializer;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.log4j.Logger;
import org.glassfish.jersey.client.ClientConfig;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for the remote data store's REST API. All calls share one client. Every
 * failure, whether a bad status, a parse error or a network error, leaves as
 * GoProDataStoreException.
 */
public class RestHelper {

    /**
     * At trace level query dumps every filter in XML and JSON form; at debug level it dumps the
     * filter of a failed query, and getCompany, getMemo and getFolder log the id they fetch.
     */
    public static final Logger logger = Logger.getLogger(RestHelper.class);

    // JAX-RS clients are thread-safe and hold their connections and threads until closed, so one
    // client serves every call made through getBuilder.
    private static final Client client = ClientBuilder.newClient(new ClientConfig());

    /**
     * Returns null in two cases: a 404 status, or an OK status whose body is empty or the literal
     * text null. Any other non-OK status throws with the message built by parseErrorResponse. That
     * exception is caught by the surrounding catch and passed into a new GoProDataStoreException,
     * so callers receive it as a nested cause.
     */
    public static IndividualType getIndividual(Organization org, String individualId) throws GoProDataStoreException {
        try {
            Endpoint ep = org.getEndpoint();
            String path = "Client/Data/Individual/" + individualId;
            Builder builder = getBuilder(ep, path, MediaType.APPLICATION_JSON);
            Response response = builder.accept(MediaType.APPLICATION_JSON).get();

            // The body is parsed only on OK. A 404 skips both branches and reaches the final
            // return null.
            if (response.getStatus() == Response.Status.OK.getStatusCode()) {
                JsonSerializer ser = new JsonSerializer();
                JSONObject json = toJSON(response);
                if (json != null) {
                    return ser.deserialize(json.toString(), IndividualType.class);
                }
            } else if (response.getStatus() != Response.Status.NOT_FOUND.getStatusCode()) {
                throw new GoProDataStoreException(parseErrorResponse("Get individual", response));
            }
            return null;
        } catch (Exception ex) {
            throw new GoProDataStoreException(ex);
        }
    }

    /**
     * Same flow as getIndividual: 404 or an empty body gives null, other non-OK statuses throw,
     * and JSON is deserialized into ContactType.
     */
    public static ContactType getContact(Organization org, String contactId) throws GoProDataStoreException {
        try {
            Endpoint ep = org.getEndpoint();
            String path = "Client/Data/Contact/" + contactId;
            Builder builder = getBuilder(ep, path, MediaType.APPLICATION_JSON);
            Response response = builder.accept(MediaType.APPLICATION_JSON).get();

            if (response.getStatus() == Response.Status.OK.getStatusCode()) {
                JsonSerializer ser = new JsonSerializer();
                JSONObject json = toJSON(response);
                if (json != null) {
                    return ser.deserialize(json.toString(), ContactType.class);

                }
            } else if (response.getStatus() != Response.Status.NOT_FOUND.getStatusCode()) {
                throw new GoProDataStoreException(parseErrorResponse("Get contact", response));
            }
            return null;
        } catch (Exception ex) {
            throw new GoProDataStoreException(ex);
        }
    }

    /**
     * Posts the serialized individual as form field "document" and returns the new record's text
     * from the response.
     */
    public static String createIndividual(Organization org, IndividualType ind) throws GoProDataStoreException {
        try {
            String path = "Client/Data/Individual/Create";
            JsonSerializer ser = new JsonSerializer();

            Form form = new Form();
            form.param("document", ser.serialize(ind));

            Entity<Form> entity = Entity.form(form);

            Builder builder = getBuilder(org.getEndpoint(), path, MediaType.APPLICATION_JSON);
            // getBuilder already set application/json as an accepted type, and accept adds
            // text/plain, so the Accept header lists both. Entity.form sends the body as
            // application/x-www-form-urlencoded.
            Response response = builder.accept(MediaType.TEXT_PLAIN).post(entity);
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                throw new GoProDataStoreException(parseErrorResponse("Create individual", response));
            }
            // Every double quote is stripped, not only the outer pair, so a JSON string body
            // "\"abc\"" comes back as abc.
            return response.readEntity(String.class).replace("\"", "");
        } catch (Exception ex) {
            throw new GoProDataStoreException(ex);
        }
    }

    /**
     * Same create flow as createIndividual, posting the folder to the folder create path and
     * returning the unquoted response text.
     */
    public static String createFolder(Organization org, FolderType folder) throws GoProDataStoreException {
        try {
            String path = "Client/Data/Folder/Create";
            JsonSerializer ser = new JsonSerializer();

            Form form = new Form();
            form.param("document", ser.serialize(folder));

            Entity<Form> entity = Entity.form(form);

            Builder builder = getBuilder(org.getEndpoint(), path, MediaType.APPLICATION_JSON);
            Response response = builder.accept(MediaType.TEXT_PLAIN).post(entity);
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                throw new GoProDataStoreException(parseErrorResponse("Create folder", response));
            }
            return response.readEntity(String.class).replace("\"", "");
        } catch (Exception ex) {
            throw new GoProDataStoreException(ex);
        }
    }

    /**
     * Same create flow as createIndividual, for a reference record.
     */
    public static String createReference(Organization org, ReferenceType refType) throws GoProDataStoreException {
        try {
            String path = "Client/Data/Reference/Create";
            JsonSerializer ser = new JsonSerializer();

            Form form = new Form();
            form.param("document", ser.serialize(refType));

            Entity<Form> entity = Entity.form(form);

            Builder builder = getBuilder(org.getEndpoint(), path, MediaType.APPLICATION_JSON);
            Response response = builder.accept(MediaType.TEXT_PLAIN).post(entity);
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                throw new GoProDataStoreException(parseErrorResponse("Create reference", response));
            }
            return response.readEntity(String.class).replace("\"", "");
        } catch (Exception ex) {
            throw new GoProDataStoreException(ex);
        }
    }

    /**
     * Runs in two requests: the attachment goes up first as a multipart upload, then the document
     * is posted with the upload's containerId as "filekey". If the upload fails, the create
     * request is never sent.
     */
    public static String createExternalDocument(Organization org, ExternalDocumentType docType) throws GoProDataStoreException {
        try {
            JSONObject job = uploadFile(org, docType.getCurrentVersion().getAttachment());
            // The caller's docType is changed here and stays changed even if the create request
            // fails. The serialized document then carries an empty attachment rather than the
            // uploaded one.
            docType.getCurrentVersion().setAttachment(new FileAttachmentType());

            String path = "Client/Data/Document/Create";
            JsonSerializer ser = new JsonSerializer();

            Form form = new Form();
            form.param("document", ser.serialize(docType));
            // getString throws JSONException when the upload response has no containerId. The
            // catch below wraps that exception in GoProDataStoreException.
            form.param("filekey", job.getString("containerId"));

            Entity<Form> entity = Entity.form(form);
            Builder builder = getBuilder(org.getEndpoint(), path, MediaType.APPLICATION_JSON);
            Response response = builder.accept(MediaType.TEXT_PLAIN).post(entity);

            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                throw new GoProDataStoreException(parseErrorResponse("Create document", response));
            }
            return response.readEntity(String.class).replace("\"", "");
        } catch (Exception ex) {
            throw new GoProDataStoreException(ex);
        }
    }

    /**
     * Uses its own Apache HttpClient, closed by try-with-resources, rather than the shared JAX-RS
     * client. Returns the upload response parsed as a JSON object.
     */
    private static JSONObject uploadFile(Organization org, FileAttachmentType file) throws GoProDataStoreException {
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            String path = "Client/Data/File/Upload";

            // The hostname and path are concatenated directly instead of joined by WebTarget.path.
            // The request only reaches the upload path when the stored hostname ends in a slash.
            String requestUrl = org.getEndpoint().getHostname() + path;

            HttpPost postRequest = new HttpPost(requestUrl);
            // getAuthCookie performs its own login, so for GOPRO_NET endpoints every upload costs
            // an extra login request. For other endpoint types it returns null.
            postRequest.addHeader("cookie", getAuthCookie(org.getEndpoint()));

            // The file name is URL-encoded as UTF-8, so "a b.pdf" is sent as "a+b.pdf". The stream
            // comes straight from the attachment and is read while the request is sent.
            HttpEntity requestEntity = MultipartEntityBuilder
                    .create()
                    .addBinaryBody(
                            "file",
                            file.getStream(),
                            ContentType.APPLICATION_OCTET_STREAM,
                            URLEncoder.encode(file.getFileName(), "UTF-8")
                    ).addTextBody(
                    "containerId",
                    ""
            )
                    .build();

            postRequest.setEntity(requestEntity);

            HttpResponse response = httpClient.execute(postRequest);

            // Only status 200 counts as success. This exception is also caught below and passed
            // into a new GoProDataStoreException.
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new GoProDataStoreException("Failed : HTTP error code : "
                        + response.getStatusLine().getStatusCode());
            }

            StringWriter writer = new StringWriter();
            // The whole body is read as UTF-8 text before parsing. A body that is not a JSON
            // object makes the JSONObject constructor throw.
            IOUtils.copy(response.getEntity().getContent(), writer, "UTF-8");

            return new JSONObject(writer.toString());
        } catch (Exception ex) {
            throw new GoProDataStoreException(ex);
        }

    }

    /**
     * Same create flow as createIndividual, except that it uses the JsonSerializer(true) variant,
     * as query and getList do.
     */
    public static String createMemo(Organization org, MemoType refType) throws GoProDataStoreException {
        try {
            String path = "Client/Data/Memo/Create";
            JsonSerializer ser = new JsonSerializer(true);

            Form form = new Form();
            form.param("document", ser.serialize(refType));

            Entity<Form> entity = Entity.form(form);

            Builder builder = getBuilder(org.getEndpoint(), path, MediaType.APPLICATION_JSON);
            Response response = builder.accept(MediaType.TEXT_PLAIN).post(entity);
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                throw new GoProDataStoreException(parseErrorResponse("Create folder", response));
            }
            return response.readEntity(String.class).replace("\"", "");
        } catch (Exception ex) {
            throw new GoProDataStoreException(ex);
        }
    }

    /**
     * Besides the document, sends four fixed flags: notificationNewCaseWorker and
     * assignToResponsibleEmployeeOU are true, and notificationNewInstruction and startReview are
     * false.
     */
    public static String createCase(Organization org, CaseType caseType) throws GoProDataStoreException {
        try {
            String path = "Client/Data/Case/Create";
            JsonSerializer ser = new JsonSerializer();

            Form form = new Form();
            form.param("document", ser.serialize(caseType));
            form.param("notificationNewCaseWorker", Boolean.toString(true));
            form.param("notificationNewInstruction", Boolean.toString(false));
            form.param("assignToResponsibleEmployeeOU", Boolean.toString(true));
            form.param("startReview", Boolean.toString(false));

            Entity<Form> entity = Entity.form(form);

            Builder builder = getBuilder(org.getEndpoint(), path, MediaType.APPLICATION_JSON);
            Response response = builder.accept(MediaType.TEXT_PLAIN).post(entity);
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                throw new GoProDataStoreException(parseErrorResponse("Create case", response));
            }
            return response.readEntity(String.class).replace("\"", "");
        } catch (Exception ex) {
            throw new GoProDataStoreException(ex);
        }
    }

    /**
     * Same create flow as createIndividual, for a contact record.
     */
    public static String createContact(Organization org, ContactType contact) throws GoProDataStoreException {
        try {
            String path = "Client/Data/Contact/Create";
            JsonSerializer ser = new JsonSerializer();

            Form form = new Form();
            form.param("document", ser.serialize(contact));

            Entity<Form> entity = Entity.form(form);

            Builder builder = getBuilder(org.getEndpoint(), path, MediaType.APPLICATION_JSON);
            Response response = builder.accept(MediaType.TEXT_PLAIN).post(entity);
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                throw new GoProDataStoreException(parseErrorResponse("Create contact", response));
            }
            return response.readEntity(String.class).replace("\"", "");
        } catch (Exception ex) {
            throw new GoProDataStoreException(ex);
        }
    }

    /**
     * Same create flow as createIndividual, for a company record.
     */
    public static String createCompany(Organization org, CompanyType com) throws GoProDataStoreException {
        try {
            String path = "Client/Data/Company/Create";
            JsonSerializer ser = new JsonSerializer();

            Form form = new Form();
            form.param("document", ser.serialize(com));

            Entity<Form> entity = Entity.form(form);

            Builder builder = getBuilder(org.getEndpoint(), path, MediaType.APPLICATION_JSON);
            Response response = builder.accept(MediaType.TEXT_PLAIN).post(entity);
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                throw new GoProDataStoreException(parseErrorResponse("Create company", response));
            }
            return response.readEntity(String.class).replace("\"", "");
        } catch (Exception ex) {
            throw new GoProDataStoreException(ex);
        }
    }

    /**
     * Unlike the create methods, returns the response body as is, with any quotes left in place.
     * pushAclToSubRecords is always sent as false.
     */
    public static String updateIndividual(Organization org, IndividualType ind) throws GoProDataStoreException {
        try {
            String path = "Client/Data/Individual/Update";
            JsonSerializer ser = new JsonSerializer();

            Form form = new Form();
            form.param("document", ser.serialize(ind));
            form.param("pushAclToSubRecords", Boolean.toString(false));

            Entity<Form> entity = Entity.form(form);

            Builder builder = getBuilder(org.getEndpoint(), path, MediaType.APPLICATION_JSON);
            Response response = builder.accept(MediaType.TEXT_PLAIN).post(entity);
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                throw new GoProDataStoreException(parseErrorResponse("Update individual", response));
            }
            return response.readEntity(String.class);
        } catch (Exception ex) {
            throw new GoProDataStoreException(ex);
        }
    }

    /**
     * Sends all seven flags as false alongside the document, so this update pushes nothing to
     * sub-records and starts no notification or review.
     */
    public static String updateCase(Organization org, CaseType caseType) throws GoProDataStoreException {
        try {
            String path = "Client/Data/Case/Update";
            JsonSerializer ser = new JsonSerializer();

            Form form = new Form();
            form.param("document", ser.serialize(caseType));
            form.param("pushAclToSubRecords", Boolean.toString(false));
            form.param("pushJournalKeyToSubRecords", Boolean.toString(false));
            form.param("notificationNewCaseWorker", Boolean.toString(false));
            form.param("notificationNewInstruction", Boolean.toString(false));
            form.param("assignToResponsibleEmployeeOU", Boolean.toString(false));
            form.param("startReview", Boolean.toString(false));
            form.param("pushKeywordsToSubRecords", Boolean.toString(false));

            Entity<Form> entity = Entity.form(form);

            Builder builder = getBuilder(org.getEndpoint(), path, MediaType.APPLICATION_JSON);
            Response response = builder.accept(MediaType.TEXT_PLAIN).post(entity);
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                throw new GoProDataStoreException(parseErrorResponse("Update case", response));
            }
            return response.readEntity(String.class);
        } catch (Exception ex) {
            throw new GoProDataStoreException(ex);
        }
    }

    /**
     * Same update flow as updateIndividual, for a folder, with pushAclToSubRecords false.
     */
    public static String updateFolder(Organization org, FolderType folderType) throws GoProDataStoreException {
        try {
            String path = "Client/Data/Folder/Update";
            JsonSerializer ser = new JsonSerializer();

            Form form = new Form();
            form.param("document", ser.serialize(folderType));
            form.param("pushAclToSubRecords", Boolean.toString(false));

            Entity<Form> entity = Entity.form(form);

            Builder builder = getBuilder(org.getEndpoint(), path, MediaType.APPLICATION_JSON);
            Response response = builder.accept(MediaType.TEXT_PLAIN).post(entity);
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                throw new GoProDataStoreException(parseErrorResponse("Update folder", response));
            }
            return response.readEntity(String.class);
        } catch (Exception ex) {
            throw new GoProDataStoreException(ex);
        }
    }

    /**
     * Same update flow as updateIndividual, for a contact, with pushAclToSubRecords false.
     */
    public static String updateContact(Organization org, ContactType contact) throws GoProDataStoreException {
        try {
            String path = "Client/Data/Contact/Update";
            JsonSerializer ser = new JsonSerializer();

            Form form = new Form();
            form.param("document", ser.serialize(contact));
            form.param("pushAclToSubRecords", Boolean.toString(false));

            Entity<Form> entity = Entity.form(form);

            Builder builder = getBuilder(org.getEndpoint(), path, MediaType.APPLICATION_JSON);
            Response response = builder.accept(MediaType.TEXT_PLAIN).post(entity);
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                throw new GoProDataStoreException(parseErrorResponse("Update contact", response));
            }
            return response.readEntity(String.class);
        } catch (Exception ex) {
            throw new GoProDataStoreException(ex);
        }
    }

    /**
     * Posts the serialized filter to the view query path and deserializes the JSON reply into a
     * FlexibleDataSetType. The "id" field is always GDFDataHelper.GoProNullID and
     * "getFilterValues" is always false.
     */
    public static FlexibleDataSetType query(Organization org, DocumentFilterType filter) throws GoProDataStoreException {
        try {
            JsonSerializer ser = new JsonSerializer(true);

            String path = "Client/Data/View/Query";
            Form form = new Form();
            form.param("id", GDFDataHelper.GoProNullID);
            form.param("getFilterValues", String.valueOf(false));
            form.param("filter", ser.serialize(filter));

            // The guard keeps the XML rendering and the second serialization from running unless
            // trace is on.
            if (logger.isTraceEnabled()) {
                logger.trace("########### QUERY ##############");
                logger.trace(filter.toXMLString());
                logger.trace("--------------------------------");
                logger.trace(ser.serialize(filter));
                logger.trace("########### ##### ##############");
            }

            Entity<Form> entity = Entity.form(form);
            Builder builder = getBuilder(org.getEndpoint(), path, MediaType.APPLICATION_JSON);
            Response response = builder.accept(MediaType.APPLICATION_JSON).post(entity);

            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                // Dumps the failing filter before the body is read for the error message, so the
                // log holds the request even when parseErrorResponse finds no server message.
                if(logger.isDebugEnabled()){
                    logger.debug("## Filter causing error ###");
                    logger.debug(filter.toXMLString());
                    logger.debug("-----------------------------------");
                    logger.debug(ser.serialize(filter));
                }
                throw new GoProDataStoreException(parseErrorResponse("View query", response));
            }
            JSONObject json = toJSON(response);
            // Both conditions must hold for the unwrap: a GOPRO_NET reply that has a "results"
            // object is read from inside it. A GOPRO_NET reply without "results", or a reply from
            // any other endpoint type, is deserialized as a whole.
            if (RemoteGoPro.GoPro.GOPRO_NET.equals(org.getEndpoint().getGoproType()) && json.has("results")) {
                return ser.deserialize(json.getJSONObject("results").toString(), FlexibleDataSetType.class);
            } else {
                return ser.deserialize(json.toString(), FlexibleDataSetType.class);
            }
        } catch (Exception ex) {
            throw new GoProDataStoreException(ex);
        }
    }

    /**
     * The flag becomes the last path segment, so documentId "D1" with getStream true requests
     * Client/Data/Document/D1/true. Unlike getIndividual, a 404 throws instead of returning null.
     */
    public static ExternalDocumentType getExternalDocument(Organization org, String documentId, boolean getStream) throws GoProDataStoreException {
        try {
            Endpoint ep = org.getEndpoint();
            String path = String.format("Client/Data/Document/%s/%s", documentId, Boolean.valueOf(getStream).toString());
            Builder builder = getBuilder(ep, path, MediaType.APPLICATION_JSON);
            Response response = builder.accept(MediaType.APPLICATION_JSON).get();

            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                throw new GoProDataStoreException(parseErrorResponse("Get document", response));
            }
            JsonSerializer ser = new JsonSerializer();

            JSONObject json = toJSON(response);
            // An OK response whose body is empty or the literal null gives null instead of a
            // document.
            if (json == null) {
                return null;
            }
            return ser.deserialize(json.toString(), ExternalDocumentType.class);

        } catch (Exception ex) {
            throw new GoProDataStoreException(ex);
        }
    }

    /**
     * Posts the list key together with "id" and "organisationId", both set to
     * GDFDataHelper.GoProNullID. The error message includes the key, so the failing list can be
     * identified from the log.
     */
    public static ListType getList(Organization org, String listKey) throws GoProDataStoreException {
        try {
            String path = "Client/Configuration/List/GetList";
            Form form = new Form();
            form.param("listId", listKey);
            form.param("id", GDFDataHelper.GoProNullID);
            form.param("organisationId", GDFDataHelper.GoProNullID);

            Entity<Form> entity = Entity.form(form);

            Builder builder = getBuilder(org.getEndpoint(), path, MediaType.APPLICATION_JSON);
            Response response = builder.accept(MediaType.APPLICATION_JSON).post(entity);

            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                throw new GoProDataStoreException(parseErrorResponse("Get List using key: " + listKey, response));
            }

            JsonSerializer ser = new JsonSerializer(true);
            JSONObject json = toJSON(response);

            if (json == null) {
                return null;
            }
            return ser.deserialize(json.toString(), ListType.class);

        } catch (Exception ex) {
            throw new GoProDataStoreException(ex);
        }
    }

    /**
     * Follows the getIndividual pattern: 404 or an empty body returns null, and any other non-OK
     * status throws.
     */
    public static CompanyType getCompany(Organization org, String companyId) throws GoProDataStoreException {
        try {
            Endpoint ep = org.getEndpoint();
            String path = "Client/Data/Company/" + companyId;
            logger.debug("Get company by id: " + companyId);
            Builder builder = getBuilder(ep, path, MediaType.APPLICATION_JSON);
            Response response = builder.accept(MediaType.APPLICATION_JSON).get();

            if (response.getStatus() == Response.Status.OK.getStatusCode()) {
                JsonSerializer ser = new JsonSerializer();

                JSONObject json = toJSON(response);
                if (json == null) {
                    return null;
                }
                return ser.deserialize(json.toString(), CompanyType.class);

            } else if (response.getStatus() != Response.Status.NOT_FOUND.getStatusCode()) {
                throw new GoProDataStoreException(parseErrorResponse("Get company", response));
            }
            return null;
        } catch (Exception ex) {
            throw new GoProDataStoreException(ex);
        }
    }

    /**
     * Every non-OK status throws, including 404. Only an empty or null OK body returns null.
     */
    public static MemoType getMemo(Organization org, String memoId) throws GoProDataStoreException {
        try {
            Endpoint ep = org.getEndpoint();
            String path = "Client/Data/Memo/" + memoId;
            logger.debug("Get memo by id: " + memoId);
            Builder builder = getBuilder(ep, path, MediaType.APPLICATION_JSON);
            Response response = builder.accept(MediaType.APPLICATION_JSON).get();

            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                throw new GoProDataStoreException(parseErrorResponse("Get memo", response));
            }

            JsonSerializer ser = new JsonSerializer();

            JSONObject json = toJSON(response);
            if (json == null) {
                return null;
            }
            return ser.deserialize(json.toString(), MemoType.class);

        } catch (Exception ex) {
            throw new GoProDataStoreException(ex);
        }
    }

    /**
     * Same flow as getMemo: every non-OK status throws, and an empty OK body returns null.
     */
    public static FolderType getFolder(Organization org, String folderId) throws GoProDataStoreException {
        try {
            Endpoint ep = org.getEndpoint();
            String path = "Client/Data/Folder/" + folderId;
            logger.debug("Get folder by id: " + folderId);
            Builder builder = getBuilder(ep, path, MediaType.APPLICATION_JSON);
            Response response = builder.accept(MediaType.APPLICATION_JSON).get();

            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                throw new GoProDataStoreException(parseErrorResponse("Get folder", response));
            }

            JsonSerializer ser = new JsonSerializer();

            JSONObject json = toJSON(response);
            if (json == null) {
                return null;
            }
            return ser.deserialize(json.toString(), FolderType.class);

        } catch (Exception ex) {
            throw new GoProDataStoreException(ex);
        }
    }

    /**
     * Same flow as getMemo, for a case.
     */
    public static CaseType getCase(Organization org, String caseId) throws GoProDataStoreException {
        try {
            Endpoint ep = org.getEndpoint();
            String path = "Client/Data/Case/" + caseId;
            Builder builder = getBuilder(ep, path, MediaType.APPLICATION_JSON);
            Response response = builder.accept(MediaType.APPLICATION_JSON).get();

            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                throw new GoProDataStoreException(parseErrorResponse("Get case", response));
            }

            JsonSerializer ser = new JsonSerializer();

            JSONObject json = toJSON(response);
            if (json == null) {
                return null;
            }
            return ser.deserialize(json.toString(), CaseType.class);

        } catch (Exception ex) {
            throw new GoProDataStoreException(ex);
        }
    }

    /**
     * Reads the general case template tree as a flexible dataset and maps each usable row to a
     * CaseTemplateType. A row with ID r1, column value 2 "Complaint" and column value 3 "Customer
     * complaint" becomes a template with ID r1, subject Complaint and that description.
     */
    public static List<CaseTemplateType> getCaseTemplates(Organization org) throws GoProDataStoreException {
        try {
            List<CaseTemplateType> list = new ArrayList<>();

            Endpoint ep = org.getEndpoint();
            String path = "Client/Configuration/Case/TemplateTree/General";
            Builder builder = getBuilder(ep, path, MediaType.APPLICATION_JSON);
            Response response = builder.accept(MediaType.APPLICATION_JSON).get();

            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                throw new GoProDataStoreException(parseErrorResponse("Get CaseTemplates", response));
            }

            JsonSerializer ser = new JsonSerializer();

            JSONObject json = toJSON(response);

            FlexibleDataSetType dataset = ser.deserialize(json.toString(), FlexibleDataSetType.class);
            for (FlexibleDataRowType row : dataset.getData().getRows()) {
                String templateName = row.getColumnValue(2);
                // Rows whose column value 2 fails StringUtil.isValid are dropped. When no row
                // passes, the result is an empty list, not null.
                if (StringUtil.isValid(templateName)) {
                    CaseTemplateType caseTemplate = new CaseTemplateType();
                    caseTemplate.setID(row.getID());
                    caseTemplate.setSubject(templateName);
                    caseTemplate.setDescription(row.getColumnValue(3));
                    list.add(caseTemplate);
                }
            }

            return list;

        } catch (Exception ex) {
            throw new GoProDataStoreException(ex);
        }
    }

    /**
     * Reads the body as text and returns null for a null body or the text null in any letter case.
     * Any other text that is not a JSON object makes the constructor throw JSONException. A JAX-RS
     * response entity can be read only once unless buffered, so each call site passes a response
     * through here at most once, either for data or for parseErrorResponse.
     */
    private static JSONObject toJSON(Response response) {
        String res = response.readEntity(String.class);
        if (res == null || res.equalsIgnoreCase("null")) {
            return null;
        }

        return new JSONObject(res);
    }

    /**
     * Asks the server for a pre-filled new document of the given numeric type under an optional
     * parent and template. Both ids are sent as empty strings when StringUtil.isValid rejects
     * them.
     */
    public static final <T> T getDocumentInitiationData(Organization org, int documentType, String parentId, String templateId) throws GoProDataStoreException {
        try {
            String path = "Client/Data/Crud/Initiate";
            Form form = new Form();
            form.param("docType", String.valueOf(documentType));
            form.param("parentId", StringUtil.isValid(parentId) ? parentId : "");
            form.param("templateId", StringUtil.isValid(templateId) ? templateId : "");

            Entity<Form> entity = Entity.form(form);

            Builder builder = getBuilder(org.getEndpoint(), path, MediaType.APPLICATION_JSON);
            Response response = builder.accept(MediaType.APPLICATION_JSON).post(entity);

            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                throw new GoProDataStoreException(parseErrorResponse("Document InitiationData", response));
            }

            JsonSerializer ser = new JsonSerializer();
            JSONObject json = toJSON(response);
            // The reply is always deserialized as DocumentBaseType. The cast to T is unchecked and
            // erased at runtime, so a mismatched T shows up as a ClassCastException where the
            // caller assigns the result, not inside this method.
            DocumentBaseType doc = ser.deserialize(json.toString(), DocumentBaseType.class);
            return (T) doc;

        } catch (Exception ex) {

            // Every failure, including the non-OK status thrown above, is passed into a new
            // GoProDataStoreException.
            throw new GoProDataStoreException(ex);

        }
    }

    /**
     * The builder comes from the shared client. For GOPRO_NET endpoints every call also performs a
     * login through getAuthCookie, so each REST call in this class costs a second request. Other
     * endpoint types get no authentication header. urlPath is joined to the hostname by
     * WebTarget.path.
     */
    public static Builder getBuilder(Endpoint endpoint, String urlPath, String mediaType) throws GoProDataStoreException {
        // The hostname is the base URI. WebTarget.path then appends urlPath with a slash between
        // them where needed.
        WebTarget target = client.target(endpoint.getHostname());
        // request(mediaType) sets the first accepted response type. The callers' accept calls add
        // more types rather than replacing it.
        Builder builder = target.path(urlPath).request(mediaType);

        // The login runs before the builder is returned. Bad credentials therefore fail in
        // getBuilder, before the actual request is sent.
        if (RemoteGoPro.GoPro.GOPRO_NET.equals(endpoint.getGoproType())) {
            String authCookie = getAuthCookie(endpoint);
            return builder.header("Cookie", authCookie);
        }

        return builder;
    }

    /**
     * For GOPRO_NET endpoints it logs in with the endpoint's credentials and returns the kept
     * session cookies as a single header value. For any other endpoint type it returns null
     * without a request.
     */
    private static String getAuthCookie(Endpoint endpoint) throws GoProDataStoreException {
        String authCookie = null;
        if (RemoteGoPro.GoPro.GOPRO_NET.equals(endpoint.getGoproType())) {
            JSONObject job = new JSONObject();
            // The credentials travel as one JSON text in the form field "credentials", with
            // "_type" set to UserCredentialsType next to username and password.
            job.put("_type", "UserCredentialsType");
            job.put("username", endpoint.getUsername());
            job.put("password", endpoint.getPassword());

            Form form = new Form();
            form.param("credentials", job.toString());

            Entity<Form> entity = Entity.form(form);

            Response authenticateResponse = authenticate(endpoint, entity);
            if (authenticateResponse.getStatus() != Response.Status.OK.getStatusCode()) {
                throw new GoProDataStoreException("Authentication failed, server status: " + authenticateResponse.getStatus());
            }

            MultivaluedMap<String, Object> headers = authenticateResponse.getHeaders();

            // Only cookies with these two names are forwarded. All other cookies and all cookie
            // attributes are dropped.
            final List<String> cookieKeys = Arrays.asList("ASP.NET_SessionId", ".ASPXAUTH");
            List<String> combinedCookies = new ArrayList<>();
            List<Object> list = headers.get("Set-Cookie");
            for (Object o : list) {

                // Each Set-Cookie value is split on ';' into name=value segments. For "K=abc;
                // path=/; HttpOnly" with K listed, "K=abc" is kept. " path=/" is dropped because
                // its key carries a leading space and is not listed. "HttpOnly" splits into one
                // part and fails the length check.
                for (String cookieString : o.toString().split(";")) {
                    // String.split drops trailing empty parts, so "K=abc==" still yields two parts
                    // and is kept whole. "K=a=b" yields three parts and is skipped.
                    String[] cookiePair = cookieString.split("=");

                    if (cookiePair.length != 2) {
                        // It is assumed that all cookies starts with key-value pairs that splits on "=" when splitting on ";"
                        // If for example there is a long cookie parameter where value= could be split on ;, the check length
                        // verification makes sure we do not use this segment.
                        continue;
                    }

                    String key = cookiePair[0];
                    String val = cookiePair[1];

                    if (!"".equals(val) && cookieKeys.contains(key)) {
                        combinedCookies.add(cookieString);
                    }
                }
            }

            // Kept segments are joined with ';' and no space, for example "A=1;B=2", in the order
            // the headers and segments arrived.
            authCookie = combinedCookies.stream().collect(Collectors.joining(";"));
        }

        return authCookie;

    }

    /**
     * For GOPRO_NET endpoints this still performs a login through authenticate, so bad credentials
     * or an unreachable host raise GoProDataStoreException here.
     */
    public static HashMap<String, Object> getAuthenticationHeaders(Endpoint endpoint) throws GoProDataStoreException {
        HashMap<String, Object> map = new HashMap();
        if (RemoteGoPro.GoPro.GOPRO_NET.equals(endpoint.getGoproType())) {
            JSONObject job = new JSONObject();
            job.put("_type", "UserCredentialsType");
            job.put("username", endpoint.getUsername());
            job.put("password", endpoint.getPassword());

            Form form = new Form();
            form.param("credentials", job.toString());

            Entity<Form> entity = Entity.form(form);

            Response authenticateResponse = authenticate(endpoint, entity);

            authenticateResponse.getHeaders();
        }
        return map;
    }

    /**
     * Each login builds and closes its own JAX-RS client instead of using the shared one, and
     * posts the credential form to Client/Access/Login.
     */
    private static Response authenticate(Endpoint endpoint, Entity<Form> entity) throws GoProDataStoreException {
        if (endpoint == null) {
            throw new GoProDataStoreException("No Endpoint is defined with the organization");
        }

        try {
            ClientConfig config = new ClientConfig();
            Client client = ClientBuilder.newClient(config);

            WebTarget target = client.target(endpoint.getHostname());

            Response response = target.path("Client/Access/Login").request(MediaType.APPLICATION_JSON_TYPE).accept(MediaType.APPLICATION_JSON).post(entity);
            // Buffering reads the body into memory, so the entity stays readable after the client
            // is closed on the next line.
            response.bufferEntity();
            client.close();
            // The client is already closed when this check runs, so a rejected login releases its
            // client as well. The thrown exception is caught below and passed into a new
            // GoProDataStoreException.
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {

                throw new GoProDataStoreException("Invalid user/pass, response from server: " + response.getStatus());
            }
            return response;

        } catch (Exception ex) {
            throw new GoProDataStoreException(ex);
        }
    }

    /**
     * Prefers the server's own text. For ("Get case", {"message":"Not allowed"}) the result is
     * "Error in: Get case. Server message: Not allowed". A non-JSON body, or a JSON body without
     * "message", with status 500 gives "Error in: Get case. Status code: 500". Reading the body
     * here consumes it, so this must be the only read of an error response.
     */
    private static String parseErrorResponse(String methodMessage, Response response) {
        try {
            JSONObject errObj = toJSON(response);
            if (errObj != null && errObj.has("message")) {
                return String.format("Error in: %s. Server message: %s", methodMessage, errObj.getString("message"));
            }
        } catch (JSONException e) {
            // This is expected if non-json-object is response.
        }
        return String.format("Error in: %s. Status code: %d", methodMessage, response.getStatus());
    }

    /**
     * Removes metadata entries whose name repeats an earlier one, keeping the first of each, and
     * changes the document in place. Names a, b, a, c, b leave entries a, b, c. It relies on the
     * iterator from iterateMetaDataEntries supporting remove.
     */
    public static void cleanUpMetadata(DocumentType caseType) {
        ArrayList<String> keyList = new ArrayList<>();

        Iterator<MetaDataType> it = caseType.iterateMetaDataEntries();
        while (it.hasNext()) {
            MetaDataType meta = it.next();
            // ArrayList.contains matches null names too, so the first entry with a null name is
            // kept and later ones are removed.
            if (keyList.contains(meta.getName())) {
                it.remove();
            } else
                keyList.add(meta.getName());
        }
    }
}
