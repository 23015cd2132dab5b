package net.torterex.selfservice.gdf.helpers;

import java.util.Date;

import net.torterex.gdf.data.ListValueRefType;
import net.torterex.gdf.data.MemoType;
import net.torterex.gdf.data.MetaDataType;
import net.torterex.gdf.data.types.CommunicationCodeType;
import net.torterex.gdf.data.types.MetaValueType;
import net.torterex.selfservice.data.Memo;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.gopro.GoProClientBaseReference;
import net.torterex.selfservice.exceptions.GoProDataStoreException;
import net.torterex.selfservice.gdf.GDFDataHelper;
import net.torterex.selfservice.gdf.RestHelper;

/**
 * This class is responsible to building a GDFMemo from a SelfService Memo.
 * 
 * 
 */
public final class RESTMemo
{
    /**
     * Create an Memo Type based on the incoming file or memo
     * 
     * @param org
     *            The destination organization
     * @param goproParentId
     *            The id of the new parent item
     * @param memo
     *            The SelfService Memo
     * @param user
     *            The SelfService User
     * @param clientRef
     *            A GoPro client reference
     * @return The newly created Memo type
     * @throws GoProDataStoreException
     */
    public static final MemoType createMemoType(final Organization org,
            final String goproParentId, final Memo memo, final User user,
            final GoProClientBaseReference clientRef)
            throws GoProDataStoreException
    {
        MemoType m =
            (MemoType) RestHelper.getDocumentInitiationData(org,
                    1028, goproParentId, null);

        m.setID(GDFDataHelper.GoProNullID);
        m.setSubject(memo.getSubject());
        m.setBody(memo.getBody());
        m.setCreationDate(new Date(memo.getDateCreated()));
        m.setModifiedDate(new Date(memo.getDateModified()));
        m.setDirection(CommunicationCodeType.INCOMING);
        m.setPersonalSensitive(memo.isPersonalSensitive());

        if (m.getStatus() == null)
        {
            ListValueRefType lStatus = new ListValueRefType();
            lStatus.setName("");
            m.setStatus(lStatus);
        }

        // Add the metadata
        GDFMetadata.setMetadata(memo, m);

        // Add the SelfservIce ID to the document
        MetaDataType mt = new MetaDataType();
        mt.setName("SelfServiceId");
        mt.setValue(memo.getId());
        mt.setValueType(MetaValueType.STRING);
        m.addMetaDataEntry(mt);

        return m;
    }
}
