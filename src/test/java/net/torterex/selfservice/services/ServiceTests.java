package net.torterex.selfservice.services;

import net.torterex.selfservice.TestData;
import net.torterex.selfservice.data.GoProFormTemplate;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.gopro.RemoteGoPro;

/** The organisation and form templates of the service tests. */
final class ServiceTests {

	private static Organization organization;

	private ServiceTests() {
	}

	/**
	 * An organisation whose sent cases are queued for a back office (GoPro NET endpoint). It is not
	 * enabled, so the routing thread leaves its queue entries to the tests.
	 */
	static synchronized Organization organization() throws Exception {
		if (organization == null) {
			Organization org = TestData.newOrganization("Test Municipality", RemoteGoPro.GoPro.GOPRO_NET, "http://localhost/gopro/");
			org.setEnabled(false);
			organization = TestData.createOrganization(org);
		}
		return organization;
	}

	/** An unsaved version 1 form template of the organisation with the case flow New, In progress. */
	static GoProFormTemplate formTemplate(String subject) throws Exception {
		GoProFormTemplate ft = TestData.newFormTemplate(subject, "Permits", "v1", organization());
		TestData.setCaseFlow(ft, TestData.CASE_NEW, TestData.CASE_IN_PROGRESS);
		return ft;
	}
}
