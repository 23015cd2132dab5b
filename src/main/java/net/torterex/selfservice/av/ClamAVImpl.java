/*
 * Scans attachments by streaming their bytes to a ClamAV daemon through the jsmtpd client.
 * setConfiguration stores the host, optional port and optional timeout, initialize pushes them to
 * the scanner factory and obtains a scanner, and scan uses it.
 */
package net.torterex.selfservice.av;

import java.io.ByteArrayInputStream;
import java.util.Properties;

import net.torterex.selfservice.IVirusScanner;
import net.torterex.selfservice.data.Attachment;
import net.torterex.selfservice.exceptions.VirusFoundException;
import net.torterex.selfservice.exceptions.VirusScannerException;

import org.jsmtpd.clamav.ClamAVScanner;
import org.jsmtpd.clamav.ClamAVScannerFactory;

public final class ClamAVImpl implements IVirusScanner {
	private String clamhost;
	/**
	 * 3310 is used when no port is supplied.
	 */
	private int clamport = 3310;
	private int timeout = 0; // connection timeout
	
	private ClamAVScanner scanner;


	
	@Override
	public void setConfiguration(String hostname, Integer port,
			Properties config) throws VirusScannerException {

		this.clamhost = hostname;
		if (port != null) {
			this.clamport = port;
		}
		
		if (config.containsKey("av.timeout")) {
			try {
				// An unparsable timeout is ignored, leaving 0, which means no timeout is passed to
				// the factory.
				timeout = Integer.parseInt(config.getProperty("av.timeout"));
			} catch (Exception ex) {}
		}
	}

	@Override
	public void initialize() throws VirusScannerException {

		if (clamhost == null || clamhost.equals("")) {
			throw new VirusScannerException("The ClamAV hostname is not set!");
		}

		// Host, port and timeout are set on the factory class before the scanner is created.
		ClamAVScannerFactory.setClamdHost(clamhost);
		ClamAVScannerFactory.setClamdPort(clamport);
		
		if (timeout > 0) {
			ClamAVScannerFactory.setConnectionTimeout(timeout);
		}

		scanner = ClamAVScannerFactory.getScanner();
	}

	@Override
	public void scan(Attachment att) throws VirusFoundException,
			VirusScannerException {

		// A null attachment or null byte array returns without scanning or raising an error.
		if (att != null && att.getStream() != null) {

			try {
				ByteArrayInputStream baos = new ByteArrayInputStream(att.getStream());
				boolean isClean = scanner.performScan(baos);

				if (!isClean)
					throw new VirusFoundException("The file " + att.getFilename() + " contains a virus!");

			} catch (VirusFoundException ex) {
				// A virus result passes through unchanged; every other failure is wrapped as a
				// scanner error.
				throw ex;
			} catch (Exception ex) {
				throw new VirusScannerException(ex);
			}
		}
	}
}
