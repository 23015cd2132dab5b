package net.torterex.selfservice;

import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.exceptions.HookInException;

/**
 * This interface class is used to hook into the create, update, send or reference
 * other content processes within Go-Pro!. There are two sets of hook-in's (Non-Form
 * Cases & Form Cases) available and they all provide general, case information.
 * There are differences depending on the type of hook-in that is used. For extended
 * functionality the developer should create a class following the "CaseName"ProcessHookIn naming
 * convention and point to it from the case template (Case Types list). This can
 * then be used to implement custom functionality in the run time processes.
 * 
 * @see ICaseProcessHookIn 
 * 
 */
public interface IFormCaseProcessHookIn
{
	/**
	 * RecordAction is passed only to the send hooks. The save hooks below receive no indication of
	 * create versus update.
	 */
	enum RecordAction
	{
		CREATE, UPDATE;
	}

	/**
	 * Unlike ICaseProcessHookIn, the send hooks here also have overloads without a SubDocument.
	 */
	void doPreSave(FormCase caseObject) throws HookInException;
	
	void doPreSave(SubDocument subdocument, FormCase caseObject) throws HookInException;

	void doPostSave(FormCase caseObject) throws HookInException;
	
	void doPostSave(SubDocument subdocument, FormCase caseObject) throws HookInException;

	void doPreSend(FormCase caseObject, RecordAction action) throws HookInException;

	void doPreSend(SubDocument subdocument, FormCase caseObject, RecordAction action) throws HookInException;

	void doPostSend(FormCase caseObject, RecordAction action) throws HookInException;

	void doPostSend(SubDocument subdocument, FormCase caseObject, RecordAction action) throws HookInException;
}
