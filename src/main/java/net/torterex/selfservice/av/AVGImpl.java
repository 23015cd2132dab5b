/*
 * Scans an attachment by writing its bytes to a temporary file and running an external AVG
 * command-line scanner on it through cmd /c, with a per-scan report file. setConfiguration
 * supplies the scanner path and the scan folder, initialize checks both, and only then can scan
 * work. The public scan turns the process exit code into a ReturnCode and then into a normal
 * return or an exception, and reads the report only for a virus hit. A stopped scan is retried,
 * each attempt using its own id and files. The temporary copy and the report are deleted after
 * every attempt.
 */
package net.torterex.selfservice.av;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import net.torterex.selfservice.IVirusScanner;
import net.torterex.selfservice.data.Attachment;
import net.torterex.selfservice.exceptions.VirusFoundException;
import net.torterex.selfservice.exceptions.VirusScannerException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class AVGImpl implements IVirusScanner {

	private static Logger logger = Logger.getLogger(AVGImpl.class);

	private String programPath;
	private String paramScanFolder;

	/**
	 * Values match the exit codes mapped one to one in the process-running scan method; any other
	 * exit code is an error there.
	 */
	private enum ReturnCode {
		OK (0), USERSTOP (1), ERROR (2), WARNING (3), PUPDETECTED (4), VIRUSDETECTED (5), PWDARCHIVE (6);

		private Integer code;
		ReturnCode (Integer code) {
			this.code = code;
		}
	}

	/**
	 * Only the two properties are read; hostname and port play no part here. A null config leaves
	 * both fields null, which initialize then rejects.
	 */
	@Override
	public void setConfiguration(String hostname, Integer port,
			Properties config) throws VirusScannerException {

		if (config != null) {
			programPath = config.getProperty("av.win.scanner");
			paramScanFolder = config.getProperty("av.win.param.folder");
		}
	}

	@Override
	public void initialize() throws VirusScannerException {

		// The scanner path must name an existing file, not a directory.
		if (programPath != null) {
			File file = new File(programPath);

			if (file.isDirectory()) {
				throw new VirusScannerException(
				"The given program path is invalid, is should point to a executable not folder path");
			}

			if (file.exists() == false) {
				throw new VirusScannerException(
				"The given program path is invalid, file not found at given path: "
				+ programPath);
			}
		}
		else {
			throw new VirusScannerException(
			"The config key \"av.win.scanner\" is missing from the configuration.");
		}

		// The scan folder must exist and be a directory, because attachment copies and reports are
		// written into it.
		if (paramScanFolder != null) {
			File folder = new File(paramScanFolder);

			if (folder.exists() == false || folder.isDirectory() == false) {
				throw new VirusScannerException(
				"The given folder path is invalid.  The folder must exist: "
				+ paramScanFolder);
			}
		}
		else {
			throw new VirusScannerException(
			"The config key \"av.win.param.folder\" is missing from the configuration.");
		}
	}

	@Override
	public void scan(Attachment att)
	throws VirusFoundException, VirusScannerException {
		// Starts with an interrupt count of zero.
		scan(att , 0); // interupt = firstime
	}

	/**
	 * Scan an attachment for virus, if the scan was stopped then executes the process again.
	 * Here will be checked every return value and reacted upon.
	 *
	 * @param att
	 * @param userInteruptCounter
	 * @throws VirusFoundException
	 * @throws VirusScannerException
	 */
	private void scan(Attachment att , int userInteruptCounter)
	throws VirusFoundException, VirusScannerException {

		// A fresh UUID per attempt keeps the report and copy names unique, so concurrent or
		// retried scans never share files.
		String scanId = UUID.randomUUID().toString();
		String reportfile = "scan-" + scanId + ".txt";

		// A missing attachment or byte array is an error here, not a silent pass.
		if (att == null || att.getStream() == null) {
			throw new VirusScannerException("Nothing to scan or empty file.");
		}

		try {
			// OK and WARNING fall through every branch below, so the method returns normally and
			// the file is accepted.
			ReturnCode returnCode = scan(att , scanId);

			if (ReturnCode.VIRUSDETECTED.equals(returnCode)) {

				File report = new File(paramScanFolder + "/" + reportfile);
				String result = readReport(report);

				// An empty result from readReport, for example a report shorter than five lines,
				// is treated as a scanner failure rather than an infection.
				if (result != null && result.equals("") == false) {
					throw new VirusFoundException(
							"The uploaded file is infected: " + result);
				} else {
					throw new VirusScannerException(
							"Anti virus scan failed, not report was written by AVG!");
				}

			} else if (ReturnCode.PUPDETECTED.equals(returnCode)) {

				throw new VirusScannerException(
				"The Virus scan detected Potentially Unwanted Program.");

			} else if (ReturnCode.USERSTOP.equals(returnCode)) {

				// try again
				if (userInteruptCounter < 5) {

					userInteruptCounter++;
					logger.debug("Return Code: Interupt: retry: " + userInteruptCounter);
					scan(att, userInteruptCounter);
				} else {
					throw new VirusScannerException(
					"The virus scan was stopped repeatedly, the file was not scanned.");
				}

			} else if (ReturnCode.PWDARCHIVE.equals(returnCode)) {

				throw new VirusScannerException(
				"The uploaded file is a password protected archive, file rejected.");

			} else if (ReturnCode.ERROR.equals(returnCode)) {

				throw new VirusScannerException(
				"The virus scan could not be executed, please inform webmaster.");
			}

		} catch (InterruptedException ex) {
			logger.debug("Virus Scan Thread was interupted ..");
			logger.error(ex);
			throw new VirusScannerException(ex);
		} catch (MalformedURLException ex) {
			throw new VirusScannerException(ex);
		} catch (IOException ex) {
			logger.error(ex);
			throw new VirusScannerException(ex);
		} finally {
			// Each attempt deletes its own report, including after a virus hit, once the report
			// has been read.
			new File(paramScanFolder + "/" + reportfile).delete();
		}
	}

	/**
	 * Scan an attachment for virus.
	 * command > cmd /c AVG_PATH /SCAN=FILE /REPORT=REPORTFILE /ARC
	 *
	 * @param att
	 * @param scanId
	 */
	private synchronized ReturnCode scan(Attachment att , String scanId)
	throws InterruptedException, VirusScannerException  {

		// Synchronized, so one instance runs one scanner process at a time.
		File file = null;
		int exitValue = -1;
		String reportfile = "scan-" + scanId + ".txt";

		try {
			// keep the uploaded name out of the path and the command line
			String safeName = String.valueOf(att.getFilename()).replaceAll("[^A-Za-z0-9._-]", "_");
			file = new File(paramScanFolder + "/" + scanId + "-" + safeName);
			FileUtils.writeByteArrayToFile(file, att.getStream());

			// Create the process via ProcessBuilder
			String[] commands = new String[6];
			commands[0] = "cmd";
			commands[1] = "/c";
			commands[2] = programPath;
			commands[3] = "/SCAN=" + file.getAbsolutePath();
			commands[4] = "/REPORT=" + paramScanFolder + "/" + reportfile;
			// The report path is built the same way as in the caller so it can be read and deleted
			// there.
			commands[5] = "/ARC";

			ProcessBuilder pb = new ProcessBuilder(commands);
			// Standard error is merged into standard output so a single read drains both.
			pb.redirectErrorStream(true);

			Process process = pb.start();

			// drain the merged console output so the process cannot block on a full pipe
			logger.debug("Scanner output: " + IOUtils.toString(process.getInputStream()));

			logger.debug("Starting process wait ..");

			exitValue = process.waitFor();

			logger.debug("Process finished: Exit value: " + exitValue);

			// wait for one second, to be sure the file writing is finished, else
			// problems reading the file.
			Thread.sleep(1000);

			switch (exitValue) {
			case 0 : return ReturnCode.OK;
			case 1 : return ReturnCode.USERSTOP;
			case 2 : return ReturnCode.ERROR;
			case 3 : return ReturnCode.WARNING;
			case 4 : return ReturnCode.PUPDETECTED;
			case 5 : return ReturnCode.VIRUSDETECTED;
			case 6 : return ReturnCode.PWDARCHIVE;
			// An exit code outside 0 to 6 ends the scan with an error.
			default : throw new VirusScannerException("Unexpected return code from AVG: " + exitValue);
			}

		} catch (IOException ex) {
			throw new VirusScannerException(ex);
		} finally {

			if (file != null) {
				try {
					// The attachment copy is always deleted; a failed delete turns into a
					// VirusScannerException.
					FileUtils.forceDelete(file);
				} catch (IOException e) {
					throw new VirusScannerException(e);
				}
			}
		}
	}

	/**
	 * Takes the fifth line of the report (counting from 1), splits it on spaces, drops the first
	 * token and joins the rest with single spaces, e.g. "file.txt Trojan horse" gives "Trojan
	 * horse". With fewer than five lines it returns an empty string.
	 */
	private synchronized String readReport(File report) throws IOException {

		// read report file
		List lines = FileUtils.readLines(report);
		Iterator it = lines.iterator();

		// get result line (line = 5)
		int lineCounter = 1;
		String scanResults = "";
		while (it.hasNext()) {
			String line = (String) it.next();
			if (lineCounter == 5) {
				scanResults = line;
			}
			lineCounter++;
		}

		// split values and filter output
		String[] results = StringUtils.split(scanResults, " ");
		String output = "";
		for (int i = 0; i < results.length; i++) {
			if (i != 0) {
				output += results[i] + " ";
			}
		}

		return output.trim();
	}
}
