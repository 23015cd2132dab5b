// Stand-in for the host framework's id generator: 32 upper-case hexadecimal characters.
package is.hugvit.util;

import java.util.UUID;

public final class UID {

	private UID() {
	}

	public static String getUID() {
		return UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}
}
