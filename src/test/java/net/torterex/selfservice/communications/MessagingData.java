package net.torterex.selfservice.communications;

import net.torterex.selfservice.TestData;
import net.torterex.selfservice.data.GoProFormTemplate;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.gopro.RemoteGoPro;

/** Users of every message channel, and the organisations and forms of the messaging and agent tests. */
public final class MessagingData {

	private static Organization organization;

	private MessagingData() {
	}

	/** A verified citizen reached by the given channel, with the e-mail username@example.com. */
	public static User citizen(String username, User.Communications channel, String mobile) throws Exception {
		User user = TestData.newCitizen(username);
		user.setCommunication(channel);
		user.setMobilephoneNumber(mobile);
		return TestData.createUser(user);
	}

	/** One organisation whose documents are picked up by hand (no routing queue). */
	public static synchronized Organization organization() throws Exception {
		if (organization == null) {
			organization = TestData.createOrganization(TestData.newOrganization("Messaging Town", RemoteGoPro.GoPro.BROKER_PICKUP, null));
		}
		return organization;
	}

	/** A new organisation routed to a back office (GoPro NET); the routing thread leaves it alone while it is disabled. */
	public static Organization routedOrganization(String subject, boolean enabled) throws Exception {
		Organization org = TestData.newOrganization(subject, RemoteGoPro.GoPro.GOPRO_NET, "http://localhost/gopro/");
		org.setEnabled(enabled);
		return TestData.createOrganization(org);
	}

	/** An unsaved version 1 form template of the organisation. */
	public static GoProFormTemplate template(String subject) throws Exception {
		return TestData.newFormTemplate(subject, "Permits", "v1", organization());
	}
}
