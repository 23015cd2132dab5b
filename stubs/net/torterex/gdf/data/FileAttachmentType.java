// Stand-in for the back office client library's FileAttachmentType: a file's bytes and description.
package net.torterex.gdf.data;

/**
 * Holds file bytes with name, MIME type, encoding and a separately set size.
 */
public class FileAttachmentType {
	private byte[] _stream;
	private String _fileName;
	private long _fileSize;
	private String _mimeType;
	private String _encoding;

	public byte[] getStream() {
		return _stream;
	}

	public void setStream(byte[] stream) {
		_stream = stream;
	}

	public String getFileName() {
		return _fileName;
	}

	public void setFileName(String fileName) {
		_fileName = fileName;
	}

	public long getFileSize() {
		return _fileSize;
	}

	public void setFileSize(long fileSize) {
		_fileSize = fileSize;
	}

	public String getMimeType() {
		return _mimeType;
	}

	public void setMimeType(String mimeType) {
		_mimeType = mimeType;
	}

	public void setEncoding(String encoding) {
		_encoding = encoding;
	}
}
