/*
 * Holds the connection settings of one remote endpoint, filled either by setters or from a
 * database row, and decides whether they are complete enough for the endpoint's type. validate
 * picks the required fields by the RemoteGoPro.GoPro type and checks that each is non-null and
 * non-empty. getXml writes all settings, plus the type's display title from RemoteGoPro, into a
 * dom4j element.
 */
package net.torterex.selfservice.data.gopro;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.util.Dom4JUtil;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public final class Endpoint {
    
    private RemoteGoPro.GoPro goproType;
    private String hostname;
    private String username;
    private String password;
    private String brokerDestinationId;
    
    public Endpoint() {}
    
    public Endpoint(ResultSet rs) throws SQLException {
        // The type column must hold an exact constant name such as GOPRO_BROKER; valueOf throws
        // IllegalArgumentException for any other text and NullPointerException for a null column,
        // so such a row fails to load instead of producing an endpoint without a type.
        this.goproType = RemoteGoPro.GoPro.valueOf(rs.getString("type"));
        this.hostname = rs.getString("hostname");
        this.username = rs.getString("username");
        this.password = rs.getString("password");
        this.brokerDestinationId = rs.getString("brokerdestination");
    }

    public RemoteGoPro.GoPro getGoproType() {
        return goproType;
    }

    public void setGoproType(RemoteGoPro.GoPro goproType) {
        this.goproType = goproType;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getBrokerDestinationId() {
        return brokerDestinationId;
    }

    public void setBrokerDestinationId(String brokerDestinationId) {
        this.brokerDestinationId = brokerDestinationId;
    }
    
    public String getGoProTypeName() {
        if (goproType != null) {
            return RemoteGoPro.getDataStoreTitle(goproType);
        }
        
        return "";
    }
    
    /**
     * Returns false when there is no type. The three direct types need hostname, username and
     * password; GOPRO_BROKER needs only hostname and broker destination; BROKER_PICKUP needs
     * nothing. For example, a GOPRO_NET endpoint with password "" fails, while a GOPRO_BROKER
     * endpoint with the same empty password passes.
     */
    public boolean validate() {
        if (goproType == null) return false;
        switch (goproType) {
        case GOPRO_NET:
        case GOPRO_PORTAL:
        case GOPRO_CASE:
            return isValid(Arrays.asList(hostname, username, password));
        case GOPRO_BROKER:
            return isValid(Arrays.asList(hostname, brokerDestinationId));
        case BROKER_PICKUP:
            return true;
        default:
        }
        
        // Reached only by a type without a case above; all five current constants have one.
        return false;
    }

    /**
     * Kept out of Jackson and JSON-B output, so JSON serialisation does not call it. The type
     * attribute carries the enum constant name, while the gopro child carries its display title,
     * e.g. type GOPRO_CASE with title GoPro for Domino.
     */
    @JsonIgnore
    @JsonbTransient
    public Element getXml() {
        Element el = DocumentHelper.createElement("endpoint");
        el.addAttribute("type", goproType.toString());
        Dom4JUtil.addElement(el, "gopro", getGoProTypeName());
        Dom4JUtil.addElement(el, "hostname", hostname);
        Dom4JUtil.addElement(el, "username", username);
        Dom4JUtil.addElement(el, "password", password);
        Dom4JUtil.addElement(el, "brokerdest_id", brokerDestinationId);
        return el;
    }
    
    /**
     * Requires at least one entry. The &= loop visits every element instead of stopping at the
     * first failure, but the result equals an all-match check.
     */
    private boolean isValid(List<String> list) {
        if (list == null || list.size() == 0) return false;
        boolean isValid = true;
        for (String s : list) {
            isValid &= isValid(s);
        }
        
        return isValid;
    }
    
    /**
     * An empty string counts as missing, but whitespace such as " " counts as present.
     */
    private boolean isValid(String s) {
        return s != null && !"".equals(s);
    }
    
}
