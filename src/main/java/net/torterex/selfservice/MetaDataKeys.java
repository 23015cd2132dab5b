/*
 * Holds string constants used as document signing metadata keys: the signer list, minimum signer
 * count, deadline, request, requester name, instance and completion flag, plus a fixed task
 * category identifier.
 */
package net.torterex.selfservice;

public class MetaDataKeys {

	// Keys only
	public final static String DOCUMENT_SIGNATURE_SIGNERSLIST = "Signing.Signers";
	public final static String DOCUMENT_SIGNATURE_MINIMUM_SIGNERS = "Signing.MinNum";
	public final static String DOCUMENT_SIGNATURE_DEADLINE = "Signing.Deadline";
	public final static String DOCUMENT_SIGNATURE_REQUEST = "Signature.Request";
	public final static String DOCUMENT_SIGNATURE_REQUESTEDBY_NAME = "Signature.RequestedBy";
	public final static String DOCUMENT_SIGNATURE_INSTANCE = "Signature.Instance";
	public final static String DOCUMENT_SIGNATURE_COMPLETED = "Signing.Completed";

	public final static String TASK_SIGNATURE_CATEGORY = "06A67334D7FF5D60000001530DA2CE90";

}
