/*
 * Extends a routing queue information entry with broker-side completion state and two timestamps
 * read from a row, and adds them to the inherited XML.
 */
package net.torterex.selfservice.data.routing;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;

import net.torterex.selfservice.util.LocaleUtil;

import org.dom4j.Element;

public class BrokerQueueInformationEntry extends RoutingQueueInformationEntry {

    private boolean isCompleted;
    private long dateDelivered = 0L; // when the document was delivered to it's destination / target queue
    private long dateInBroker = 0L;  // when the document was inserted into the broker component
    
    public BrokerQueueInformationEntry() {}
    
    public BrokerQueueInformationEntry(ResultSet rs) throws SQLException {
        super(rs);
        
        // Only 1 counts as completed; 0 or any other value is false.
        this.isCompleted = rs.getInt("is_completed") == 1;
        // A null timestamp leaves its field at 0, which getXml treats as not yet reached.
        Timestamp tsd = rs.getTimestamp("in_broker");
        Timestamp tsf = rs.getTimestamp("in_gopro");
        
        if (tsd != null)
            this.dateInBroker = tsd.getTime();
        if (tsf != null)
            this.dateDelivered = tsf.getTime();
    }   

    @Override
    public Element getXml() {
        Element el = super.getXml();
        DateFormat df = LocaleUtil.getTimeFormat();
        // Each timestamp is written twice, once with the locale time format and once with
        // LocaleUtil.formatDate; both are left out when the value is 0.
        if (dateInBroker > 0L) {
            el.addElement("inbroker").setText(df.format(Long.valueOf(dateInBroker)));
            el.addElement("inbroker_alt").setText(LocaleUtil.formatDate(dateInBroker));
        }
        
        if (dateDelivered > 0L) {
            el.addElement("delivered").setText(df.format(Long.valueOf(dateDelivered)));
            el.addElement("delivered_alt").setText(LocaleUtil.formatDate(dateDelivered));
        }
        
        el.addElement("is_completed").setText(String.valueOf(isCompleted));
        return el;
    }
}
