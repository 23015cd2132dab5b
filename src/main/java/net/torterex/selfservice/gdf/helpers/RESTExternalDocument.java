package net.torterex.selfservice.gdf.helpers;

import is.hugvit.log.Log;

import java.util.Date;

import net.torterex.gdf.data.ClientBaseRefType;
import net.torterex.gdf.data.ExternalDocumentType;
import net.torterex.gdf.data.ExternalDocumentVersionType;
import net.torterex.gdf.data.FileAttachmentType;
import net.torterex.gdf.data.ListValueRefType;
import net.torterex.gdf.data.MetaDataType;
import net.torterex.gdf.data.types.CommunicationCodeType;
import net.torterex.gdf.data.types.MetaValueType;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.data.ExternalDocument;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.gopro.GoProClientBaseReference;
import net.torterex.selfservice.exceptions.GoProDataStoreException;
import net.torterex.selfservice.gdf.GDFDataHelper;
import net.torterex.selfservice.gdf.RestHelper;

/**
 * This class is responsible for building an external document from a
 * SelfService ExternalDocument.
 */
public final class RESTExternalDocument
{
    /**
     * Logging class for errors and other messages
     */
    private static final Log logger = SelfServiceEngine.getLogger();

    /**
     * Create an External Document type based on the incoming external document
     *
     * @param org
     *            The destination organization
     * @param goproParentId
     *            The id of the new parent item
     * @param exDoc
     *            The SelfService external document
     * @param user
     *            The SelfService User
     * @param clientRef
     *            A GoPro reference to the originating client
     * @return The newly created External Document type
     * @throws GoProDataStoreException
     */
    public static final ExternalDocumentType createExternalDocumentType(
            final Organization org, final String goproParentId,
            final ExternalDocument exDoc, final User user,
            final GoProClientBaseReference clientRef)
            throws GoProDataStoreException
    {
        ExternalDocumentType doc =
            (ExternalDocumentType) RestHelper.getDocumentInitiationData(
                    org, 1025, goproParentId,
                    null);

        doc.setID(GDFDataHelper.GoProNullID);
        doc.setSubject(exDoc.getSubject());
        doc.setBody(exDoc.getBody());
        doc.setOriginalDate(new Date(exDoc.getDateCreated()));
        doc.setCreationDate(new Date(exDoc.getDateCreated()));
        doc.setModifiedDate(new Date(exDoc.getDateModified()));
        doc.setDirection(CommunicationCodeType.INCOMING);
        doc.setPersonalSensitive(exDoc.isPersonalSensitive());

        doc.setNumberOfVersions(1);

        if (doc.getStatus() == null)
        {
            ListValueRefType lStatus = new ListValueRefType();
            lStatus.setName("");
            doc.setStatus(lStatus);
        }

        ClientBaseRefType originatorRef = new ClientBaseRefType();
        originatorRef.setID(clientRef.getGoproId());
        originatorRef.setName(user.getFullname());
        doc.setOriginator(originatorRef);

        FileAttachmentType ft = new FileAttachmentType();
        ft.setStream(exDoc.getStream());
        ft.setFileName(exDoc.getFilename());
        ft.setFileSize(exDoc.getFilesize());
        ft.setMimeType(exDoc.getMimetype());

        ExternalDocumentVersionType version = new ExternalDocumentVersionType();
        version.setAttachment(ft);
        version.setID(GDFDataHelper.GoProNullID);
        version.setCreationDate(new Date(exDoc.getDateCreated()));
        version.setSubject(exDoc.getSubject());
        doc.setCurrentVersion(version);

        // Add the metadata
        GDFMetadata.setMetadata(exDoc, doc);

        // Add the SelfservIce ID to the document
        MetaDataType mt = new MetaDataType();
        mt.setName("SelfServiceId");
        mt.setValue(exDoc.getId());
        mt.setValueType(MetaValueType.STRING);
        doc.addMetaDataEntry(mt);

        return doc;
    }
}
