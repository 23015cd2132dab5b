/*
 * Checks the SQL text that BaseDalc builds, through an empty anonymous subclass: an insert with
 * one placeholder per column, and an update that sets every column but the last and uses the last
 * as the key.
 */
package net.torterex.selfservice.dalc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The parameterised statement builders every dalc writes its rows with. */
public class SqlBuilderTest {

	private final BaseDalc dalc = new BaseDalc() {
	};

	@Test
	public void insertHasOnePlaceholderPerColumn() {
		assertEquals("INSERT INTO ss_metadata (metadata_id,datakey,datavalue) VALUES (?,?,?)",
				dalc.createInsertSQL("ss_metadata", new String[] { "metadata_id", "datakey", "datavalue" }));
	}

	@Test
	public void updateBindsTheLastColumnAsKey() {
		assertEquals("UPDATE ss_metadata SET is_deleted = ?, modified = ? WHERE metadata_id = ?",
				dalc.createUpdateSQL("ss_metadata", new String[] { "is_deleted", "modified", "metadata_id" }));
	}

	@Test(expected = IllegalArgumentException.class)
	public void updateNeedsAKeyAndAColumn() {
		// With a single column there is nothing left to set, so the builder throws
		// IllegalArgumentException.
		dalc.createUpdateSQL("ss_metadata", new String[] { "metadata_id" });
	}
}
