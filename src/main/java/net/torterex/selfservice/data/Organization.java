/*
 * Holds an organization's settings, either built fresh with every mail preference switched on or
 * read from one database row, and renders them as a dom4j element. Mail preferences live as a bit
 * mask in one int, so each MailPreference value is a distinct power of two and isMailOptionEnabled
 * tests a single bit. When a custom class name is set, getMessageProcessHookIn turns it into a
 * message hook by reflection each time it is called. Organizations sort by subject, and
 * comparisons with other document types fall back to the base ordering.
 */
package net.torterex.selfservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.Iterator;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.IMessageProcessHookIn;
import net.torterex.selfservice.data.gopro.Endpoint;
import net.torterex.selfservice.util.Dom4JUtil;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Keeps the endpoint out of Jackson JSON in both directions, so it only appears through the XML
 * rendering.
 */
@JsonIgnoreProperties({ "endpoint" })
public class Organization extends BaseDocument {
    public enum MailPreference {
        /**
         * Each value is one bit of the mailOptions mask, so a new preference needs the next unused
         * power of two or it would overlap an existing bit.
         */
        ApplicationConfirmation(1), CaseStatusUpdates(2), NewCaseDocuments(4), CaseReminders(8),
        ContactNotifications(16), TaskReminders(32);

        private int value;

        private MailPreference(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    };

    public static final String KEYSALT = "KEYSALT_PLACEHOLDER";
    private final static Logger logger = Logger.getLogger(Organization.class);
    private String subject;
    private String alias;
    private String cssFile;
    private String footer;
    private boolean isEnabled = true;
    private boolean isRemoteTemplatesEnabled = false;
    private boolean isServiceAccountEnabled = false;
    private String serviceAccountEmail;
    private String customClass;
    private Endpoint endpoint;
    private boolean isSigning;
    private byte[] certificate;
    private String certificateKey;
    private int formTemplateCount = 0;
    private int mailOptions;

    public Organization() {
        this.isEnabled = true;
        // Summing every preference value sets all six bits: 1+2+4+8+16+32 = 63, so a new
        // organization starts with every mail preference on. The sum only works because no two
        // values share a bit.
        EnumSet<MailPreference> prefs = EnumSet.allOf(MailPreference.class);
        Iterator<MailPreference> mi = prefs.iterator();
        while (mi.hasNext()) {
            mailOptions += mi.next().value;
        }
    }

    public Organization(ResultSet rs) throws SQLException {
        super(rs);
        // Assigned after super(rs), so the organization_id column decides the id. Certificate,
        // certificate key, endpoint and template count are not read from the row and keep their
        // defaults.
        this.documentId = rs.getString("organization_id");
        this.subject = rs.getString("subject");
        this.alias = rs.getString("alias");
        this.cssFile = rs.getString("cssfile");
        this.footer = rs.getString("footer");
        // Flag columns are stored as integers; only 1 means true, and any other value, including
        // an SQL NULL read as 0, means false.
        this.isSigning = rs.getInt("is_signature") == 1;
        this.isEnabled = rs.getInt("is_enabled") == 1;
        this.isRemoteTemplatesEnabled = rs.getInt("is_remote") == 1;
        this.isServiceAccountEnabled = rs.getInt("is_service") == 1;
        this.serviceAccountEmail = rs.getString("serviceemail");
        // Read as stored, so a row value of 0 leaves every mail preference off, unlike the
        // no-argument constructor.
        this.mailOptions = rs.getInt("mailoptions");
        this.customClass = rs.getString("customclass");
    }

    public String getSubject() {
        return this.subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getAlias() {
        return this.alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public boolean isEnabled() {
        return this.isEnabled;
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public String getCssFile() {
        return this.cssFile;
    }

    public void setCssFile(String cssFile) {
        this.cssFile = cssFile;
    }

    public String getFooter() {
        return this.footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    public boolean isSigning() {
        return isSigning;
    }

    public void setSigning(boolean isSigning) {
        this.isSigning = isSigning;
    }

    public boolean isRemoteTemplatesEnabled() {
        return this.isRemoteTemplatesEnabled;
    }

    public void setRemoteTemplatesEnabled(boolean isRemoteTemplatesEnabled) {
        this.isRemoteTemplatesEnabled = isRemoteTemplatesEnabled;
    }

    public boolean isServiceAccountEnabled() {
        return this.isServiceAccountEnabled;
    }

    public void setServiceAccountEnabled(boolean isServiceAccountEnabled) {
        this.isServiceAccountEnabled = isServiceAccountEnabled;
    }

    public int getMailOptions() {
        return mailOptions;
    }

    public void setMailOptions(int mailOptions) {
        this.mailOptions = mailOptions;
    }

    public String getServiceAccountEmail() {
        return serviceAccountEmail;
    }

    public void setServiceAccountEmail(String serviceAccountEmail) {
        this.serviceAccountEmail = serviceAccountEmail;
    }

    public byte[] getCertificate() {
        return certificate;
    }

    public void setCertificate(byte[] certificate) {
        this.certificate = certificate;
    }

    public String getCertificateKey() {
        return certificateKey;
    }

    public void setCertificateKey(String certificateKey) {
        this.certificateKey = certificateKey;
    }

    public final int getFormTemplateCount() {
        return this.formTemplateCount;
    }

    public final void setFormTemplateCount(int formTemplateCount) {
        this.formTemplateCount = formTemplateCount;
    }

    public boolean isMailOptionEnabled(MailPreference pref) {
        // Tests one bit: with mailOptions 5 (1+4), ApplicationConfirmation and NewCaseDocuments
        // give true, while CaseReminders (8) leaves 0 after the AND and gives false.
        return (mailOptions & pref.getValue()) != 0;
    }

    public String getCustomClass() {
        return customClass;
    }

    public void setCustomClass(String customClass) {
        this.customClass = customClass;
    }

    // Returns null when no class name is set, when the instance is not an IMessageProcessHookIn,
    // or after logging a class that can't be found, instantiated or accessed. A new instance is
    // made on every call, and exceptions thrown by the class's own constructor are not caught
    // here.
    @JsonIgnore
    @JsonbTransient
    public IMessageProcessHookIn getMessageProcessHookIn() throws RuntimeException {

        try {
            if (customClass == null || "".equals(customClass)) {
                return null;
            }

            Object o = Class.forName(customClass).newInstance();

            if (o instanceof IMessageProcessHookIn) {
                return (IMessageProcessHookIn) o;
            }

            return null;

        } catch (ClassNotFoundException ex) {
            logger.error(String.format("IMessageProcessHookIn Class \"%s\" not found.", customClass), ex);
        } catch (InstantiationException ex) {
            logger.error(String.format("Could not instantiate IMessageProcessHookIn class \"%s\"", customClass), ex);
        } catch (IllegalAccessException ex) {
            logger.error(String.format("Illegal Access on IMessageProcessHookIn class \"%s\"", customClass), ex);
        }

        return null;
    }

    @Override
    @JsonIgnore
    @JsonbTransient
    public org.dom4j.Element getXml() {
        // Starts from the base element named organization and appends fields as children; service
        // account settings, mail options, signing and certificate data are not written.
        org.dom4j.Element el = super.getBaseXml("organization");
        Dom4JUtil.addElement(el, "subject", subject);
        Dom4JUtil.addElement(el, "alias", alias);
        Dom4JUtil.addElement(el, "cssfile", cssFile);
        Dom4JUtil.addElement(el, "templates", String.valueOf(formTemplateCount));
        // Written as CDATA so markup in the footer is carried as literal text instead of being
        // escaped.
        Dom4JUtil.addCDATAElement(el, "footer", footer);
        Dom4JUtil.addElement(el, "is_enabled", String.valueOf(isEnabled));
        Dom4JUtil.addElement(el, "is_remote", String.valueOf(isRemoteTemplatesEnabled));
        // The endpoint element is appended only when an endpoint is set, which is why getXml(true)
        // may find nothing to remove.
        if (endpoint != null) {
            el.add(endpoint.getXml());
        }
        return el;
    }

    @JsonIgnore
    @JsonbTransient
    public org.dom4j.Element getXml(boolean hideEndpoint) {
        if (hideEndpoint) {
            org.dom4j.Element el = getXml();
            // no endpoint node exists when the endpoint is not set
            org.dom4j.Node endpointNode = el.selectSingleNode("endpoint");
            if (endpointNode != null) {
                endpointNode.detach();
            }
            return el;
        } else {
            return getXml();
        }
    }

    @Override
    public int compareTo(BaseDocument o) {

        if (o instanceof Organization) {
            // Orders by subject in String natural order, which is case-sensitive: "Zeta" sorts
            // before "alpha".
            return this.subject.compareTo(((Organization) o).getSubject());
        } else {
            return super.compareTo(o);
        }
    }
}
