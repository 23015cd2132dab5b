/*
 * A receipt that links a payment service provider to an application form id. The row constructor
 * reads only what BaseDocument reads, so both fields must be set through setters. getXml returns
 * null, so this type yields no XML element.
 */
package net.torterex.selfservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.json.bind.annotation.JsonbTransient;

import org.dom4j.Element;

public class FormReceipt extends BaseDocument {
    protected String applicationFormId;
    protected String paymentServiceProvider;

    public FormReceipt() {
    }

    /**
     * Neither applicationFormId nor paymentServiceProvider is read here; both stay null until set.
     */
    public FormReceipt(ResultSet rs) throws SQLException {
        super(rs);
    }

    public String getApplicationFormId() {
        return applicationFormId;
    }

    public void setApplicationFormId(String applicationFormId) {
        this.applicationFormId = applicationFormId;
    }

    public String getPaymentServiceProvider() {
        return paymentServiceProvider;
    }

    public void setPaymentServiceProvider(String paymentServiceProvider) {
        this.paymentServiceProvider = paymentServiceProvider;
    }

    @Override
    @JsonIgnore
    @JsonbTransient
    public Element getXml() {
        return null;
    }
}
