/*
 * Models a case subdocument that can require signatures. loadInstance reads the signing flags from
 * a database row after the inherited fields, and getXml renders the base XML under a subdocument
 * root plus one signer element per listed user. Completion comes from the metadata rather than the
 * stored flags: each non-deleted Signature.Instance entry counts as a completed signature by its
 * user, while Signing.MinNum and Signing.Deadline entries supply the required count and the
 * deadline.
 */
package net.torterex.selfservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.util.Dom4JUtil;
import net.torterex.selfservice.util.LocaleUtil;

import org.dom4j.Element;

public class Attachment extends ExternalDocument {
	private boolean isSigned = false, isSignaturePending = false;
	private java.util.List<User>       signerList = new ArrayList<>();
	private int miniumSigner = 0;
	
	@Override
	public void loadInstance(ResultSet rs) throws SQLException {
		// The base row is read first so the signing columns are layered on top; any value other
		// than 1 in either column reads as false.
		super.loadInstance(rs);
		isSigned = rs.getInt("is_signed")==1;
		isSignaturePending = rs.getInt("is_signaturepending")==1;
	}

	public boolean isSigned() {
		return isSigned;
	}

	public void setSigned(boolean isSigned) {
		this.isSigned = isSigned;
	}
	
	public boolean isSignaturePending() {
		return isSignaturePending;
	}

	public void setSignaturePending(boolean isSignaturePending) {
		this.isSignaturePending = isSignaturePending;
	}
	
	public java.util.List<User> getSignerList() {
		return signerList;
	}

	public void setSignerList(java.util.List<User> signerList) {
		this.signerList = signerList;
	}

	/**
	 * A Signing.MinNum metadata entry overrides the stored field, so setMiniumSigner only matters
	 * when no such entry exists; a non-numeric entry throws NumberFormatException.
	 */
	public int getMiniumSigner() {
		MetaData m = this.getMetaDataByKey("Signing.MinNum");
		if (m!=null) {
			return Integer.parseInt(m.getValue());
		}
		return miniumSigner;
	}

	public void setMiniumSigner(int miniumSigner) {
		this.miniumSigner = miniumSigner;
	}

	@Override
	@JsonIgnore @JsonbTransient
	public Element getXml() {
		Element el = super.getBaseXml("subdocument");
		Dom4JUtil.addElement(el, "is_signed", String.valueOf(isSigned));
		Dom4JUtil.addElement(el, "is_signature_pending", String.valueOf(isSignaturePending));
		// Signers and the deadline are written only when signerList is non-empty; a user is marked
		// completed when a Signature.Instance entry carries that user's id, e.g. users u1 and u2
		// with one entry by u2 give u1 completed=false and u2 completed=true with its date.
		if (!signerList.isEmpty()) {
			java.util.List<Signer> tempList = this.getCompletedSigners();
			for (User u : signerList) {
				Element si = el.addElement("signer");
				si.addAttribute("id", u.getId());
				Dom4JUtil.addElement(si, "name", u.getFullname());
				Dom4JUtil.addElement(si, "email", u.getEmail());
				Signer s = this.getSigner(tempList, u.getId());
				if (s!=null) {
					Dom4JUtil.addElement(si, "completed", "true");
					Dom4JUtil.addElement(si, "date", LocaleUtil.formatDate(s.date.getTime()));
				} else {
					Dom4JUtil.addElement(si, "completed", "false");
				}
			}
			MetaData mdeadline = this.getMetaDataByKey("Signing.Deadline");
			if (mdeadline!=null) Dom4JUtil.addElement(el, "deadline", LocaleUtil.formatDate(Long.valueOf(mdeadline.getValue())));
		}
		return el;
	}
	
	public boolean isSigningCompleted() {
		java.util.List<Signer> completedList = this.getCompletedSigners();
		// With the default minimum of 0 this is true even when no signature exists; with
		// Signing.MinNum 2 and two non-deleted entries it is true.
		return completedList.size()>=this.getMiniumSigner();
	}

	private Signer getSigner(java.util.List<Signer> list, String userId) {
		for (Signer s : list) if (s.id.equals(userId)) return s;
		return null;
	}
	private java.util.List<Signer> getCompletedSigners() {
		java.util.List<Signer> list = new ArrayList<>();
		for (MetaData m : this.getMetadata()) if ("Signature.Instance".equals(m.getKey()) && !m.isDeleted()) {
			Signer s = new Signer(m.getUserId(), null, Long.valueOf(m.getDateCreated()));
			list.add(s);
		}
		return list;
	}
	private class Signer { private String id; private String name; private Date date; public Signer(String id, String name, long stamp) { this.id=id; this.name=name; date=new Date(stamp); }}
}
