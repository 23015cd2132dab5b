package net.torterex.selfservice.servlets;

import java.io.Serializable;

/**
 * Progress of a running file upload. It is kept in the HTTP session under "LISTENER", where the
 * upload status request reads it.
 */
public class UploadListener implements Serializable {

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
}
