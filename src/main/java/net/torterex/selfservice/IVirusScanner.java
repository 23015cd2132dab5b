package net.torterex.selfservice;

import java.util.Properties;

import net.torterex.selfservice.data.Attachment;
import net.torterex.selfservice.exceptions.VirusFoundException;
import net.torterex.selfservice.exceptions.VirusScannerException;

/**
 * The interface for implementing a virus scanner to be used together with Self Service.
 * 
 *
 */
public interface IVirusScanner {
	
	/**
	 * Sets host and port for the scanner.
	 * @param host
	 * @param port
	 * @param props
	 * @throws VirusScannerException
	 */
	public void setConfiguration(String host, Integer port, Properties props) throws VirusScannerException;

	/**
	 * Takes no arguments. The only configuration input on this interface is setConfiguration,
	 * which supplies host, port and properties.
	 */
	public void initialize() throws VirusScannerException ;
	
	/**
	 * Scans an attachment for the corresponding virus and throws a VirusFoundException if a virus is found.
	 * @param attachment
	 * @throws VirusFoundException
	 * @throws VirusScannerException
	 */
	public void scan(Attachment attachment) throws VirusFoundException, VirusScannerException;
}
