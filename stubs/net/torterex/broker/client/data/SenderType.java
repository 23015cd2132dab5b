// Stand-in for the broker client library's SenderType: who sends a routing slip.
package net.torterex.broker.client.data;

public class SenderType {
	private String email;
	private String endpointKey;
	private String name;

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEndpointKey() {
		return endpointKey;
	}

	public void setEndpointKey(String endpointKey) {
		this.endpointKey = endpointKey;
	}

	public void setName(String name) {
		this.name = name;
	}
}
