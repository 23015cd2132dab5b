package net.torterex.selfservice;

import java.util.Hashtable;
import java.util.List;

import net.torterex.selfservice.data.ApplicationForm;
import net.torterex.selfservice.data.Attachment;
import net.torterex.selfservice.exceptions.FormQueryException;

/**
 * Provides an interface to check if the template key matches that key and if it does, return the key values pairs that are specified to be editable. 
 * 
 */
public interface IFormQuery
{
	/**
	 * Checks appForm against templateKey. Per the interface doc, the editable key/value pairs
	 * apply only when the key matches.
	 */
	boolean search(ApplicationForm appForm, String templateKey) throws FormQueryException;
	/**
	 * A Hashtable rejects null keys and values, so a field with no value cannot be put in as null.
	 */
	Hashtable<String, String> getKeyValuePairs(ApplicationForm appForm) throws FormQueryException;
	List<Attachment> getAttachments(ApplicationForm appForm) throws FormQueryException;
	Hashtable<String, String> getKeyFields(ApplicationForm appForm) throws FormQueryException;
}
