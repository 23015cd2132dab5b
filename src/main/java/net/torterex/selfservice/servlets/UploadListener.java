package net.torterex.selfservice.servlets;

import java.io.Serializable;

import org.apache.commons.fileupload.ProgressListener;

/**
 * Progress of a running file upload, fed by the upload parser as it reads the request. It is kept
 * in the HTTP session under "LISTENER", where the upload status request reads it.
 */
public class UploadListener implements ProgressListener, Serializable {

	private static final long serialVersionUID = 1L;

	private volatile long bytesRead = 0;

	private volatile long contentLength = 0;

	public UploadListener() {
	}

	public long getBytesRead() {
		return bytesRead;
	}

	public long getContentLength() {
		return contentLength;
	}

	public void update(long bytesRead, long contentLength, int items) {
		this.bytesRead = bytesRead;
		this.contentLength = contentLength;
	}
}
