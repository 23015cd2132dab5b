/*
 * Builds a memo document for the remote GDF service from a self-service Memo but does not send it.
 * initialize requests form type 1028 initiation data under the parent id. It falls back to an
 * empty MemoType when the service returns nothing or throws, so createMemoType declares no service
 * exception. The memo then gets the subject, body, dates, incoming direction and sensitivity flag,
 * a blank status if none is present, metadata from GDFMetadata and a SelfServiceId entry.
 */
package net.torterex.selfservice.gdf.helpers;

import net.torterex.gdf.data.DocumentCollectionType;
import net.torterex.gdf.data.ListValueRefType;
import net.torterex.gdf.data.MemoType;
import net.torterex.gdf.data.MetaDataType;
import net.torterex.gdf.data.types.CommunicationCodeType;
import net.torterex.gdf.data.types.MetaValueType;
import net.torterex.gdf.exceptions.GdfServiceException;
import net.torterex.gdf.ws.proxy.DocumentService;
import net.torterex.selfservice.data.Memo;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.gopro.GoProClientBaseReference;
import net.torterex.selfservice.gdf.GDFDataHelper;

public final class GDFMemo {

    public static final MemoType createMemoType(DocumentService service, String goproParentId, Memo memo, User user, GoProClientBaseReference clientRef) {

        // Initialize MemoType via GDF
        MemoType m = initialize(service, goproParentId);

        m.setID(GDFDataHelper.GoProNullID);

        m.setSubject(memo.getSubject());
        m.setBody(memo.getBody());

        // The long timestamps are read by java.util.Date as milliseconds since the epoch. Unlike
        // an external document, no original date is set here.
        m.setCreationDate(new java.util.Date(memo.getDateCreated()));
        m.setModifiedDate(new java.util.Date(memo.getDateModified()));

        m.setDirection(CommunicationCodeType.INCOMING);
        m.setPersonalSensitive(memo.isPersonalSensitive());


        // A blank status is added only when the template has none, so a status from initiation
        // data is kept.
        if (m.getStatus() == null) {
            ListValueRefType lStatus = new ListValueRefType();
            lStatus.setName("");
            m.setStatus(lStatus);
        }

        // GDFMetadata.setMetadata runs before the SelfServiceId entry is added, so that entry
        // comes after its entries.
        GDFMetadata.setMetadata(memo, m);

        MetaDataType mt = new MetaDataType();
        mt.setName("SelfServiceId");
        mt.setValue(memo.getId());
        mt.setValueType(MetaValueType.STRING);
        m.addMetaDataEntry(mt);


        return m;
    }

    private static final MemoType initialize(DocumentService service, String parentId) {
        try {
            DocumentCollectionType dc = service.getDocumentInitiationData(parentId, 1028, null);
            // A null or empty collection gives a bare MemoType. Otherwise only the first document
            // is cast and returned.
            if (dc == null || dc.getDocumentsCount() == 0) {
                return new MemoType();
            }
            return (MemoType) dc.getDocument(0);
        } catch (GdfServiceException ex) {
            // On a service error, the stack trace is printed to standard error and an empty
            // MemoType is returned, the same result as an empty response.
            ex.printStackTrace();
            return new MemoType();
        }
    }
}
