// Stand-in for the back office client library's MemoType: a memo (form type 1028) under a case or folder.
package net.torterex.gdf.data;

import java.util.Date;

public class MemoType extends ResponseDocumentType {
	private Date _completedDate;

	public void setCompletedDate(Date completedDate) {
		_completedDate = completedDate;
	}
}
