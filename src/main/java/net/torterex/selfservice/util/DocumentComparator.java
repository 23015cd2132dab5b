/*
 * Holds Comparator implementations for sorting cases by response count, reference number, status
 * subject, title and completion date, and documents by creation or modification date. They are
 * non-static inner classes, so each one is created through an instance, e.g. new
 * DocumentComparator().new CaseTitleComparator().
 */
package net.torterex.selfservice.util;

import java.util.Comparator;

import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.StatusListItem;

public class DocumentComparator {
	
	/**
	 * Sorts by ascending response count, so a case with 2 responses comes before one with 5.
	 */
	public final class CaseResponseCountComparator implements Comparator<BaseCase>{
		public int compare(BaseCase doc, BaseCase other) {
			if(doc.getResponseCount() == other.getResponseCount())
				return 0;
				else if(doc.getResponseCount() > other.getResponseCount())
				return 1;
			else
				return -1;
		}
	}
	
	public final class ReferenceNumberComparator implements Comparator<BaseCase>{
		public int compare(BaseCase doc, BaseCase other) {
			return doc.getReferenceNumber().compareTo(other.getReferenceNumber());
		}
	}
	
	/**
	 * Orders by status subject. When either case has no status, the two are treated as equal.
	 */
	public final class CaseStatusComparator implements Comparator<BaseCase> {
		public int compare(BaseCase doc, BaseCase other) {
			StatusListItem docStatus = doc.getStatus();
			StatusListItem otherStatus = other.getStatus();
			
			if(docStatus != null && otherStatus != null)
				return docStatus.getSubject().compareTo(otherStatus.getSubject());
			else
				return 0;
		}
	}

	/**
	 * Compares titles ignoring case. Only when two titles differ just in letter case does it fall
	 * back to case-sensitive order, so "abc" and "ABC" get a fixed order with "ABC" first.
	 */
	public final class CaseTitleComparator implements Comparator<BaseCase>{
		public int compare(BaseCase doc, BaseCase other) {
			if(doc.getSubject().equalsIgnoreCase(other.getSubject())){
				return doc.getSubject().compareTo(other.getSubject());
			}else{
				return doc.getSubject().toUpperCase().compareTo(other.getSubject().toUpperCase());
			}
		}
	}
	
	/**
	 * Puts the newest completion date first: with dates 200 and 100, the case with 200 gets -1 and
	 * sorts ahead.
	 */
	public final class CaseCompletedDateComparator implements Comparator<BaseCase>{
		public int compare(BaseCase doc, BaseCase other) {
			if(doc.getDateCompleted() < other.getDateCompleted()){
				return 1;
				
			}else if(doc.getDateCompleted() > other.getDateCompleted()){
				return -1;
				
			}else{
				return 0;
			}
		}
	}
	
	/**
	 * Puts the newest creation date first, in the same way as the completed-date order.
	 */
	public final class DocumentCreationDateComparator implements Comparator<BaseDocument> {
	    public int compare(BaseDocument doc, BaseDocument other) {
	    	if(doc.getDateCreated() < other.getDateCreated()){
				return 1;
				
			}else if(doc.getDateCreated() > other.getDateCreated()){
				return -1;
				
			}else{
				return 0;
			}
	    }
	}
	
	/**
	 * Puts the most recently modified document first.
	 */
	public final class DocumentModifiedDateComparator implements Comparator<BaseDocument> {
	    public int compare(BaseDocument doc, BaseDocument other) {
	    	if(doc.getDateModified() < other.getDateModified()){
				return 1;
				
			}else if(doc.getDateModified() > other.getDateModified()){
				return -1;
				
			}else{
				return 0;
			}
	    }
	}
}
