// Stand-in for the host framework's byte array input stream (mark/reset and available() as in the JDK class).
package is.hugvit.io;

import java.io.ByteArrayInputStream;

public class ByteArrayInputStreamEx extends ByteArrayInputStream {

	public ByteArrayInputStreamEx(byte[] buf) {
		super(buf);
	}
}
