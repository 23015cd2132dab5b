/*
 * Admin form for creating and editing companies and their address. queryOpen loads a stored
 * company into the fields, querySave checks the required fields, doSave writes the name and
 * address and creates or updates the company through UserService, and doXML lists the company's
 * contacts when editing. After a successful save the user is redirected to the company list.
 */
package net.torterex.selfservice.pages.admin;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.Field;
import is.hugvit.bird.Form;
import is.hugvit.bird.WebContext;
import is.hugvit.bird.WebForm;

import java.util.ResourceBundle;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.Address;
import net.torterex.selfservice.data.Company;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.services.UserService;
import net.torterex.selfservice.util.LocaleUtil;

import org.dom4j.Element;

public class WebCompany extends WebForm {
	public WebCompany() {
		add(new Field("name"));
		add(new Field("address"));
		add(new Field("city"));
		add(new Field("postcode"));
		add(new Field("state"));
		add(new Field("country"));
	}

	public void doSave(WebContext context, Form data) throws BirdException {
		try {
			Company com = null;
			if (data.isCreate())
				com = new Company();
			else if (data.isEdit()) {
				com = UserService.getCompany(data.getID());
			}

			if (((data.isCreate()) || (data.isEdit())) && (com != null)) {
				// The name is written only when creating; on edit the posted name is ignored and
				// the stored name is kept.
				if (data.isCreate()) {
					com.setName(data.getString("name"));
				}

				Address address = null;
				if (data.isCreate()) {
					address = new Address();
					com.setAddress(address);
				} else {
					address = com.getAddress();
					if (address == null) {
						address = new Address();
						com.setAddress(address);
					}
				}

				// Each address part is read with null as the default value, and every part is
				// overwritten on each save.
				address.setStreetName(data.getString("address", null));
				address.setCity(data.getString("city", null));
				address.setPostcode(data.getString("postcode", null));
				address.setState(data.getString("state", null));
				address.setCountry(data.getString("country", null));

				if (data.isCreate())
					UserService.createCompany(com);
				else if (data.isEdit()) {
					UserService.updateCompany(com);
				}

			}

			context.setRedirectPage("ss:companylist");
		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		} catch (net.torterex.selfservice.exceptions.UserException ex) {
			data.setError(ex.getMessage());
		}
	}

	public boolean queryOpen(WebContext context, Form data)
			throws BirdException {
		try {
			if ((data.isOpen()) || (data.isEdit())) {
				Company com = UserService.getCompany(data.getID());
				if (com != null) {
					data.put("name", com.getName());

					// The address fields stay empty when the company has no address.
					if (com.getAddress() != null) {
						data.put("address", com.getAddress().getStreetName());
						data.put("city", com.getAddress().getCity());
						data.put("postcode", com.getAddress().getPostcode());
						data.put("state", com.getAddress().getState());
						data.put("country", com.getAddress().getCountry());
					}
				}

			}

			return true;
		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		} catch (net.torterex.selfservice.exceptions.UserException ex) {
			throw new BirdException(ex);
		}
	}

	public boolean querySave(WebContext context, Form data)
			throws BirdException {
		ResourceBundle rb = LocaleUtil.getResourceBundle("portal.exception",
				context.getSession().getLocale());

		if ("".equals(data.getString("name"))) {
			data.setError(rb.getString("com.name"));
			return false;
		}

		// Each of these must be non-empty; the first empty one sets the error stored under "user."
		// plus its name, so an empty city reads user.city. The postcode is not among them.
		String[] fields = { "address", "city", "country", "state" };
		for (String field : fields) {
			if (data.getString(field).equals("")) {
				String rbKey = new StringBuilder().append("user.").append(field)
						.toString();
				data.setError(rb.getString(rbKey));
				return false;
			}
		}

		return true;
	}

	protected void doXML(WebContext context, Form data) throws BirdException {
		super.doXML(context, data);
		Element el = context.getRootElement().addElement("static");
		try {
			// Contacts are listed only in edit mode, each as the XML of its User.
			if (data.isEdit()) {
				Company com = UserService.getCompany(data.getID());
				if (com != null) {
					for (User cu : com.getContacts())
						el.add(cu.getXml());
				}
			}
		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		} catch (net.torterex.selfservice.exceptions.UserException ex) {
			throw new BirdException(ex);
		}
	}
}
