// Stand-in for the SMS gateway (ITextMessageProvider): each message is appended as a line to the file that the "sms" config section names.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.Properties;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.communications.ITextMessageProvider;
import net.torterex.selfservice.exceptions.MessageException;

import org.apache.log4j.Logger;

/**
 * Appends "receiver TAB message" to the file named by the property <code>sms.file</code>. Backslash,
 * tab, carriage return and line feed in a field are written as \\, \t, \r and \n, so each message
 * stays one line.
 */
public class TextMessageProvider implements ITextMessageProvider {

	public static final String FILE_KEY = "sms.file";

	private static final Logger logger = Logger.getLogger(TextMessageProvider.class);

	private String file;

	public String getInfo() {
		return "SMS gateway stand-in writing messages to a file";
	}

	public void setProperties(Properties props) throws SelfServiceException {
		file = props.getProperty(FILE_KEY);
	}

	public void sendMessage(String receiver, String message) throws MessageException {
		if (file == null || file.trim().length() == 0) {
			throw new MessageException("No " + FILE_KEY + " set in the sms config section");
		}
		try {
			appendLine(file, escape(receiver) + "\t" + escape(message));
			logger.debug("SMS written for " + receiver);
		} catch (IOException ex) {
			throw new MessageException("Error writing SMS to " + file, ex);
		}
	}

	/**
	 * Appends one line (UTF-8) to the file, creating it when missing.
	 */
	static void appendLine(String file, String line) throws IOException {
		synchronized (TextMessageProvider.class) {
			Files.write(Paths.get(file), Collections.singletonList(line), StandardCharsets.UTF_8,
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
	}

	static String escape(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\r", "\\r").replace("\n", "\\n");
	}
}
