/*
 * Builds an external document object for the remote GDF service but does not send it. The input is
 * a self-service ExternalDocument, the user who supplied it and that user's client reference.
 * initialize asks the service for form type 1025 initiation data under the given parent id.
 * createExternalDocumentType then copies the subject, body, dates and sensitivity flag, marks the
 * document as incoming and sets the originator. It wraps the file in a single current version and
 * adds metadata that ends with a SelfServiceId entry. Nothing here calls createDocuments; the
 * document is returned to the caller.
 */
package net.torterex.selfservice.gdf.helpers;

import is.hugvit.log.Log;

import net.torterex.gdf.data.ClientBaseRefType;
import net.torterex.gdf.data.DocumentCollectionType;
import net.torterex.gdf.data.ExternalDocumentType;
import net.torterex.gdf.data.ExternalDocumentVersionType;
import net.torterex.gdf.data.FileAttachmentType;
import net.torterex.gdf.data.ListValueRefType;
import net.torterex.gdf.data.MetaDataType;
import net.torterex.gdf.data.types.CommunicationCodeType;
import net.torterex.gdf.data.types.MetaValueType;
import net.torterex.gdf.exceptions.GdfServiceException;
import net.torterex.gdf.ws.proxy.DocumentService;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.data.ExternalDocument;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.gopro.GoProClientBaseReference;
import net.torterex.selfservice.gdf.GDFDataHelper;

public final class GDFExternalDocument {

    private static final Log logger = SelfServiceEngine.getLogger();

    /**
     * A GdfServiceException from initialize is passed up as it is, not wrapped in
     * GoProDataStoreException.
     */
    public static final ExternalDocumentType createExternalDocumentType(DocumentService service, String goproParentId, ExternalDocument exDoc, User user, GoProClientBaseReference clientRef) throws GdfServiceException {

        // Initialize ExternalDocumentType via GDF
        ExternalDocumentType doc = initialize(service, goproParentId);
        doc.setID(GDFDataHelper.GoProNullID);

        doc.setSubject(exDoc.getSubject());
        doc.setBody(exDoc.getBody());

        // The long timestamps go to java.util.Date, which reads them as milliseconds since the
        // epoch. The creation timestamp is used three times: as the document's original date, as
        // its creation date, and as the version's creation date below.
        doc.setOriginalDate(new java.util.Date(exDoc.getDateCreated()));
        doc.setCreationDate(new java.util.Date(exDoc.getDateCreated()));
        doc.setModifiedDate(new java.util.Date(exDoc.getDateModified()));

        doc.setDirection(CommunicationCodeType.INCOMING);
        doc.setPersonalSensitive(exDoc.isPersonalSensitive());
        // One version is declared, matching the single current version set further down.
        doc.setNumberOfVersions(1);

        // A blank status reference is created only when the template has none, so a status that
        // came from initiation data is kept.
        if (doc.getStatus() == null) {
            ListValueRefType lStatus = new ListValueRefType();
            lStatus.setName("");
            doc.setStatus(lStatus);
        }

        // Set the Originator
        ClientBaseRefType originatorRef = new ClientBaseRefType();
        // The originator points to the client's GoPro id and is labelled with the user's full
        // name.
        originatorRef.setID(clientRef.getGoproId());
        originatorRef.setName(user.getFullname());
        doc.setOriginator(originatorRef);

        // Create the document attachment
        FileAttachmentType ft = new FileAttachmentType();
        ft.setStream(exDoc.getStream());
        ft.setFileName(exDoc.getFilename());
        ft.setFileSize(exDoc.getFilesize());
        ft.setMimeType(exDoc.getMimetype());

        // Create the external document version
        ExternalDocumentVersionType version = new ExternalDocumentVersionType();
        version.setAttachment(ft);
        version.setID(GDFDataHelper.GoProNullID);
        version.setCreationDate(new java.util.Date(exDoc.getDateCreated()));
        version.setSubject(exDoc.getSubject());

        doc.setCurrentVersion(version);

        // GDFMetadata.setMetadata runs first, so the SelfServiceId entry added next comes after
        // whatever entries it adds.
        GDFMetadata.setMetadata(exDoc, doc);

        MetaDataType mt = new MetaDataType();
        mt.setName("SelfServiceId");
        mt.setValue(exDoc.getId());
        mt.setValueType(MetaValueType.STRING);
        doc.addMetaDataEntry(mt);

        return doc;
    }

    private static final ExternalDocumentType initialize(DocumentService service, String parentId) throws GdfServiceException {
        DocumentCollectionType dc = service.getDocumentInitiationData(parentId, 1025, null);
        // Both a null collection and an empty one fall back to a bare ExternalDocumentType, so the
        // caller always gets a non-null object. From a non-empty collection, only the first
        // document is cast and used.
        if (dc == null || dc.getDocumentsCount() == 0) {
            return new ExternalDocumentType();
        }
        return (ExternalDocumentType) dc.getDocument(0);
    }
}
