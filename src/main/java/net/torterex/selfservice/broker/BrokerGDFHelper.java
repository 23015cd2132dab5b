/*
 * Converts self-service domain objects (form cases, external documents, memos, companies, contacts
 * and users) into GDF data types, one static builder per type, each filling a fresh GDF object
 * from its arguments and returning it. No state is shared between calls. The case builder also
 * looks up the form template through FormService, and the individual builder reads a profile file
 * from the Bird session database. Individuals get their address and phone numbers from two private
 * builders, while the company builder writes its address inline under the same country rule.
 */
package net.torterex.selfservice.broker;

import is.hugvit.bird.BirdFile;

import java.io.InputStream;
import java.util.Date;

import net.torterex.gdf.data.AddressType;
import net.torterex.gdf.data.CaseTemplateRefType;
import net.torterex.gdf.data.CaseType;
import net.torterex.gdf.data.CategoryRefType;
import net.torterex.gdf.data.CompanyRefType;
import net.torterex.gdf.data.CompanyType;
import net.torterex.gdf.data.ContactType;
import net.torterex.gdf.data.ExternalDocumentType;
import net.torterex.gdf.data.ExternalDocumentVersionType;
import net.torterex.gdf.data.FileAttachmentType;
import net.torterex.gdf.data.IndividualRefType;
import net.torterex.gdf.data.IndividualType;
import net.torterex.gdf.data.ListValueRefType;
import net.torterex.gdf.data.MemoType;
import net.torterex.gdf.data.MetaDataType;
import net.torterex.gdf.data.NameType;
import net.torterex.gdf.data.PhoneNumberType;
import net.torterex.gdf.data.UserRefType;
import net.torterex.gdf.data.types.CommunicationCodeType;
import net.torterex.gdf.data.types.MetaValueType;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.Address;
import net.torterex.selfservice.data.ApplicationForm;
import net.torterex.selfservice.data.Company;
import net.torterex.selfservice.data.Contact;
import net.torterex.selfservice.data.ExternalDocument;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.Memo;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.gdf.GDFDataHelper;
import net.torterex.selfservice.gdf.helpers.GDFCase;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.util.StringUtil;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class BrokerGDFHelper {

	/**
	 * Create a GDF CaseType from a Self Service FormCase.
	 * 
	 * @param fc
	 * @return
	 * @throws SelfServiceException 
	 */
	public static CaseType createCaseType(FormCase fc) throws SelfServiceException {

		// A missing form fails before the template lookup, because the form supplies the case
		// dates and, at the end, the metadata.
		ApplicationForm form = fc.getApplicationForm();
		if (form == null) throw new SelfServiceException("The application form for the case is missing.");
		
		FormTemplate formTemplate = FormService.getFormTemplate(fc.getFormtemplateId(), false);
		if (formTemplate == null) throw new SelfServiceException("The form template for the Form Case was not found!");
		// Lets see if we have a Gopro alias on the form template
		String caseTemplateName = formTemplate.getExtendedData().getGoproAlias();
		// The template's alias wins as the case template name; only when StringUtil.isValid
		// rejects it does the template subject take its place.
		if (!StringUtil.isValid(caseTemplateName)) caseTemplateName = formTemplate.getSubject();
		
		CaseType mycase = new CaseType();
		mycase.setID(fc.getId());
		mycase.setSubject(fc.getSubject());
		mycase.setBody("");

		// The form keeps its dates as longs that become java.util.Date values, so they are epoch
		// milliseconds. Completion comes from the last modification, while both creation and start
		// come from the creation time.
		mycase.setCompletedDate(new Date(form.getDateModified()));
		mycase.setCreationDate(new Date(form.getDateCreated()));
		mycase.setStartDate(new Date(form.getDateCreated()));

		CaseTemplateRefType caseTemplate = new CaseTemplateRefType();
		caseTemplate.setName(caseTemplateName);
		mycase.setCaseTemplate(caseTemplate);

		CategoryRefType category = new CategoryRefType();
		category.setName("Self Service");
		mycase.setCategory(category);

		//
		//  Status
		//
		if (fc.getStatus() != null) {
			ListValueRefType lStatus = new ListValueRefType();
			// The status is matched by name only: its ID is GDFDataHelper.GoProNullID and its name
			// is the subject of the case status. A case with a null status gets no status at all.
			lStatus.setID(GDFDataHelper.GoProNullID);
			lStatus.setName(fc.getStatus().getSubject());
			mycase.setStatus(lStatus);
		}
		// 
		// The form meta data 
		//
		GDFCase.setMetaData(mycase, form);
		return mycase;
	}
	
	/**
	 * Creates a GoPro type of ExternalDocumentType from
	 * a SelfService ExternalDocument.
	 * 
	 * @param exDoc
	 * @param user
	 * @return
	 */
	public final static ExternalDocumentType createExternalDocumentType(ExternalDocument exDoc, User user) {
		
		ExternalDocumentType doc = new ExternalDocumentType();

		doc.setID(exDoc.getId());
		doc.setSubject(exDoc.getSubject());
		doc.setBody(exDoc.getBody());
		// The original date is the document's last modification and the creation date is its
		// creation time, both read as epoch milliseconds.
		doc.setOriginalDate(new Date(exDoc.getDateModified()));
		doc.setCreationDate(new Date(exDoc.getDateCreated()));
		doc.setDirection(CommunicationCodeType.OUTGOING);
		// The count of one matches the single version attached below as the current version.
		doc.setNumberOfVersions(1);			
		// Status with an empty name
		ListValueRefType lStatus = new ListValueRefType();
		lStatus.setName("");
		doc.setStatus(lStatus);
		
		UserRefType userRef = new UserRefType();
		userRef.setName(user.getFullname());
		doc.setCreatedBy(userRef);
		//
		// The current version
		//
		FileAttachmentType ft = new FileAttachmentType();
		// The attachment takes the stream, name, size and mime type straight from the document,
		// with no check that they agree with each other.
		ft.setStream(exDoc.getStream());
		ft.setFileName(exDoc.getFilename());
		ft.setFileSize(exDoc.getFilesize());
		ft.setMimeType(exDoc.getMimetype());
		ExternalDocumentVersionType version = new ExternalDocumentVersionType();
		version.setAttachment(ft);
		// The version has no ID of its own (GoProNullID). It reuses the document's subject,
		// creation time and the same UserRefType object as its creator.
		version.setID(GDFDataHelper.GoProNullID);
		version.setCreatedBy(userRef);
		
		version.setCreationDate(new Date(exDoc.getDateCreated()));
		version.setSubject(exDoc.getSubject());
		doc.setCurrentVersion(version);
		//
		// Avoid exDoc duplicates.
		//
		MetaDataType mt = new MetaDataType();
		// The self-service id is stored as a STRING metadata value under the key "SelfServiceId".
		// Memos use the same key, so both kinds of record can be matched back to their source.
		mt.setName("SelfServiceId");
		mt.setValue(exDoc.getId());
		mt.setValueType(MetaValueType.STRING);
		doc.addMetaDataEntry(mt);
		
		return doc;
		
	}
	
	/**
	 * Creates a GDF MemoType from a SelfService Memo.
	 * 
	 * @param memo
	 * @param user
	 * @return memo type
	 */
	public final static MemoType createMemoType(Memo memo, User user) {
		
		MemoType m = new MemoType();
		
		m.setID(memo.getId());
		m.setSubject(memo.getSubject());
		m.setBody(memo.getBody());
		m.setCreationDate(new Date(memo.getDateCreated()));
		// As with cases, completion is taken from the memo's last modification time.
		m.setCompletedDate(new Date(memo.getDateModified()));
		m.setDirection(CommunicationCodeType.OUTGOING);
		// Status with an empty name
		ListValueRefType lStatus = new ListValueRefType();
		lStatus.setName("");
		m.setStatus(lStatus);
		
		UserRefType userRef = new UserRefType();
		userRef.setName(user.getFullname());
		m.setCreatedBy(userRef);
		//
		// Avoid memo duplicates.
		//
		MetaDataType mt = new MetaDataType();
		mt.setName("SelfServiceId");
		mt.setValue(memo.getId());
		mt.setValueType(MetaValueType.STRING);
		m.addMetaDataEntry(mt);
		
		return m;
		
	}
	
	/**
	 * Creates a GDF CompanyType from a SelfService Company.
	 *   
	 * @param comp
	 * @return
	 */
	public static CompanyType createCompanyType(Company comp) {
		
		CompanyType companyType = new CompanyType();
		companyType.setID(comp.getId());
		// The company name becomes the GDF subject.
		companyType.setSubject(comp.getName());
		
		Address address = comp.getAddress();
		// A company yields at most one address. When the address is null, the CompanyType has
		// none.
		if (address != null) {
			AddressType addressType = new AddressType();
			addressType.setStreetName(address.getStreetName());
			addressType.setCity(address.getCity());
			addressType.setPostCode(address.getPostcode());
			addressType.setState(address.getState());
			// A country that fails StringUtil.isValid is left unset rather than stored as an empty
			// reference.
			if (StringUtil.isValid(address.getCountry())) {
				ListValueRefType refCountry = new ListValueRefType();
				refCountry.setName(address.getCountry());
				addressType.setCountry(refCountry);
			}
			companyType.addAddress(addressType);
		}
		
		return companyType;
	}
	
	/**
	 * Creates a GDF ContactType from a SelfService Contact and its user.
	 * 
	 * @param contact
	 * @param user
	 * @return
	 */
	public static ContactType createContactType(Contact contact, User user) {
		
		ContactType contactType = new ContactType();
		contactType.setID(contact.getId());
		// The name comes from the user argument, but the individual ID comes from
		// contact.getUserId. The caller must pass the user that the contact belongs to, or the
		// reference mixes two people.
		contactType.setSubject(user.getFullname());
		if (StringUtil.isValid(contact.getEmail())) contactType.addEmailAddress(contact.getEmail());
		//
		//  The Individual 
		//
		IndividualRefType refIndividual = new IndividualRefType();
		refIndividual.setID(contact.getUserId());
		refIndividual.setName(user.getFullname());
		contactType.setPersonalInformation(refIndividual);
		//
		// The Company
		//
		CompanyRefType refCompany = new CompanyRefType();
		// The company reference is built from the contact's own company ID and name, with no
		// lookup of the company itself.
		refCompany.setID(contact.getCompanyId());
		refCompany.setName(contact.getCompanyName());
		contactType.setCompany(refCompany);
		
		return contactType;
		
	}	
	
	/**
	 * Creates a GDF IndividualType from a SelfService User (person). 
	 *  
	 * @param user
	 * @return individual type
	 */
	
	public static IndividualType createIndividualType(User user) {

		IndividualType ind = new IndividualType();
		ind.setID(user.getId());
		// Unlike the contact and phone fields, the email is added without a StringUtil.isValid
		// check.
		ind.addEmailAddress(user.getEmail());
		
		//
		//  Name and Subject
		//
		NameType nt = new NameType();
		nt.setFirstName(user.getFirstName());
		nt.setMiddleName(user.getMiddleName());
		nt.setLastName(user.getLastName());
		nt.setInitials(user.getInitials());

		ind.setName(nt);
		// String concatenation turns a null name part into the text "null": first name "Anna" with
		// no last name gives "Anna null".
		ind.setSubject(nt.getFirstName() + " " +  nt.getLastName());
		//
		//  Phone numbers
		//
		if (StringUtil.isValid(user.getMobilephoneNumber())) ind.addPhoneNumber(createPhoneNumberType(user.getMobilephoneNumber(), "Mobile"));
		if (StringUtil.isValid(user.getHomephoneNumber())) ind.addPhoneNumber(createPhoneNumberType(user.getHomephoneNumber(), "Home"));
		// 
		//  Address
		//
		if (user.getAddress() != null) ind.addAddress(createAddressType(user.getAddress()));
	
		//
		//  Photo 
		//
		try {
			if (StringUtil.isValid(user.getProfileImage())) {
				// The profile image value only decides whether to look and supplies the
				// attachment's file name. The file itself is found by username, so user "jdoe" is
				// looked up as "profile-jdoe".
				String filename = "profile-" + user.getUsername();
				BirdFile profileFile = SelfServiceEngine.getBirdSession().getDatabase().getFileByName(filename);
				// If no such file exists, the individual is returned without a photo.
				if (profileFile != null) {
					InputStream body = profileFile.getBody();
					byte[] image;
					try {
						// The whole body is read into memory, and the finally block closes the
						// stream even if the read throws.
						image = IOUtils.toByteArray(body);
					} finally {
						if (body != null) {
							body.close();
						}
					}
					FileAttachmentType ft = new FileAttachmentType();
					ft.setEncoding("UTF-8");
					ft.setFileName(FilenameUtils.getName(user.getProfileImage()));
					// The size is the number of bytes actually read, not a stored value.
					ft.setFileSize(image.length);
					//
					// TODO: We should do smarter thing or get this mimetype info
				    // from the actual file related into profile object. 
					ft.setMimeType("image/" + FilenameUtils.getExtension(ft.getFileName()).toLowerCase());
					ft.setStream(image);
					ind.setPhoto(ft);
				}			
			}
		} catch (Exception e) {
			// The photo is optional; failures are ignored.
		}
		
		return ind;

	}	
	/**
	 * Private method for generating a GDF address type.
	 * 
	 * @param address
	 * @return
	 */
	private static AddressType createAddressType(Address address) {

		// The address fields are copied as they are, including nulls. Only the country is guarded
		// by StringUtil.isValid.
		AddressType addressType = new AddressType();
		addressType.setStreetName(address.getStreetName());
		addressType.setCity(address.getCity());
		addressType.setState(address.getState());
		addressType.setPostCode(address.getPostcode());
		if (StringUtil.isValid(address.getCountry())) {
			ListValueRefType ref = new ListValueRefType();
			ref.setName(address.getCountry());
			addressType.setCountry(ref);
		}
		return addressType;
	}
	/**
	 * 
	 * @param number
	 * @param type  Mobile, Home
	 * @return
	 */
	private static PhoneNumberType createPhoneNumberType(String number, String type) {
		
		PhoneNumberType phoneNumber = new PhoneNumberType();
		phoneNumber.setNumber(number);
		
		// The phone type is a list value matched by its name ("Mobile" or "Home") with no ID set.
		ListValueRefType ref = new ListValueRefType();
		ref.setName(type);
		phoneNumber.setType(ref);
		return phoneNumber;
	}

	
}
