package net.torterex.selfservice.pdf;

import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.User;

/**
 * Document information written into the PDF files FOPTransformer makes.
 */
public class PDFProperties {

	private static final String DEFAULT_PRODUCER = "Self Service";

	private String producer = DEFAULT_PRODUCER;

	private String creator = DEFAULT_PRODUCER;

	private String title;

	private String subject;

	private String author;

	private String keywords;

	public PDFProperties() {
	}

	/**
	 * @return properties for the PDF of a form case: the case subject as title and subject, the
	 *         user's full name as author and the case reference number as keywords
	 */
	public static PDFProperties getInstance(User user, FormCase fc) {
		PDFProperties props = new PDFProperties();
		props.author = user.getFullname();
		props.title = fc.getSubject();
		props.subject = fc.getSubject();
		props.keywords = fc.getReferenceNumber();
		return props;
	}

	public String getProducer() {
		return producer;
	}

	public String getCreator() {
		return creator;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getAuthor() {
		return author;
	}

	public String getKeywords() {
		return keywords;
	}
}
