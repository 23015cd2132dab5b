// Stand-in for the host framework's object cache.
package is.hugvit.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache(size) keeps every entry put (size is only a hint), so configuration kept in it is never
 * lost. Cache(size, ttl) drops entries older than ttl seconds and the least recently used entry
 * when more than size are held.
 */
public class Cache {

	private final int size;
	private final long ttlMillis;
	private final LinkedHashMap<Object, Object[]> map = new LinkedHashMap<Object, Object[]>(16, 0.75f, true);

	public Cache(int size) {
		this.size = -1;
		this.ttlMillis = -1;
	}

	public Cache(int size, int ttl) {
		this.size = size;
		this.ttlMillis = ttl * 1000L;
	}

	public synchronized Object get(Object key) {
		Object[] entry = map.get(key);
		if (entry == null) {
			return null;
		}
		if (ttlMillis >= 0 && System.currentTimeMillis() - ((Long) entry[1]).longValue() > ttlMillis) {
			map.remove(key);
			return null;
		}
		return entry[0];
	}

	public synchronized void put(Object key, Object value) {
		map.put(key, new Object[] { value, Long.valueOf(System.currentTimeMillis()) });
		if (size > 0) {
			Iterator<Map.Entry<Object, Object[]>> it = map.entrySet().iterator();
			while (map.size() > size && it.hasNext()) {
				it.next();
				it.remove();
			}
		}
	}

	public synchronized void remove(Object key) {
		map.remove(key);
	}
}
