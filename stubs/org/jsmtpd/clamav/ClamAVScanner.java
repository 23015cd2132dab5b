// Stand-in for the clamd client library's scanner: sends a stream to clamd with the zINSTREAM command.
package org.jsmtpd.clamav;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ClamAVScanner {

	private static final int CHUNK_SIZE = 8192;

	private final String host;
	private final int port;
	private final int timeout;

	ClamAVScanner(String host, int port, int timeout) {
		this.host = host;
		this.port = port;
		this.timeout = timeout;
	}

	/**
	 * Sends the stream to clamd in chunks and reads its answer.
	 *
	 * @return true when clamd answers "stream: OK", false when it reports a signature FOUND
	 * @throws IOException when clamd cannot be reached, times out or answers anything else (e.g. an ERROR)
	 */
	public boolean performScan(InputStream in) throws IOException {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), timeout);
			socket.setSoTimeout(timeout);

			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.write("zINSTREAM\0".getBytes(StandardCharsets.US_ASCII));
			byte[] buffer = new byte[CHUNK_SIZE];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.writeInt(read);
				out.write(buffer, 0, read);
			}
			out.writeInt(0);
			out.flush();

			String answer = readAnswer(socket.getInputStream());
			if (answer.equals("stream: OK")) {
				return true;
			}
			if (answer.startsWith("stream: ") && answer.endsWith(" FOUND")) {
				return false;
			}
			throw new IOException("clamd at " + host + ":" + port + " answered: " + answer);
		} finally {
			socket.close();
		}
	}

	/**
	 * Reads the reply up to its terminating NUL (or the end of the connection).
	 */
	private String readAnswer(InputStream in) throws IOException {
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != 0) {
			answer.write(b);
		}
		return new String(answer.toByteArray(), StandardCharsets.US_ASCII).trim();
	}
}
