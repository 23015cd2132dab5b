package net.torterex.selfservice.pages.portal;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.BirdFile;
import is.hugvit.bird.Form;
import is.hugvit.bird.WebContext;
import is.hugvit.bird.jaas.security.BirdUserPrincipal;
import is.hugvit.io.ByteArrayInputStreamEx;
import is.hugvit.util.UID;
import is.hugvit.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.Cookie;

import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.SelfServicePrincipal;
import net.torterex.selfservice.data.Address;
import net.torterex.selfservice.data.Contact;
import net.torterex.selfservice.data.MetaData;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.exceptions.UserException;
import net.torterex.selfservice.pages.BasePage;
import net.torterex.selfservice.services.UserService;
import net.torterex.selfservice.util.BirdUtil;
import net.torterex.selfservice.util.LocaleUtil;
import net.torterex.selfservice.util.StringUtil;
import net.torterex.selfservice.util.ThreadContext;

import org.dom4j.Element;

/**
 * Portal page that shows and saves the signed-in user's own profile. Subclasses hook in through
 * doPreSave, doPostSave and queryPostOpen without replacing the save or open logic.
 */
public class ProfilePage extends BasePage {
		
	public final static String pageName = "profile.html";

	
	public void doGet(WebContext context) throws BirdException {
		//if there is something to add to expose it here
	}
	
	
	/**
	 * Runs after querySave has accepted the form. The user is changed in memory step by step and
	 * written once by updateUser. A UserException from that write becomes a form error; other
	 * service and IO failures are rethrown as BirdException.
	 */
	public void doSave(WebContext context, Form data) throws BirdException {
		
		try {
						
			SelfServicePrincipal principal = getPrincipal(context);
			User user = UserService.getUser(principal.getUserId());
									
			// Free-text fields pass through stripHTML. Email, communication and locale are taken
			// as sent.
			String fullname = StringUtil.stripHTML(data.getString("fullname"));
			String email = data.getString("email");
			String mobilePhone = StringUtil.stripHTML(data.getString("mobile-phone"));
			String homePhone = StringUtil.stripHTML(data.getString("home-phone"));
			String streetname = StringUtil.stripHTML(data.getString("streetname"));;
			String city = StringUtil.stripHTML(data.getString("city"));
			String state = StringUtil.stripHTML(data.getString("state"));
			String postcode = StringUtil.stripHTML(data.getString("postcode"));
			String country = StringUtil.stripHTML(data.getString("country"));			
			String communication = data.getString("communication");
			String locale = data.getString("locale");
			
			user.setFullname(fullname);
			user.setEmail(email);
			user.setMobilephoneNumber(mobilePhone);
			user.setHomephoneNumber(homePhone);
			
			//Check if enum is valid, if not, set it to NONE
			try {
				// An unknown communication name makes valueOf throw, and the user falls back to
				// NONE instead of the save failing.
				user.setCommunication(User.Communications.valueOf(communication));
			} catch (IllegalArgumentException ex) {
				user.setCommunication(User.Communications.NONE);
			}	
			
			user.getAddress().setStreetName(streetname);
			user.getAddress().setCity(city);
			user.getAddress().setState(state);
			user.getAddress().setPostcode(postcode);
			user.getAddress().setCountry(country);
			
			// A blank locale keeps the stored one, so the form can leave it out.
			if (StringUtil.isValid(locale)) { user.setLocale(locale); }
			
			//**** Handle Profile image first (if it is there) 
			//(only if we are uploading something, not deleting the image)
			InputStream in = data.getInputStream("profile-upload");
			// A stream is present only when a file was uploaded. Removing the image goes through
			// form_action further down.
			if (in != null) {
				processProfileImage(context, data, in, user);
			}
			
			
			//**** Handle secondary email addresses //
			Hashtable<String, Object> ht = data.getHashtable();
			Set<Contact> contactList = user.getContactList();
			for (String key : ht.keySet()) {
				
				if (key.startsWith("contactmail-")) {
					// The contact id is the text after the first dash, e.g. "contactmail-42" gives
					// "42".
					String contactId = key.split("-")[1];
					String contactEmail = (String) ht.get(key);
					
					//Go through the list and if we can make a match, update it.
					for (Contact contact : contactList) {
						// Only contacts already on the user are updated. An id with no match is
						// ignored, and no contact is created here.
						if (contact.getId().equals(contactId)) {
							if (!contactEmail.equals(contact.getEmail())) {
								contact.setEmail(contactEmail);
							}
						}
					}
				}			
			}
			
			
			// The "meta." prefix is matched case-insensitively. The first five characters are cut,
			// so "META.color" becomes key "color".
			Enumeration<String> enumKeys = data.keys();
			while (enumKeys.hasMoreElements()) {
				String dataKey = enumKeys.nextElement();

				//if we find metadata, process it
				if (dataKey != null && dataKey.toLowerCase().startsWith("meta.")) {
					String key = dataKey.substring("meta.".length(), dataKey.length());
					// Keys the application keeps itself (two-factor, profile image id, anything
					// with ':') cannot be set from the form. This holds even though queryOpen
					// sends some of them out as meta fields.
					if (isManagedMetaDataKey(key)) {
						continue;
					}
					String value = data.getString(dataKey);
					
					//Check if we can find the metadata key on the user
				   MetaData meta = user.getMetaDataByKey(key);

				   if (meta != null) {
						  //No need to create a new one, just set the value
						  meta.setValue(value);
						  // The dirty flag marks an existing entry to be written by updateUser.
						  // New entries are instead added with the user's id.
						  meta.setDirty(true);
					} else {
						//Null means we have the data, but the key is not on the user
						meta = new MetaData(key, value);
						meta.setUserId(user.getId());
						user.getMetadata().add(meta);
					}				
				}
			}

			//Call the pre save event to modify the user if neccessary
			this.doPreSave(user, context, data);
			
			try {
				
				String formAction = data.getString("form_action");
				
				// The image is deleted before updateUser, so its deleted metadata flag goes out in
				// the same update.
				if ("deleteimage".equals(formAction)) {
					deleteProfileImage(context, user);
				}				
				
				UserService.updateUser(user);
				
				// The session principal is refreshed so the new name, email and locale apply
				// without signing in again.
				BirdUserPrincipal currentUser = ThreadContext.getCurrentUser();
				currentUser.setFullName(user.getFullname());
				currentUser.setEmail(user.getEmail());
				
				//Update default locale 
				currentUser.setLocale(user.getLocale());
				ThreadContext.setCurrentUser(currentUser);
				
				//Update locale cookie					
				if (StringUtil.isValid(locale)) {
					Cookie cookie = new Cookie("locale", locale);
					cookie.setPath(context.getRequest().getServletContext().getContextPath());
					// Integer.MAX_VALUE seconds is about 68 years, so the locale cookie
					// effectively never expires. Its path is the servlet context path, so it
					// covers the whole application.
					cookie.setMaxAge(Integer.MAX_VALUE);					
					context.getResponse().addCookie(cookie);
				}
				
				//Call the post save event to perform actions after the save
				this.doPostSave(user, context, data);
				
				data.setMessage(resourceBundle.getString("pro.updated"));
				
				// A plain save stays on the page with the message. Only saveandclose and
				// deleteimage redirect.
				if ("saveandclose".equals(formAction)) {
					context.setRedirectURL("home.html");
				} else if ("deleteimage".equals(formAction)) {
					context.setRedirectURL("profile.html");
				}
				
			} catch (UserException ex) {
				data.setError(ex.getMessage());
			}			
						
		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		} catch (IOException ex) {
			throw new BirdException(ex);
		}
				
	}
	
	/**
	 * Validates the form before doSave. It stops at the first failing field, sets its message as
	 * the form error and returns false.
	 */
	@Override
	public boolean querySave(WebContext context, Form data) throws BirdException {
		
		ResourceBundle rb = LocaleUtil.getResourceBundle("portal.exception");
		
		String fullname = data.getString("fullname");
		String email = data.getString("email");
		String streetname = data.getString("streetname");
		String city = data.getString("city");
		String state = data.getString("state");
		String postcode = data.getString("postcode");
		String country = data.getString("country");
		
		data.put("username", data.get("username")); //Unaltered data required for save XML.
		data.put("is-contact", data.get("is-contact")); //Unaltered data required for save XML

		if (!StringUtil.isValid(fullname)) {
			data.setError(rb.getString("user.fullname"));
			return false;
		}

		if (!StringUtil.isValidEmail(email)) {
			data.setError(rb.getString("user.email"));
			return false;
		}
		
		//**** Validate secondary email addresses //
		Hashtable<String, Object> ht = data.getHashtable();
		for (String key : ht.keySet()) {

			if (key.startsWith("contactmail-")) {
				String contactEmail = (String) ht.get(key);

				// Non-empty contact addresses must be valid emails
				if (contactEmail != null && !"".equals(contactEmail)) {
					if (!StringUtil.isValidEmail(contactEmail)) {
						data.setError(rb.getString("user.contactemail") + ": "
								+ contactEmail);
						return false;
					}
				}
			}
		}
		
		
		// The address is required only when the config value is "true" in any case. A missing
		// entry means not required.
		boolean isAddressRequired = 
			"true".equalsIgnoreCase(SelfServiceEngine.getConfig("registration.require.address"));
		
		if (isAddressRequired) {
			//Address
			if (!StringUtil.isValid(streetname)) {
				data.setError(rb.getString("user.address"));
				return false;
			}

			if (!StringUtil.isValid(city)) {
				data.setError(rb.getString("user.city"));
				return false;
			}

			if (!StringUtil.isValid(state)) {
				data.setError(rb.getString("user.state"));
				return false;
			}

			if (!StringUtil.isValid(postcode)) {
				data.setError(rb.getString("user.postcode"));
				return false;
			}

			if (!StringUtil.isValid(country)) {
				data.setError(rb.getString("user.country"));
				return false;
			}			
		}
		
		//** Communication
		String communication = data.getString("communication");
		String mobilePhone = data.getString("mobile-phone");
		// SMS needs a mobile number. Other unknown names pass here, and doSave stores them as
		// NONE.
		try {
			User.Communications com = User.Communications.valueOf(communication);
			
			if (User.Communications.SMS.equals(com)) {
				if (!StringUtil.isValid(mobilePhone)) {					
					data.setError(rb.getString("user.sms"));
					return false;
				}
			}
		} catch (IllegalArgumentException ex) { /* Ignore illegal values here */ }
		
		return true;
	}
	
	
	public void doPost(WebContext context) throws BirdException {
		//No processing required
	}
	
	/**
	 * Fills the form from the stored user. The field names match what doSave and querySave read
	 * back.
	 */
	@Override
	public boolean queryOpen(WebContext context, Form data)
			throws BirdException {
				
		try {
			
			SelfServicePrincipal principal = getPrincipal(context);
			User user = UserService.getUser(principal.getUserId());
			Address address = user.getAddress();

			// Populate the form with the data gathered from the database
			data.put("username", user.getUsername());
			data.put("fullname", user.getFullname());
			data.put("email", user.getEmail());
			data.put("mobile-phone", user.getMobilephoneNumber());
			data.put("home-phone", user.getHomephoneNumber());
			data.put("profile-image", user.getProfileImage());
			// The enum name is sent, so valueOf in doSave reads it back unchanged.
			data.put("communication", user.getCommunication().toString());
			
			data.put("streetname", address.getStreetName());
			data.put("city", address.getCity());
			data.put("state", address.getState());
			data.put("postcode", address.getPostcode());
			data.put("country", address.getCountry());
			
			
			data.put("is-contact", String.valueOf(user.isContact()));
			
			if (user.isContact()) {
				for (Contact contact : user.getContactList()) {
					// Keys take the form "contactmail-<id>", which doSave splits on the dash to
					// find the contact.
					data.put(("contactmail-" + contact.getId()), contact.getEmail());
				}
			}
			
			MetaData metaIsTwoFactorEnabled = 
				user.getMetaDataByKey("authentication.twofactor");
			// Two-factor counts as enabled only if the entry exists, is not deleted and holds
			// "true" in any case.
			if ((metaIsTwoFactorEnabled != null) && (!metaIsTwoFactorEnabled.isDeleted()) 
					&& "true".equalsIgnoreCase(metaIsTwoFactorEnabled.getValue())) {
				data.put("twofactor-enabled","true");
			} else {
				data.put("twofactor-enabled","false");
			}			
			
			MetaData metaTwoFactorUserId = 
				user.getMetaDataByKey("twofactor.userid");
			if ((metaTwoFactorUserId != null) 
					&& (!metaTwoFactorUserId.isDeleted()) && 
						StringUtil.isValid(metaTwoFactorUserId.getValue())) {
				data.put("twofactor-userid", metaTwoFactorUserId.getValue());
			}		
			
			//Add all the metadata found on the user.
			//Keys containing ':' are skipped
			for (MetaData meta : user.getMetadata()) {
				// Keys with ':' are left out here, and isManagedMetaDataKey rejects them on save.
				if (!meta.getKey().contains(":")) {
					data.put("meta."+meta.getKey(), meta.getValue());
				}
			}	
			
			//Call the post-open handler so that properties can be overwritten 
			//on the data object if neccessary
			queryPostOpen(user, context, data);
			
			return true;
			
		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		}		
	}

	
	public void doXML(WebContext context, Form data) throws BirdException {
		
		super.doXML(context, data);
				
		try {
			SelfServicePrincipal principal = getPrincipal(context);
			User user = UserService.getUser(principal.getUserId());
			Element el = user.getXml();
			Element root = dataroot.addElement("profile");
			
			//Check if two-factor authentication is enabled, and output
			//an attribute item per user profile.
			String twoFactor = 
				SelfServiceEngine.getConfig("security.twofactor.enabled");
			// Here only an exact lowercase "true" turns the attribute on.
			if ((twoFactor != null) && ("true".equals(twoFactor))) {
				root.addAttribute("twofactor", "true");
			} else {
				root.addAttribute("twofactor", "false");
			}			
			
			root.add(el);
						
			//Add the communications as a static list.
			Element elStatic = dataroot.addElement("communications");
			for (User.Communications c : getCommunicationMethods()) {
				Element elc = elStatic.addElement("item");
				// The label key is "pro.comm." plus the lowercase enum name, e.g. SMS uses
				// "pro.comm.sms".
				elc.setText(resourceBundle.getString("pro.comm."+c.toString().toLowerCase()));
				elc.addAttribute("key", c.toString());
			}
			

		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		}
		
	}
	
	//**************************************************************************
	//**************************************************************************
	//**************************************************************************
	
	/**
	 * Override this method to modify the user object before it is saved.
	 * Overriding this method allows subclases to add their own code to
	 * the original profile save method.
	 * 
	 * @param user
	 * @param context
	 * @param data
	 * @throws BirdException 
	 */
	protected void doPreSave(User user, WebContext context, Form data) throws BirdException {}
	protected void doPostSave(User user, WebContext context, Form data) throws BirdException {}
	
	protected void queryPostOpen(User user, WebContext context, Form data) throws BirdException {
	}
	
	//**************************************************************************
	//**************************************************************************
	//**************************************************************************
		
	private void deleteProfileImage(WebContext context, User user) throws BirdException {
		
		String metadataKey = "profileimage.id";
		MetaData md = user.getMetaDataByKey(metadataKey);
		if (md != null) {
			String birdFileId = md.getValue();
			BirdFile bf = BirdUtil.getFile(context, birdFileId);
			if (bf != null) {
				bf.delete();
			}
			md.setDeleted(true);
			md.setDirty(true);	
		}
		user.setProfileImage(null);		
		
	}	
	
	private void processProfileImage(WebContext context, Form data, InputStream in, User user) throws BirdException {
		
		
		try {
			
			String uploadField = "profile-upload";
			String metadataKey = "profileimage.id";
			int imageSize = 140; //Pixels
			
			// The upload is resized with size 140 before it is stored.
			byte[] imageBytes = BirdUtil.resizeImage(in, imageSize);
			ByteArrayInputStreamEx bis = new ByteArrayInputStreamEx(imageBytes);
			
			
			MetaData metaProfile = user.getMetaDataByKey(metadataKey);
			// If the stored file still exists, its body and name are replaced in place and the
			// method returns early. The file id and image path stay the same.
			if (metaProfile!=null) {
				BirdFile bf = BirdUtil.getFile(context, metaProfile.getValue());
				if (bf!=null) {
					bf.setBody(bis);
					bf.setFilename(data.getFilename(uploadField));
					bf.save();
					return; //exit here.
				}
			}
		
			
			
			//If we get here that means we have to create the file
			String name = "profile-" + user.getUsername();
			String filename = createFilename(data.getFilename(uploadField));
			String fileId = BirdUtil.createFile(context, bis, name, filename, true);
			// Checked again because the entry can exist while its file is gone. In that case the
			// entry is pointed at the new file.
			MetaData md = user.getMetaDataByKey(metadataKey);
			if (md != null) {
				//Overwrite existing key
				md.setValue(fileId);
				md.setDirty(true);
			} else {
				//Create new metadata
				md = new MetaData();
				md.setKey(metadataKey);
				md.setValue(fileId);					
				md.setUserId(user.getId());
				user.getMetadata().add(md);
			}
	
			// E.g. user "jdoe" with a stored name "abc123.png" gives
			// "files/profile-jdoe/abc123.png".
			String profileImage = "files/"+ name + "/" + filename;
			user.setProfileImage(profileImage);
			data.put("profile-image", profileImage);
			
		} catch (IOException ex)  {
			throw new BirdException(ex);
		} finally {
			// The upload stream is closed on every path, including the early return after updating
			// an existing file.
			try {
				in.close();
			} catch (IOException ex) {
				throw new BirdException(ex);
			}
		}				
	}
	

	//Returns a list of valid communications methods
	//taken from the "web.communications" config entry, or all of them if not set
	private final User.Communications[] getCommunicationMethods() {
		
		// A null or empty entry offers every enum value.
		String list = SelfServiceEngine.getConfig("web.communications");
		if (list == null || "".equals(list)) {
			//No config entry set, return default from enums
			return User.Communications.values();
		} else {
			
			//Get the list here and split it
			Vector<String> items = Util.split(list.trim().toUpperCase(), ",");
			Vector<User.Communications> newList = new Vector<User.Communications>(); 
			// NONE is always first. Names that do not match an enum are logged and skipped.
			newList.add(User.Communications.NONE); //Always make sure the NONE enum is there.
			Enumeration<String> e = items.elements();
			while (e.hasMoreElements()) {
				String key = e.nextElement().toUpperCase().trim();
				try {
					//Since the list is trimmed and uppsercased at this point,
					//Just try and convert it to an enum.  If it works, add it
					//if it does not work, just log and entry and continue
					newList.add(User.Communications.valueOf(key));
				} catch (Exception ex) {
					this.log.warn("Invalid Communication entry in config: "+key);
				}
			}
			//Now construct the new enumeration array and pass it on.
			User.Communications[] cList = new User.Communications[newList.size()];
			for (int i=0; i<newList.size(); i++) {
				cList[i] = newList.get(i);
			}
			return cList;
		}
	}	
	

	//Returns true for metadata keys that are maintained by the application
	//itself and therefore cannot be set through profile form fields
	private boolean isManagedMetaDataKey(String key) {
		// Any ':' in the key makes it managed. The fixed keys are matched trimmed and ignoring
		// case.
		if (key.contains(":")) {
			return true;
		}
		String k = key.trim();
		for (String managed : MANAGED_METADATA_KEYS) {
			if (managed.equalsIgnoreCase(k)) {
				return true;
			}
		}
		return false;
	}
	
	private static final String[] MANAGED_METADATA_KEYS = {
		"authentication.twofactor", "twofactor.userid", "profileimage.id"
	};
	

	/**
	 * Six characters of a new UID plus the last extension, e.g. "photo.jpg" becomes six characters
	 * followed by ".jpg". A name whose only dot is the first character gets no extension.
	 */
	private String createFilename(String filename) {
		
		//Generate filename from a UID, keeping the original extension
		String name = UID.getUID().substring(0, 6); //pick the first 6 characters
		if (filename.lastIndexOf(".") > 0) {
			name = name + filename.substring(filename.lastIndexOf("."));
		}		
		return name;
	}
	
}
