// Stand-in for the back office client library's ExternalDocumentType: a file document (form type 1025) under a case or folder.
package net.torterex.gdf.data;

import java.util.Date;

public class ExternalDocumentType extends ResponseDocumentType {
	private Date _originalDate;
	private int _numberOfVersions;
	private ExternalDocumentVersionType _currentVersion;

	public void setOriginalDate(Date originalDate) {
		_originalDate = originalDate;
	}

	public void setNumberOfVersions(int numberOfVersions) {
		_numberOfVersions = numberOfVersions;
	}

	public ExternalDocumentVersionType getCurrentVersion() {
		return _currentVersion;
	}

	public void setCurrentVersion(ExternalDocumentVersionType currentVersion) {
		_currentVersion = currentVersion;
	}
}
