/*
 * Shows contact managers the companies they manage, each with the XML of all its contacts, under a
 * manager element; users who are not contact managers are redirected to home.html. Service and
 * user errors are rethrown as BirdException.
 */
package net.torterex.selfservice.pages.portal;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.WebContext;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.Company;
import net.torterex.selfservice.data.Contact;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.exceptions.UserException;
import net.torterex.selfservice.pages.BasePage;
import net.torterex.selfservice.services.UserService;

import org.dom4j.Element;

public class ContactManagerPage extends BasePage {

    @Override
    public void doGet(WebContext context) throws BirdException {
        try {
            User currentUser = getCurrentUser(context);
            if (!currentUser.isContactManager()) {
                redirect(context, "home.html");
            } else {
                Element el = dataroot.addElement("manager");
                for (Contact contact : currentUser.getContactList()) {
                    // Non-manager and deleted contact entries are skipped; every remaining entry
                    // adds its company's XML along with the company's full contact list.
                    if (contact.isManager() && !contact.isDeleted()) {
                        Company com = UserService.getCompany(contact.getCompanyId());
                        Element elCompany = com.getXml();
                        Element elContacts = elCompany.addElement("contacts");
                        for (User contactUser : com.getContacts()) {
                            elContacts.add(contactUser.getXml());
                        }
                        el.add(elCompany);
                    }
                }
            }
        } catch (SelfServiceException ex) {
            throw new BirdException(ex);
        } catch (UserException ex) {
            throw new BirdException(ex);
        }
    }

    /**
     * POST requests do nothing on this page.
     */
    @Override
    public void doPost(WebContext context) throws BirdException {

    }

}
