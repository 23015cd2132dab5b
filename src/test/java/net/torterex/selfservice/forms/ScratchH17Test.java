package net.torterex.selfservice.forms;

import net.torterex.selfservice.PortalServer.Browser;

import org.junit.Test;

public class ScratchH17Test {

	@Test
	public void explore() throws Exception {
		Browser admin = FormsData.admin();
		admin.postMultipart("/web/ss:translationfile", "translation-file", "", new byte[0], "language-id", "is", "is-enabled", "on", "template-id", "ABC");
		System.out.println("TF " + admin.status + "\n" + admin.body.replaceAll("(?s)<loc.*</loc>", ""));
	}
}
