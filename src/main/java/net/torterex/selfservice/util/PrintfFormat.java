package net.torterex.selfservice.util;

/**
 * A printf-style formatter for one argument, e.g. new PrintfFormat("Forms of %s").sprintf(name).
 */
public class PrintfFormat {

	private final String format;

	public PrintfFormat(String format) {
		this.format = format;
	}

	public String sprintf(Object arg) {
		return String.format(format, arg);
	}
}
