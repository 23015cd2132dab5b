// Stand-in for the broker client library's ErrorType: why a routing failed.
package net.torterex.broker.client.data;

public class ErrorType {
	private String subject;
	private String stacktrace;

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getStacktrace() {
		return stacktrace;
	}

	public void setStacktrace(String stacktrace) {
		this.stacktrace = stacktrace;
	}
}
