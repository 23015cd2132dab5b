package net.torterex.selfservice.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.data.User;

import org.junit.Test;

/**
 * The pure rules the jobs rest on: password hashing and the legacy upgrade check, reference
 * numbers and the captcha sum check.
 */
public class PureRulesTest {

	@Test
	public void passwordHashesAndLegacyUpgradeCheck() throws Exception {
		User user = new User();
		user.setPassword(PBKDF2PasswordUtil.hashPassword("Secret-1"));
		assertTrue(PBKDF2PasswordUtil.isValid(user.getPassword()));
		assertTrue(PBKDF2PasswordUtil.matchesPassword("Secret-1", user));
		assertFalse(PBKDF2PasswordUtil.matchesPassword("Secret-2", user));

		// a legacy hash fails the current check and passes the legacy one, so login upgrades it
		user.setPassword(PasswordUtil.encryptPassword("Secret-1"));
		assertFalse(PBKDF2PasswordUtil.isValid(user.getPassword()));
		assertFalse(PBKDF2PasswordUtil.matchesPassword("Secret-1", user));
		assertTrue(PasswordUtil.matchesPassword("Secret-1", user));
		assertFalse(PasswordUtil.matchesPassword("Secret-2", user));
	}

	@Test
	public void referenceNumbersFollowTheConfiguredSequence() {
		String month = new SimpleDateFormat("yyMM").format(new Date());
		SelfServiceEngine.removeFromCache("web.casenumber.format");
		assertEquals("S" + month + "-0007", ReferenceNumberGenerator.createReferenceNumber(7));

		SelfServiceEngine.addToCache("web.casenumber.format", "REF-{N:6}");
		try {
			assertEquals("REF-000042", ReferenceNumberGenerator.createReferenceNumber(42));
			// a counter wider than the pad is kept whole
			assertEquals("REF-1234567", ReferenceNumberGenerator.createReferenceNumber(1234567));
		} finally {
			SelfServiceEngine.removeFromCache("web.casenumber.format");
		}
	}

	@Test
	public void captchaAcceptsOnlyTheSum() throws Exception {
		SimpleMathCaptcha captcha = new SimpleMathCaptcha();
		String challenge = captcha.getChallenge();
		int accepted = 0;
		for (int answer = 0; answer <= 20; answer++) {
			if (captcha.verify(String.valueOf(answer), challenge)) {
				accepted++;
			}
		}
		assertEquals(1, accepted);
		assertFalse(captcha.verify("two", challenge));
	}
}
