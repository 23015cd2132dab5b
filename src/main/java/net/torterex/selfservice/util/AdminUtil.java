/*
 * Helpers for admin tasks: turning a typed day/month/year string into a Date, with the field order
 * chosen by the locale's language, and e-mailing error reports to the address in the
 * "web.webmaster" setting. The three-argument report adds the exception's stack trace to the body
 * and then passes it to the two-argument one, which sends it.
 */
package net.torterex.selfservice.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.communications.Messenger;
import net.torterex.selfservice.exceptions.CommunicationException;

import org.apache.log4j.Logger;

public class AdminUtil {

	private static final Logger logger = Logger.getLogger(AdminUtil.class);
	/**
	 * Used for non-English languages and when no locale is given; with four year letters,
	 * SimpleDateFormat reads two typed digits as that literal year rather than a recent century.
	 */
	private static final String dateFormatNormal = "dd/MM/yyyy";
	/**
	 * Month first with a two-digit year, which SimpleDateFormat places in a window around the time
	 * the parser was created.
	 */
	private static final String dateFormatEnglish = "MM/dd/yy";

	/**
	 * Parses user input to attempt to make sense of simple date strings.
	 * 
	 * @param s
	 * @param locale
	 * @return
	 */
	public static final Date parseDateString(String s, Locale locale) {
		if (!StringUtil.isValid(s)) {
			return null;
		}
		SimpleDateFormat sdf;
		try {
			// Any language code starting with "en" selects the month-first pattern, and the parser
			// is built with the given locale.
			if (locale != null && locale.getLanguage() != null) {
				String dateFormat = locale.getLanguage().startsWith("en") ? dateFormatEnglish : dateFormatNormal;

				sdf = new SimpleDateFormat(dateFormat, locale);
				Date date = sdf.parse(s);

				if (logger.isDebugEnabled()) {
					logger.debug(String.format("Using dateformat %s for language: %s", dateFormat, locale.getLanguage()));
					logger.debug("Parsed date: " + date.toGMTString());
				}
				return date;
			} else {
				SimpleDateFormat dfx = new SimpleDateFormat(dateFormatNormal);
				return dfx.parse(s);
			}

		} catch (ParseException ex) {
			// Parse failures are logged and return null, the same result as blank input, so
			// callers cannot tell the two apart.
			logger.error("Error parsing date: " + s, ex);
		}
		return null;
	}

	public static final void sendErrorReport(String subject, String body) throws CommunicationException {
		String adminEmail = SelfServiceEngine.getConfig("web.webmaster");
		// If the webmaster setting is missing or not a valid address, the report is dropped
		// without any error.
		if (StringUtil.isValidEmail(adminEmail)) {
			Messenger.sendEmailMessage(adminEmail, subject, body, false);
		}
	}

	public static final void sendErrorReport(String subject, String body, Exception ex) throws CommunicationException {
		if (ex != null) {
			// The stack trace is printed into a string and added to the body after a blank line.
			Writer result = new StringWriter();
			PrintWriter printWriter = new PrintWriter(result);
			ex.printStackTrace(printWriter);
			body += "\n\n";
			body += result.toString();
		}
		sendErrorReport(subject, body);
	}
}
