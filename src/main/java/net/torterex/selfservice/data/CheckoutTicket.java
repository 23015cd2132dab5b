/*
 * Records one checkout of a document by a user. New tickets get an id from UID.getUID and the
 * current time as checkout time, while stored tickets are read from a row. A check-in time of 0
 * means the document is still checked out, and isCheckedIn and isCheckedOut both test that value.
 */
package net.torterex.selfservice.data;

import is.hugvit.util.UID;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

public class CheckoutTicket {
	private String ticketId;
    private String documentId;
    private String userId;
	private String checkedOutByUser = null;
    private long dateCheckedOut;
    /**
     * 0 means not checked in; the ResultSet constructor leaves it at 0 when the checkin column is
     * NULL.
     */
    private long dateCheckedIn;
	/**
	 * Not read from the row; it stays false until setCheckoutSuccess is called.
	 */
	private boolean checkoutSuccess = false;

    /**
     * Leaves documentId and userId null until their setters are called.
     */
    public CheckoutTicket() {
        ticketId = UID.getUID();
        dateCheckedOut = new Date().getTime();
    }

	public CheckoutTicket(String documentId, String userId) {
		this.ticketId = UID.getUID();
        this.documentId = documentId;
		this.userId = userId;
		this.dateCheckedOut = new Date().getTime();
	}

	public CheckoutTicket(ResultSet rs) throws SQLException {
		this.ticketId = rs.getString("ticket_id");
        this.documentId = rs.getString("document_id");
        this.userId = rs.getString("user_id");
		this.dateCheckedOut = rs.getTimestamp("checkout").getTime();
		Timestamp tsCheckedIn = rs.getTimestamp("checkin");
        if(tsCheckedIn != null)
            this.dateCheckedIn = tsCheckedIn.getTime();
	}

	public String getTicketId() {
		return ticketId;
	}

	public String getDocumentId() {
		return documentId;
	}

    public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	public String getUserId() {
		return userId;
	}

    public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getCheckedOutByUser() {
		return checkedOutByUser;
	}

	public void setCheckedOutByUser(String checkedOutByUser) {
		this.checkedOutByUser = checkedOutByUser;
	}

	public long getDateCheckedOut() {
		return dateCheckedOut;
	}

	public long getDateCheckedIn() {
		return dateCheckedIn;
	}

	public void setDateCheckedIn(long dateCheckedIn) {
		this.dateCheckedIn = dateCheckedIn;
	}

    public boolean isCheckedIn() {
        // For any non-negative time exactly one of isCheckedIn and isCheckedOut is true: 0 means
        // checked out and a positive time means checked in.
        return dateCheckedIn > 0;
    }

    /**
     * If the ticket has not been checked in yet.
     */
    public boolean isCheckedOut() {
        return dateCheckedIn == 0;
    }

	public boolean isCheckoutSuccess() {
		return checkoutSuccess;
	}

	public void setCheckoutSuccess(boolean checkoutSuccess) {
		this.checkoutSuccess = checkoutSuccess;
	}
}
