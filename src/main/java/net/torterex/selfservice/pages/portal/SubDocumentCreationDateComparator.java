/*
 * Orders sub-documents by creation date, newest first, by reversing the usual sign of the
 * comparison.
 */
package net.torterex.selfservice.pages.portal;

import java.util.Comparator;

import net.torterex.selfservice.data.SubDocument;

final class SubDocumentCreationDateComparator implements Comparator<SubDocument> {
	
	public int compare(SubDocument doc, SubDocument other) {
		// An older doc returns 1, so it sorts after the newer one. Equal dates return 0 and keep
		// their relative order under a stable sort.
		if (doc.getDateCreated()<other.getDateCreated()) {
			return 1;
		} else if (doc.getDateCreated()>other.getDateCreated()) {
			return -1;
		} else {
			return 0;
		}
	}
}
