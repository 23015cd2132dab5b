/*
 * Static helpers over collections of BaseDocument. Two of them prune the collection in place
 * through its iterator, so the collection passed in must support removal; the other two only read
 * it. All four accept a null or empty collection.
 */
package net.torterex.selfservice.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.SubDocument;

public final class BaseDocumentUtil {

	/**
	 * Being static synchronized, these two methods lock the class object, so they never run at
	 * once; other code using the same list is not held off.
	 */
	public static final synchronized void removeDeletedDocuments(Collection<? extends BaseDocument> list) {
		if (list != null && list.size() > 0) {
			Iterator<? extends BaseDocument> it = list.iterator();
			while (it.hasNext()) {
				BaseDocument doc = it.next();
				if (doc.isDeleted()) {
					it.remove();
				}
			}
		}
	}

	public static final synchronized void filterSubdocuments(Collection<? extends BaseDocument> list) {
		if (list != null && list.size() > 0) {
			Iterator<? extends BaseDocument> it = list.iterator();
			while (it.hasNext()) {
				BaseDocument doc = it.next();
				if (!(doc instanceof SubDocument)) {
					it.remove();
				}
			}
		}
	}

	/**
	 * Always returns a new Vector, in iteration order, and an empty one for a null or empty list.
	 */
	public static final Vector<String> getCollectionIds(Collection<? extends BaseDocument> list) {
		Vector<String> v = new Vector<String>();

		if (list != null && list.size() > 0) {
			for (BaseDocument doc : list) {
				v.add(doc.getId());
			}
		}
		return v;
	}

	public static final BaseDocument getDocumentFromList(String documentId, Collection<? extends BaseDocument> list) {
		if (list == null) {
			return null;
		}

		for (BaseDocument doc : list) {
			// The first match in iteration order is returned; with no match the result is null.
			if (doc.getId().equals(documentId)) {
				return doc;
			}
		}
		return null;
	}
}
