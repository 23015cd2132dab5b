package net.torterex.selfservice;

import net.torterex.selfservice.data.Case;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.exceptions.HookInException;

/**
 * This interface class is used to hook into the create, update, send or reference other content processes within Go-Pro!. There are
 * two sets of hook-in's (Non-Form Cases & Form Cases) available and they all provide general, case information. There are differences
 * depending on the type of hook-in that is used. For extended functionality the developer should create a class following the "CaseName"ProcessHookIn
 * naming convention and point to it from the case template (Case Types list). This can then be used to implement custom functionality
 * in the run time processes.
 * 
 * @see IFormCaseProcessHookIn
 * 
 */
public interface ICaseProcessHookIn
{
	
	/**
	 * Fires before database insert/update of data as it is sent from the front-end.
	 * 
	 * @param caseObject The Case object representing the case
	 * @throws HookInException
	 */
	void doPreSave(Case caseObject) throws HookInException;
	
	/**
	 * Fires before database insert/update of data as it is sent from the front-end.
	 * 
	 * @param subdocument The SubDocument object representing the document
	 * @param caseObject The Case object representing the case
	 * @throws HookInException
	 */
	void doPreSave(SubDocument subdocument, Case caseObject) throws HookInException;

	/**
	 * Fires after database insert/update of data as it is sent from the front-end.
	 * 
	 * @param caseObject The Case object representing the case
	 * @throws HookInException
	 */
	void doPostSave(Case caseObject) throws HookInException;
	
	/**
	 * Fires after database insert/update of data as it is sent from the front-end.
	 * 
	 * @param subdocument The SubDocument object representing the document
	 * @param caseObject The Case object representing the case
	 * @throws HookInException
	 */
	void doPostSave(SubDocument subdocument, Case caseObject) throws HookInException;

	/**
	 * Fires after saving is completed but before document has been deposited to queue or external agent service.
	 * 
	 * @param subdocument The SubDocument object representing the document
	 * @param caseObject The Case object representing the case
	 * @throws HookInException
	 */
	void doPreSend(SubDocument subdocument, Case caseObject) throws HookInException;

	/**
	 * Fires after document has been put in queue or sent to agent service. With agent services the hook in is only fired if the service
	 * returned a success message. If the event fails the hook in is not fired.
	 * 
	 * @param subdocument The SubDocument object representing the document
	 * @param caseObject The Case object representing the case
	 * @throws HookInException
	 */
	void doPostSend(SubDocument subdocument, Case caseObject) throws HookInException;
}
