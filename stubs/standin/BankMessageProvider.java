// Stand-in for the bank mailbox (IBankMessageProvider): messages and registrations are appended as lines to the file that the "bank" config section names.
package standin;

import java.io.IOException;
import java.util.Properties;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.communications.IBankMessageProvider;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.exceptions.MessageException;

import org.apache.log4j.Logger;

/**
 * Appends to the file named by the property <code>bank.file</code> one line per call, fields
 * separated by tabs and escaped as in {@link TextMessageProvider}:
 * <ul>
 * <li><code>message TAB username TAB accountNo TAB message</code></li>
 * <li><code>registration TAB username TAB idnumber TAB password</code>: the registration puts the
 * user's (generated) password in the user's bank mailbox.</li>
 * </ul>
 */
public class BankMessageProvider implements IBankMessageProvider {

	public static final String FILE_KEY = "bank.file";

	private static final Logger logger = Logger.getLogger(BankMessageProvider.class);

	private String file;

	public String getInfo() {
		return "Bank mailbox stand-in writing messages to a file";
	}

	public void setProperties(Properties props) throws SelfServiceException {
		file = props.getProperty(FILE_KEY);
	}

	public void sendMessage(String username, String accountNo, String message) throws MessageException {
		write("message", username, accountNo, message);
		logger.debug("Bank message written for " + username);
	}

	public void sendRegistrationMessage(User user) throws MessageException {
		write("registration", user.getUsername(), user.getIdNumber(), user.getPassword());
		logger.debug("Bank registration written for " + user.getUsername());
	}

	private void write(String kind, String a, String b, String c) throws MessageException {
		if (file == null || file.trim().length() == 0) {
			throw new MessageException("No " + FILE_KEY + " set in the bank config section");
		}
		try {
			TextMessageProvider.appendLine(file, kind + "\t" + TextMessageProvider.escape(a) + "\t"
					+ TextMessageProvider.escape(b) + "\t" + TextMessageProvider.escape(c));
		} catch (IOException ex) {
			throw new MessageException("Error writing bank message to " + file, ex);
		}
	}
}
