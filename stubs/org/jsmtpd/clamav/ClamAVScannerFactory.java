// Stand-in for the clamd client library's factory: keeps the clamd address and timeout and creates scanners for them.
package org.jsmtpd.clamav;

public class ClamAVScannerFactory {

	private static String clamdHost = "localhost";
	private static int clamdPort = 3310;
	/** milliseconds */
	private static int connectionTimeout = 90000;

	public static void setClamdHost(String host) {
		clamdHost = host;
	}

	public static void setClamdPort(int port) {
		clamdPort = port;
	}

	/**
	 * @param timeout milliseconds, used for connecting and for each read of the answer
	 */
	public static void setConnectionTimeout(int timeout) {
		connectionTimeout = timeout;
	}

	public static ClamAVScanner getScanner() {
		return new ClamAVScanner(clamdHost, clamdPort, connectionTimeout);
	}
}
