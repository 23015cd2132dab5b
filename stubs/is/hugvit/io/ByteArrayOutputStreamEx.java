// Stand-in for the host framework's byte array output stream.
package is.hugvit.io;

import java.io.ByteArrayOutputStream;

public class ByteArrayOutputStreamEx extends ByteArrayOutputStream {

	public ByteArrayOutputStreamEx(int size) {
		super(size);
	}

	/**
	 * A copy of the written bytes, exactly as long as the content.
	 */
	public byte[] getBuffer() {
		return toByteArray();
	}
}
