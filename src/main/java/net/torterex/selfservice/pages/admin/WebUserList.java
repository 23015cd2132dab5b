/*
 * Admin list of users. doGet adds an activation flag from configuration and a set of alphabet
 * characters to the base list output. doFilter selects users by first letter, search text or
 * unconfirmed status, and can export the shown list to Excel. doPost confirms the selected users
 * and doDelete removes one user. Every filtered list has its deleted users removed before showList
 * gets it.
 */
package net.torterex.selfservice.pages.admin;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.WebContext;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.communications.Messenger;
import net.torterex.selfservice.data.SimpleMessage;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.UserRole;
import net.torterex.selfservice.excel.ExcelData;
import net.torterex.selfservice.excel.ExcelDataRow;
import net.torterex.selfservice.excel.ExcelWriter;
import net.torterex.selfservice.exceptions.CommunicationException;
import net.torterex.selfservice.exceptions.MessageException;
import net.torterex.selfservice.exceptions.UserException;
import net.torterex.selfservice.filters.UserFilter;
import net.torterex.selfservice.services.UserService;
import net.torterex.selfservice.util.BaseDocumentUtil;
import net.torterex.selfservice.util.LocaleUtil;
import net.torterex.selfservice.util.StringUtil;

import org.dom4j.Element;

/**
 * Show a list of users in GoPro Self Service and allows admins to filter and
 * manage this list.
 */
public class WebUserList extends WebBaseList {

	/**
	 * Display the initial list.
	 */
	@Override
	public void doGet(WebContext context) throws BirdException {

		super.doGet(context);

		// The activation attribute is true only when the config value is "true" in any letter
		// case; a missing value gives false.
		boolean isAdminActivation = "true"
				.equalsIgnoreCase(SelfServiceEngine.getConfig("registration.administrator.confirmation"));
		getRootElement().addAttribute("activation", String.valueOf(isAdminActivation));

		if (!isFilter()) {
		}

		Element el = getStaticElement();
		for (String s : getAlphabet(context.getSession().getLocale())) {
			el.addElement("char").setText(s);
		}
	}

	public void doPost(WebContext context) throws BirdException {

		int confirmedCount = 0;

		try {
			// Each user_id value is confirmed in turn: marked verified, saved, then sent the
			// confirmation email. Unknown ids are skipped and not counted; for example, three ids
			// with one unknown give confirmcount=2.
			String[] ids = context.getRequest().getParameterValues("user_id");
			if (ids != null && ids.length > 0) {
				ResourceBundle rb = LocaleUtil.getResourceBundle("portal.messages");
				String subject = rb.getString("user.confirmation.subject");
				String body = rb.getString("user.confirmation.body");

				for (String userId : ids) {
					User user = UserService.getUser(userId);
					if (user == null) {
						continue;
					}
					user.setVerified(true);
					UserService.updateUser(user);
					Messenger.sendMessage(user, new SimpleMessage(subject, body), User.Communications.EMAIL, false);
					confirmedCount++;
				}
			}
		} catch (SelfServiceException ex) {
			// A failure on any user ends the loop here; users handled before it stay confirmed and
			// no redirect is set.
			throw new BirdException(ex);
		} catch (UserException ex) {
			throw new BirdException(ex);
		} catch (CommunicationException ex) {
			throw new BirdException(ex);
		} catch (MessageException ex) {
			throw new BirdException(ex);
		}

		// On success the page reloads the unconfirmed filter and passes the count as confirmcount.
		String params = "filter=true&filterkey=unconfirmed&filtervalue=true&confirmcount=" + confirmedCount;
		context.setRedirectPage("ss:userlist", params);
	}

	/**
	 * Delete the user.
	 */
	@Override
	protected void doDelete(WebContext context, String documentId) throws BirdException {

		try {
			User user = UserService.getUser(documentId);
			// Administrators are never deleted, and the browser is sent back to the Referer page
			// whether or not a delete happened.
			if (user != null && !user.isInRole(UserRole.ADMINISTRATOR)) {
				UserService.deleteUser(user.getId());
			}
			context.setRedirectURL(context.getRequest().getHeader("Referer"));
		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		} catch (UserException ex) {
			throw new BirdException(ex);
		}
	}

	/**
	 * Filter user list based on submitted filter.
	 */
	@Override
	protected void doFilter(WebContext context, String filter, String key) throws BirdException {

		try {
			if ("letter".equals(filter) && StringUtil.isValid(key)) {

				UserFilter userFilter = new UserFilter();
				// The key "all" applies no letter restriction; otherwise only the key's first
				// character is used, so "Smith" filters on S.
				if (!"all".equals(key)) {
					userFilter.setLetterStartsWith(key.charAt(0));
				}
				List<User> userList = UserService.getUsers(userFilter);
				BaseDocumentUtil.removeDeletedDocuments(userList);
				showList(userList);
			} else if ("search".equals(filter) && StringUtil.isValid(key)) {

				UserFilter userFilter = new UserFilter();
				userFilter.setSearchString(key);
				List<User> userList = UserService.getUsers(userFilter);
				BaseDocumentUtil.removeDeletedDocuments(userList);
				showList(userList);
			} else if ("unconfirmed".equals(filter)) {

				UserFilter userFilter = new UserFilter();
				userFilter.setVerifiedStatus(UserFilter.VerifiedStatus.NOT_VERIFIED);
				List<User> userList = UserService.getUsers(userFilter);
				BaseDocumentUtil.removeDeletedDocuments(userList);
				showList(userList);
			}

			// Creates excel-data
			boolean isExcel = context.getRequest().getParameter("excel") != null;
			// The export runs whenever the excel parameter is present, even for an unknown filter.
			// It reads the user nodes already in the root element, sorted by fullname, so it
			// follows the list built for this request.
			if (isExcel) {
				ResourceBundle rb = LocaleUtil.getResourceBundle("admin.admin", context.getSession().getLocale());

				ExcelData excel = new ExcelData(rb.getString("users.title"));
				excel.setSheetName(rb.getString("users.title"));

				// Each column maps a child element name of a user node to a localized header;
				// created is written as a date.
				List<ExcelDataRow> rl = new ArrayList<ExcelDataRow>();
				rl.add(new ExcelDataRow("fullname", rb.getString("user.fullname")));
				rl.add(new ExcelDataRow("username", rb.getString("user.username")));
				rl.add(new ExcelDataRow("email", rb.getString("user.email")));
				rl.add(new ExcelDataRow("mobilephone", rb.getString("user.mobile")));
				rl.add(new ExcelDataRow("homephone", rb.getString("user.phone")));
				rl.add(new ExcelDataRow("created", rb.getString("list.created"), ExcelDataRow.RowType.DATE));

				List excelList = getRootElement().selectNodes("//user", "fullname");
				excel.loadFromXml(rl, excelList);

				ExcelWriter.write(context, excel);
			}
		} catch (SelfServiceException ex) {
			throw new BirdException(ex);
		}
	}

	protected List<String> getAlphabet(Locale locale) {

		List<String> list = new ArrayList<String>();
		// A to Z is always returned. For Icelandic sessions, nine further characters are appended
		// and the whole list is re-sorted with an Icelandic Collator, so they fall into that
		// locale's order.
		for (char i = 'A'; i <= 'Z'; i++) {
			list.add(Character.valueOf(i).toString());
		}

		if ("is".equals(locale.getLanguage())) {
			char[] ice = new char[] { 193, 201, 205, 211, 218, 221, 214, 198, 222 };
			for (char c : ice) {
				list.add(Character.valueOf(c).toString());
			}
			Collator icelandicCollator = Collator.getInstance(new Locale("is", "IS"));
			Collections.sort(list, icelandicCollator);
		}

		return list;
	}

}
