/*
 * Represents an application form as an external document tied to a form template, with fee,
 * receipt and checkout settings held alongside. loadInstance reads the template id after the base
 * fields, while the fee, receipt and checkout fields are only set through setters. The XML output
 * adds only the template id, and getAsFormTemplateFile wraps this document's file name and stream
 * as a template file tagged DATA.
 */
package net.torterex.selfservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.util.Dom4JUtil;

import org.dom4j.Element;

public class ApplicationForm extends ExternalDocument
{
	private String formtemplateId;
	/**
	 * Defaults: auto checkout enabled, free to send, fee unpaid with amount 0; loadInstance does
	 * not read these from the row.
	 */
	protected boolean isAutoCheckOutDisabled = false;
	protected boolean isFreeToSend = true;
	protected boolean isFormFeePaid = false;
	protected double formFeeAmount = 0;
	protected String formFeeCurrency;
	protected FormReceipt receipt;
		
	@Override
	public void loadInstance(ResultSet rs) throws SQLException
	{
		// The base fields load first, then the template id from formtemplate_id.
		super.loadInstance( rs );
		formtemplateId = rs.getString( "formtemplate_id" );
	}
	
	public String getFormtemplateId()
	{
		return formtemplateId;
	}

	public void setFormtemplateId(String formtemplateId)
	{
		this.formtemplateId = formtemplateId;
	}
		
	public boolean isFreeToSend()
	{
		return isFreeToSend;
	}

	public void setFreeToSend(boolean isFreeToSend)
	{
		this.isFreeToSend = isFreeToSend;
	}

	public boolean isFormFeePaid()
	{
		return isFormFeePaid;
	}

	public void setFormFeePaid(boolean isFormFeePaid)
	{
		this.isFormFeePaid = isFormFeePaid;
	}

	public double getFormFeeAmount()
	{
		return formFeeAmount;
	}

	public void setFormFeeAmount(double formFeeAmount)
	{
		this.formFeeAmount = formFeeAmount;
	}
		
	public String getFormFeeCurrency()
	{
		return formFeeCurrency;
	}

	public void setFormFeeCurrency(String formFeeCurrency)
	{
		this.formFeeCurrency = formFeeCurrency;
	}
	
	public FormReceipt getReceipt()
	{
		return receipt;
	}

	public void setReceipt(FormReceipt receipt)
	{
		this.receipt = receipt;
	}	
	
	@JsonIgnore
	@JsonbTransient	
	public FormTemplateFile getAsFormTemplateFile()
	{
		FormTemplateFile ff = new FormTemplateFile();
		ff.setFilename(this.filename);
		ff.setStream(this.stream);
		ff.setTag(FormTemplateFile.Tag.DATA);
		return ff;
	}
	
	public boolean isAutoCheckOutDisabled()
	{
		return isAutoCheckOutDisabled;
	}

	public void setAutoCheckOutDisabled(boolean isAutoCheckOutDisabled)
	{
		this.isAutoCheckOutDisabled = isAutoCheckOutDisabled;
	}

	@Override
	@JsonIgnore
	@JsonbTransient	
	public Element getXml()
	{
		// Only the template id is added to the base XML; the fee, receipt and checkout fields do
		// not appear in it.
		Element el = super.getBaseXml("applicationform");
		Dom4JUtil.addElement(el, "formtemplate_id", this.formtemplateId);
		return el;
	}
}
