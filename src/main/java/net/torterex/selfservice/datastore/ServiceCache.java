/*
 * Holds objects in one static map under string keys, shared by everyone in the process. add stores
 * an object, get returns it cast to the type the caller asks for, and contains and remove check
 * for or delete a key. synchronizedMap synchronizes each single map call, but a containsKey
 * followed by get or remove is made of two separate calls.
 */
package net.torterex.selfservice.datastore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ServiceCache {

	private static final Logger logger = Logger.getLogger(ServiceCache.class);
	private static Map<String,Object> cache=Collections.synchronizedMap(new HashMap<String,Object>());
	
	public static void add(String objectId, Object object){
		if(logger.isDebugEnabled()) {
			// When debug logging is on, object.getClass() is called, so a null object throws at
			// this point.
			logger.debug(String.format("Adding Object %s with key \"%s\" to the service cache.", object.getClass().getName(), objectId));
		}
		
		cache.put(objectId, object);
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T get(String objectId,Class<T>c){
		if(cache.containsKey(objectId)){
			if(logger.isDebugEnabled()) {
				logger.debug(String.format("Get Object %s with key \"%s\"from cache.", c.getName(), objectId));
			}
			
			// The cast is unchecked, so a wrong Class argument only fails later, at the caller's
			// assignment, with a ClassCastException.
			return (T) cache.get(objectId);
		}
		// null stands for an absent key, and a key stored with a null value also yields null.
		return null;
	}
	
	public static boolean contains(String objectId){
		return cache.containsKey(objectId);
	}
	
	public static boolean remove(String objectId){
		if(logger.isDebugEnabled()) {
			logger.debug(String.format("Requesting removal from cache. Object id \"%s\".", objectId));
		}
		
		if(cache.containsKey(objectId)){
			cache.remove(objectId);
			// Returns true only when the key was present before it was removed.
			return true;
		}
		return false;
	}
}
