/*
 * Keyword, listing and metadata searches over stored documents are run by turning a filter into
 * per-type SearchDalc queries and merging the results into one list. Keyword search and plain
 * listing first widen abstract types in the filter into concrete ones, then loop over the types
 * and call the DALC method that matches each. Keyword results are then pruned in memory by
 * deletion status and creation date. Metadata search maps matching ids back to objects, with users
 * and companies fetched through the user engine. SQL and user exceptions are wrapped in
 * SelfServiceException.
 */
package net.torterex.selfservice.impl;

import is.hugvit.bird.jaas.security.BirdUserPrincipal;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import net.torterex.selfservice.EngineFactory;
import net.torterex.selfservice.IConfigEngine;
import net.torterex.selfservice.ISearchEngine;
import net.torterex.selfservice.IUserEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.dalc.SearchDalc;
import net.torterex.selfservice.data.ApplicationForm;
import net.torterex.selfservice.data.Attachment;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.Case;
import net.torterex.selfservice.data.Company;
import net.torterex.selfservice.data.CompletedFormDocument;
import net.torterex.selfservice.data.Email;
import net.torterex.selfservice.data.ExternalDocument;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.Memo;
import net.torterex.selfservice.data.Message;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.exceptions.UserException;
import net.torterex.selfservice.filters.DocumentFilter;
import net.torterex.selfservice.filters.DocumentSearchFilter;
import net.torterex.selfservice.filters.MetaDataSearchFilter;
import net.torterex.selfservice.util.BaseDocumentUtil;
import net.torterex.selfservice.util.StringUtil;

public class SearchImpl extends BaseImpl implements ISearchEngine {

	/**
	 * Shared by every search call; created once in initialize and never replaced.
	 */
	protected SearchDalc dalc;
	protected IConfigEngine configEngine;
	protected IUserEngine userEngine;

	/**
	 * Setup runs in the constructor, so the DALC and both engines are ready as soon as an instance
	 * exists.
	 */
	public SearchImpl() throws SelfServiceException {
		initialize();
	}

	@Override
	protected void initialize() throws SelfServiceException {
		// Base setup runs before this class creates its own collaborators.
		super.initialize();
		this.dalc = new SearchDalc();
		this.configEngine = EngineFactory.getConfigEngine();
		this.userEngine = EngineFactory.getUserEngine();
	}

	

	/**
	 * Does the actual searching.
	 * 
	 * @param filter
	 *            the search filter.
	 * @return Returns a list of documents that match the search criteria.
	 * 
	 * @throws SelfServiceException
	 */
	@Override
	public List<BaseDocument> searchDocuments(DocumentSearchFilter filter) throws SelfServiceException {
		throwIfNull(filter, "Search filter cannot be null");
		// The caller's user id is passed to the memo, email, case, external-document and message
		// searches, but not to the form-template search.
		BirdUserPrincipal userContext = getUserContext();

		// An empty type list is an error, not an empty result.
		if (filter.getDocumentTypes().size() == 0)
			throw new SelfServiceException("No Document Types have been specified.");

		// A null keyword and an empty keyword are both rejected.
		if (filter.getSearchKeyword() == null || "".equals(filter.getSearchKeyword()))
			throw new SelfServiceException("No search keyword has been set.");

		// The filter passed in is changed in place, so the caller's filter keeps the added types
		// after the call.
		if (filter.getDocumentTypes().contains(BaseCase.class)) {
			filter.addDocumentType(Case.class);
			filter.addDocumentType(FormCase.class);
		}

		// This block adds ExternalDocument, so it must stay before the ExternalDocument block: a
		// filter holding only SubDocument ends up with Memo, ExternalDocument, Email,
		// ApplicationForm, Attachment and CompletedFormDocument.
		if (filter.getDocumentTypes().contains(SubDocument.class)) {
			filter.addDocumentType(Memo.class);
			filter.addDocumentType(ExternalDocument.class);
			filter.addDocumentType(Email.class);
		}

		if (filter.getDocumentTypes().contains(ExternalDocument.class)) {
			filter.addDocumentType(ApplicationForm.class);
			filter.addDocumentType(Attachment.class);
			filter.addDocumentType(CompletedFormDocument.class);
		}

		List<BaseDocument> resultList = new ArrayList<BaseDocument>();
		try {
			// Abstract types such as BaseCase, SubDocument and ExternalDocument match no branch
			// and add nothing; their concrete types were added above.
			for (Class<? extends BaseDocument> clazz : filter.getDocumentTypes()) {
				if (clazz.equals(Memo.class)) {
					List<Memo> memoList = dalc.searchMemos(filter, userContext.getUserId());
					resultList.addAll(memoList);
				} else if (clazz.equals(Email.class)) {
					List<Email> emailList = dalc.searchEmails(filter, userContext.getUserId());
					resultList.addAll(emailList);
				} else if (clazz.equals(FormTemplate.class)) {
					List<FormTemplate> templateList = dalc.searchFormTemplates(filter);
					// Templates are linked to organizations only when some were found, which
					// avoids loading the organization list and mapping for nothing.
					if (templateList.size() > 0)
						processFormTemplates(templateList);
					resultList.addAll(templateList);
				} else if (clazz.equals(Case.class) || clazz.equals(FormCase.class)) {
					// Case and FormCase share one query; the class argument decides which kind is
					// returned.
					List<BaseCase> caseList = dalc.searchCases(filter, clazz, userContext.getUserId());
					resultList.addAll(caseList);
				} else if (clazz.equals(ApplicationForm.class) || clazz.equals(Attachment.class)
						|| clazz.equals(CompletedFormDocument.class)) {
					List<ExternalDocument> externalList = dalc.searchExternalDocuments(filter, clazz, userContext
							.getUserId());
					resultList.addAll(externalList);
				} else if (clazz.equals(Message.class)) {
					List<Message> messageList = dalc.searchMessages(filter, userContext.getUserId());
					resultList.addAll(messageList);
				}
			}

			// Prune the list.
			Iterator<? extends BaseDocument> it = resultList.iterator();
			while (it.hasNext()) {
				BaseDocument doc = it.next();

				// Filter by deleted/undeleted/both
				if (filter.getDeletionStatus().equals(DocumentSearchFilter.DeletionStatus.DELETED)) {
					if (!doc.isDeleted()) {
						it.remove();
						continue;
					}
				} else if (filter.getDeletionStatus().equals(DocumentSearchFilter.DeletionStatus.NOT_DELETED)) {
					if (doc.isDeleted()) {
						it.remove();
						continue;
					}
				}

				// Filter by date created.
				if (filter.getDateFrom() != null) {
					// Both date bounds are inclusive and compared in milliseconds. With dateFrom
					// at 1000 and dateTo at 2000, a document created at 1000 or 2000 is kept, and
					// one created at 999 is removed.
					if (doc.getDateCreated() < filter.getDateFrom().getTime()) {
						it.remove();
						continue;
					}
				}

				if (filter.getDateTo() != null) {
					if (doc.getDateCreated() > filter.getDateTo().getTime()) {
						it.remove();
						continue;
					}
				}

			}
			return resultList;
		} catch (SQLException ex) {
			// Database errors reach the caller as SelfServiceException.
			throw new SelfServiceException(ex);
		}
	}



	/**
	 * This method can be used to get all documents with no keyword filters to speed things up.
	 * 
	 * @throws SelfServiceException
	 */
	@Override
	public List<BaseDocument> getDocuments(DocumentFilter filter) throws SelfServiceException {
		throwIfNull(filter, "DocumentFilter cannot be null");

		try {
			// Validation errors are rethrown as SelfServiceException.
			filter.validate();
		} catch (IllegalArgumentException ex) {
			throw new SelfServiceException(ex);
		}

		// The same widening as in searchDocuments, in the same order, and it also changes the
		// caller's filter.
		if (filter.getDocumentTypes().contains(BaseCase.class)) {
			filter.addDocumentType(Case.class);
			filter.addDocumentType(FormCase.class);
		}

		if (filter.getDocumentTypes().contains(SubDocument.class)) {
			filter.addDocumentType(Memo.class);
			filter.addDocumentType(ExternalDocument.class);
			filter.addDocumentType(Email.class);
		}

		if (filter.getDocumentTypes().contains(ExternalDocument.class)) {
			filter.addDocumentType(ApplicationForm.class);
			filter.addDocumentType(Attachment.class);
			filter.addDocumentType(CompletedFormDocument.class);
		}

		List<BaseDocument> resultList = new ArrayList<BaseDocument>();
		try {
			// This loop fetches only memos, emails and cases; external types are handled in one
			// call below.
			for (Class<? extends BaseDocument> clazz : filter.getDocumentTypes()) {
				if (clazz.equals(Memo.class)) {
					List<Memo> memoList = dalc.getMemos(filter);
					resultList.addAll(memoList);
				} else if (clazz.equals(Email.class)) {
					List<Email> emailList = dalc.getEmails(filter);
					resultList.addAll(emailList);
				} else if (clazz.equals(Case.class) || clazz.equals(FormCase.class)) {
					List<BaseCase> caseList = dalc.getCases(filter, clazz);
					resultList.addAll(caseList);
				}
			}

			// If we have any external document types we do them all at once.
			List<Class<? extends BaseDocument>> externalDocumentTypes = filter.getExternalDocumentTypes();
			// The external-document query is skipped when the filter holds no external types.
			if (externalDocumentTypes.size() > 0) {
				List<ExternalDocument> externalList = dalc.getExternalDocuments(filter, externalDocumentTypes);
				resultList.addAll(externalList);
			}

			return resultList;
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		}
	}


	/**
	 * Searches the metadata of the document classes in the filter.
	 * 
	 * @param filter
	 *            the metadata search filter.
	 * @return Returns a list of documents that match the search filter.
	 * @throws SelfServiceException
	 */
	@Override
	public List<BaseDocument> searchDocumentsByMetadata(MetaDataSearchFilter filter) throws SelfServiceException {

		// Validate.
		if (filter.getDocumentTypes().size() == 0)
			throw new SelfServiceException("No document type has been specified");

		// Either a valid key or a valid value is enough; only when both are invalid is the search
		// rejected.
		if (!StringUtil.isValid(filter.getMetadataKey()) && !StringUtil.isValid(filter.getMetadataValue()))
			throw new SelfServiceException("Metadata search must contain either a key or value.");

		try {
			List<BaseDocument> list = new ArrayList<BaseDocument>();
			for (Class<? extends BaseDocument> clazz : filter.getDocumentTypes()) {
				// The DALC returns only matching ids; the objects themselves are loaded in the
				// branches below.
				List<String> documentIds = dalc.searchByMetaData(clazz, filter);
				if (documentIds.size() > 0) {
					// Some documents require a special retrieval method.
					if (User.class.equals(clazz)) {
						for (String userId : documentIds) {
							User user = this.userEngine.getUser(userId);
							if (user != null)
								list.add(user);
						}
					} else if (Company.class.equals(clazz)) {
						for (String companyId : documentIds) {
							Company company = this.userEngine.getCompany(companyId);
							if (company != null)
								list.add(company);
						}
					} else {
						// All other types are loaded in one batch by id.
						list.addAll(dalc.getDocumentsByIds(clazz, documentIds));
					}

				}

			}
			return list;
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		} catch (UserException ex) {
			// Lookup errors from the user engine are also wrapped as SelfServiceException.
			throw new SelfServiceException(ex);
		}
	}

	/**
	 * @param userId the id of the user.
	 * @return Returns a list of all documents in meta/document mappings for a specific user.
	 * @throws SelfServiceException
	 */
	@Override
	public List<ExternalDocument> getUserDocuments(String userId) throws SelfServiceException {
		try {
			// The user must exist before their document mappings are read.
			User user = userEngine.getUser(userId);
			throwIfNull(user, "The specified user was not found!");
			return dalc.getUserDocuments(user);	
		}catch(SQLException ex){
			throw new SelfServiceException(ex);
		}
		
	}

	/**
	 * Link the form template to organizations
	 * 
	 * @param list
	 * @throws SelfServiceException
	 */
	private void processFormTemplates(List<FormTemplate> list) throws SelfServiceException {
		try {
			// The organization list and the whole template mapping are loaded once per call and
			// then reused for every template.
			List<Organization> organizationList = configEngine.getOrganizations();
			Hashtable<String, Hashtable<String, String>> mapping = dalc.getFormTemplateMapping();
			for (FormTemplate template : list) {
				// The mapping goes from template id to a table of organization id and link value;
				// templates with no entry are left as they are.
				Hashtable<String, String> map = mapping.get(template.getId());
				if (map != null) {
					for (String organizationId : map.keySet()) {
						Organization o = (Organization) BaseDocumentUtil.getDocumentFromList(organizationId,
								organizationList);
						template.getOrganizations().add(o);
						// The link value is stored under the same organization id that was used to
						// find the organization.
						template.getLinkMap().put(organizationId, map.get(organizationId));
					}
				}
			}
		} catch (SQLException ex) {
			throw new SelfServiceException(ex);
		}
	}

}
