/*
 * Serves the admin pages' background POST requests. It picks an operation from the "action"
 * request parameter and carries it out through the config, form, queue and user services. It
 * records the result as child elements of one dom4j "data" document, then converts that XML to
 * JSON and writes it as the response. Most branches catch their own checked exceptions and turn
 * them into "error" elements, so a reply is still written when an operation fails. The contact
 * actions save their change first and then send e-mail built from the "portal.messages" bundle,
 * with placeholders filled from the user and company documents.
 */
package net.torterex.selfservice.pages.admin;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.WebContext;
import is.hugvit.bird.WebElementBase;
import is.hugvit.bird.jaas.security.BirdUserPrincipal;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import net.torterex.selfservice.IGoProDataStore;
import net.torterex.selfservice.ITargetGroupGenerator;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.communications.Messenger;
import net.torterex.selfservice.communications.Translator;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.Company;
import net.torterex.selfservice.data.Contact;
import net.torterex.selfservice.data.DirectoryUser;
import net.torterex.selfservice.data.FormGuidance;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.List;
import net.torterex.selfservice.data.ListItem;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.SimpleMessage;
import net.torterex.selfservice.data.StatusList;
import net.torterex.selfservice.data.StatusListItem;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.gopro.Endpoint;
import net.torterex.selfservice.data.gopro.GoProClientBaseReference;
import net.torterex.selfservice.data.gopro.RemoteGoPro;
import net.torterex.selfservice.data.routing.QueueLogEntry;
import net.torterex.selfservice.data.routing.RoutingQueueEntry;
import net.torterex.selfservice.data.targetgroup.TargetGroup;
import net.torterex.selfservice.datastore.DataStoreFactory;
import net.torterex.selfservice.exceptions.CommunicationException;
import net.torterex.selfservice.exceptions.ConfigException;
import net.torterex.selfservice.exceptions.GoProDataStoreException;
import net.torterex.selfservice.exceptions.GuidanceException;
import net.torterex.selfservice.exceptions.MessageException;
import net.torterex.selfservice.exceptions.UserException;
import net.torterex.selfservice.filters.UserFilter;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.services.QueueService;
import net.torterex.selfservice.services.UserService;
import net.torterex.selfservice.util.BaseDocumentUtil;
import net.torterex.selfservice.util.Dom4JUtil;
import net.torterex.selfservice.util.LocaleUtil;
import net.torterex.selfservice.util.SignatureUtil;
import net.torterex.selfservice.util.StringUtil;
import net.torterex.selfservice.util.ThreadContext;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * Web element that answers only POST. Its doPost method holds all of the action handling, and the
 * two static helpers below it are the only other members.
 */
public class WebXml extends WebElementBase {

  /**
   * Read once when the class loads. The same value names the charset in the Content-Type header
   * and encodes the response bytes, so the declared and actual encodings always agree.
   */
  private static final String ENCODING_CHARSET = SelfServiceEngine.getEncoding();

  /**
   * Runs at most one branch per request, chosen by the "action" parameter. Each branch adds
   * "status", "error" or data elements to the shared root. The document is serialized only after
   * the branch finishes, so a branch never writes to the response itself.
   */
  public void doPost(WebContext context) throws BirdException {
    String postaction = context.getRequest().getParameter("action");
    // The response is taken here but not touched until the end, when the JSON has been built.
    HttpServletResponse res = context.getResponseExclusive();

    OutputFormat format = OutputFormat.createCompactFormat();
    format.setEncoding(ENCODING_CHARSET);
    format.setSuppressDeclaration(false);
    format.setOmitEncoding(false);

    // Every branch appends under this root. After the XML-to-JSON conversion the client gets a
    // single top-level "data" object, and repeated child names such as "user" become JSON arrays.
    Document doc = new DocumentFactory().createDocument();
    Element root = doc.addElement("data");

    // A missing or unrecognised action falls through each test to the final else, which answers
    // "Invalid request.".
    if ((postaction != null) && "checkconnection".equals(postaction)) {
      try {
        // get posted data
        String jsonData = context.getRequest().getParameter("data");
        // readData raises JSONException when the "data" parameter is absent or is not a JSON
        // object. A missing "type", "host", "user" or "pass" key also raises JSONException from
        // getString. Both are reported as "error".
        JSONObject jo = readData(jsonData);
        String storetype = jo.getString("type");

        // Enum valueOf throws IllegalArgumentException for a type name that matches no constant.
        // None of the catch blocks below handles it, so it leaves doPost and no JSON body is
        // written.
        RemoteGoPro.GoPro goPro = RemoteGoPro.GoPro.valueOf(storetype);
        // The organization exists only to carry the posted endpoint into testConnection. Nothing
        // in this branch stores it.
        Organization o = new Organization();
        Endpoint ep = new Endpoint();
        ep.setHostname(jo.getString("host"));
        ep.setUsername(jo.getString("user"));
        ep.setPassword(jo.getString("pass"));
        ep.setGoproType(goPro);
        o.setEndpoint(ep);

        // The factory chooses the data store implementation from the endpoint.
        IGoProDataStore store = DataStoreFactory.getDataStore(ep);
        boolean success = store.testConnection(o);

        // A false result from testConnection gives "failed". An exception from the store gives an
        // "error" element instead of a status.
        if (success) {
          root.addElement("status").setText("success");
        } else {
          root.addElement("status").setText("failed");
        }

      } catch (JSONException ex) {
        root.addElement("error").setText(ex.getMessage());
      } catch (GoProDataStoreException ex) {
        root.addElement("error").setText(ex.getMessage());
      } catch (SelfServiceException ex) {
        root.addElement("error").setText(ex.getMessage());
      }

    } else if ((postaction != null) && "addlistitem".equals(postaction)) {
      try {
        String jsonData = context.getRequest().getParameter("data");
        JSONObject jo = readData(jsonData);
        String listId = jo.getString("lid");
        String name = jo.getString("name");
        String alias = jo.getString("alias");

        // When the list id matches no list, the branch adds nothing and the reply is an empty
        // "data" object with neither status nor error.
        if ((listId != null) && (name != null)) {
          List list = ConfigService.getList(listId);

          if (list != null) {
            // depending on the type of list, create the type of listitem
            ListItem item;
            // Items of a status list must carry a valid base status. For example, status "X" with
            // no matching enum constant becomes ConfigException "Base status: X is not valid", and
            // the item is neither added nor saved.
            if (list instanceof StatusList) {
              item = new StatusListItem(name, alias);
              String status = jo.getString("status");
              StatusListItem.Status s = null;
              try {
                s = StatusListItem.Status.valueOf(status);
              } catch (Exception ex) {
                throw new ConfigException("Base status: " + status + " is not valid");
              }
              ((StatusListItem) item).setStatus(s);

            } else {
              item = new ListItem(name, alias);
            }

            // The item is added in memory and then the whole list is saved, so the new item exists
            // only after updateList succeeds.
            list.addListItem(item);
            ConfigService.updateList(list);
          }
        }

      } catch (JSONException ex) {
        root.addElement("error").setText(ex.getMessage());
      } catch (SelfServiceException ex) {
        root.addElement("error").setText(ex.getMessage());
      } catch (ConfigException ex) {
        root.addElement("error").setText(ex.getMessage());
      }

    } else if ((postaction != null) && "deleteguidance".equals(postaction)) {
      try {
        String guidanceId = context.getRequest().getParameter("gid");
        String templateId = context.getRequest().getParameter("tid");

        // Both ids come from plain request parameters, not from the JSON "data" field. If either
        // is missing, the action is refused before any lookup.
        if ((guidanceId == null) || (templateId == null)) {
          throw new SelfServiceException("Invalid parameters");
        }

        FormTemplate ft = FormService.getFormTemplate(templateId, false);

        if (ft == null) {
          throw new SelfServiceException("Invalid formtemplate Id");
        }

        // The guidance is looked up through its form template, so a guidance id that belongs to
        // another template is reported as invalid.
        FormGuidance fg = ft.getGuidance(guidanceId);

        if (fg == null) {
          throw new SelfServiceException("Invalid guidance Id");
        }

        // set the guidance to deleted and save it
        fg.setDeleted(true);
        FormService.updateGuidance(fg);

      } catch (SelfServiceException ex) {
        root.addElement("error").setText(ex.getMessage());
      } catch (GuidanceException ex) {
        root.addElement("error").setText(ex.getMessage());
      }

    } else if ((postaction != null) && "certificate".equals(postaction)) {
      try {
        String organizationId = context.getRequest().getParameter("oid");
        Organization org = ConfigService.getOrganization(organizationId);

        // An unknown organization, or one without a stored certificate, produces an empty reply
        // rather than an error.
        if ((org != null) && (org.getCertificate() != null)) {
          X509Certificate cert = SignatureUtil.getCertificate(org);

          if (cert != null) {
            Element cel = root.addElement("certificate");
            // The issuer and subject distinguished names and the serial number come from the
            // parsed X.509 certificate, and the serial is written as a decimal string.
            cel.addElement("issuer").setText(cert.getIssuerDN().getName());
            cel.addElement("subject").setText(cert.getSubjectDN().getName());
            cel.addElement("serial").setText(String.valueOf(cert.getSerialNumber()));

            // Both validity dates use the date format that LocaleUtil supplies.
            DateFormat df = LocaleUtil.getDateFormat();
            cel.addElement("validfrom").setText(df.format(cert.getNotBefore()));
            cel.addElement("validto").setText(df.format(cert.getNotAfter()));
          } else {
            root.addElement("error").setText("Error parsing certificate");
          }
        }

      } catch (SelfServiceException ex) {
        // The failure goes to the process's standard error stream and is also returned to the
        // client as "error".
        ex.printStackTrace();
        root.addElement("error").setText(ex.getMessage());
      }

    } else if ((postaction != null) && "computedlist".equals(postaction)) {
      try {
        // The computed keys come grouped by section. Each section becomes an element named after
        // its section key, so every section key has to be a valid XML element name.
        Hashtable<String, Properties> bucket = LocaleUtil.getComputedKeys();

        Set<String> sectionKeys = bucket.keySet();

        for (String sectionKey : sectionKeys) {
          Element el = root.addElement(sectionKey);
          Properties props = bucket.get(sectionKey);

          Set<String> keys = props.stringPropertyNames();
          for (String key : keys) {
            // Only the key "<section>.title" is treated as the section heading. For a section
            // "user", the key "user.title" becomes the "title" child, and every other key becomes
            // an "item" with "key" and "value". The Properties set has no fixed order.
            if (key.equals(sectionKey + ".title")) {
              Dom4JUtil.addElement(el, "title", props.getProperty(key));
              continue;
            }

            Element elEntry = el.addElement("item");
            Dom4JUtil.addElement(elEntry, "key", key);
            Dom4JUtil.addElement(elEntry, "value", props.getProperty(key));
          }
        }

      } catch (JSONException ex) {
        root.addElement("error").setText(ex.getMessage());
      }

    } else if ((postaction != null) && "deletelistitem".equals(postaction)) {
      try {
        String jsonData = context.getRequest().getParameter("data");
        JSONObject jo = readData(jsonData);
        String listId = jo.getString("lid");
        String itemId = jo.getString("id");

        // A missing "lid" or "id" key already raises JSONException from getString and is reported
        // the same way.
        if ((listId == null) || (itemId == null)) {
          throw new SelfServiceException("Invalid parameters");
        }

        List list = ConfigService.getList(listId);
        if (list == null) {
          throw new SelfServiceException("Invalid list Id");
        }

        ListItem item = list.getListItem(itemId);
        if (item == null) {
          throw new SelfServiceException("Invalid item Id");
        }

        // set the listitem to deleted, update the list
        item.setDeleted(true);
        ConfigService.updateList(list);
        root.addElement("status").setText("success");
        root.addElement("deleted_id").setText(itemId);
        // The client gets the list's current default item id, but only when the list has one.
        if (list.getDefaultListItem() != null) {
          root.addElement("default_id").setText(list.getDefaultListItem().getId());
        }

      } catch (JSONException ex) {
        root.addElement("error").setText(ex.getMessage());
      } catch (SelfServiceException ex) {
        root.addElement("error").setText(ex.getMessage());
      } catch (ConfigException ex) {
        root.addElement("error").setText(ex.getMessage());
      }

    } else if ((postaction != null) && "targetgroupuserpreview".equals(postaction)) {
      try {
        String json = context.getRequest().getParameter("data");
        JSONObject jo = readData(json);
        String className = jo.getString("className");
        String params = jo.getString("params");

        try {
          // The class named by the client is loaded without being initialised. Checking that it
          // implements ITargetGroupGenerator before newInstance makes the cast below always
          // succeed. newInstance needs a public no-argument constructor.
          Class<?> generatorClass = Class.forName(className, false, WebXml.class.getClassLoader());
          if (!ITargetGroupGenerator.class.isAssignableFrom(generatorClass)) {
            throw new SelfServiceException("Invalid target group class");
          }
          ITargetGroupGenerator generator = (ITargetGroupGenerator) generatorClass.newInstance();
          TargetGroup group = new TargetGroup();
          // The raw parameter string is stored on a throwaway TargetGroup, which converts it into
          // the Properties the generator reads. The same group is then passed to getAudience.
          group.setClassParameters(params);
          generator.setProperties(group.getParametersAsProperties());

          java.util.List<DirectoryUser> userList = generator.getAudience(group);
          // At most ten users go into the preview. For example, an audience of 25 returns the
          // first 10, and an audience of 3 returns all 3. Nothing here reports the audience's full
          // size.
          int maxResults = 10;
          for (int i = 0; ((i < userList.size()) && (i < maxResults)); i++) {
            DirectoryUser du = userList.get(i);
            Element del = root.addElement("user");
            Dom4JUtil.addElement(del, "fullname", du.getFullName());
            Dom4JUtil.addElement(del, "email", du.getEmail());
          }

          root.addElement("status").setText("success");

        } catch (Exception ex) {
          root.addElement("error").setText(ex.getMessage());
        }
      } catch (JSONException ex) {
        root.addElement("error").setText(ex.getMessage());
      }

    } else if ((postaction != null) && "getlistitem".equals(postaction)) {
      try {
        // The item id comes from the "itemId" request parameter, not from JSON.
        String listItemId = context.getRequest().getParameter("itemId");

        if (listItemId == null) {
          throw new SelfServiceException("Invalid item Id");
        }

        // The item is looked up by id alone, without its list.
        ListItem listItem = ConfigService.getListItem(listItemId);
        Element del = root.addElement("listItem");
        Dom4JUtil.addElement(del, "subject", listItem.getSubject());
        Dom4JUtil.addElement(del, "alias", listItem.getAlias());
        Dom4JUtil.addElement(del, "id", listItemId);

        // Only status list items have a status, so plain items have no "status" child.
        if (listItem instanceof StatusListItem) {
          Dom4JUtil.addElement(del, "status", ((StatusListItem) listItem).getStatus().toString());
        }

      } catch (SelfServiceException se) {
        root.addElement("error").setText(se.getMessage());
      } catch (ConfigException ce) {
        root.addElement("error").setText(ce.getMessage());
      }

    } else if ((postaction != null) && "updatelistitem".equals(postaction)) {
      try {
        String json = context.getRequest().getParameter("data");
        JSONObject jo = readData(json);
        String alias = jo.getString("alias");
        String subject = jo.getString("name");
        String lid = jo.getString("lid");
        // An empty name is refused before any item is built. A missing "name" key has already
        // raised JSONException.
        if (subject.equalsIgnoreCase("")) {
          throw new SelfServiceException("List item name is missing");
        }

        ListItem listItem = null;
        // A non-empty "status" makes the update a StatusListItem. For example, status "X" is
        // refused with ConfigException "Base status: X is not valid". An empty status produces a
        // plain ListItem.
        if ((jo.getString("status") != null) && (!("".equalsIgnoreCase(jo.getString("status"))))) {
          try {
            listItem = new StatusListItem();
            StatusListItem.Status status = StatusListItem.Status.valueOf(jo.getString("status"));
            ((StatusListItem) listItem).setStatus(status);
          } catch (Exception ex) {
            throw new ConfigException("Base status: " + jo.getString("status") + " is not valid");
          }

        } else {
          listItem = new ListItem();
        }
        // A new item object is filled from the posted fields alone, with its id taken from the
        // posted "lid" value, and handed to updateListItem. Fields that were not posted are left
        // unset on that object.
        listItem.setAlias(alias);
        listItem.setSubject(subject);
        listItem.setId(lid);
        ConfigService.updateListItem(listItem);

      } catch (JSONException je) {
        root.addElement("error").setText(je.getMessage());
      } catch (SelfServiceException se) {
        root.addElement("error").setText(se.getMessage());
      } catch (ConfigException ce) {
        root.addElement("error").setText(ce.getMessage());
      }

    } else if ((postaction != null) && "targetgroupclass".equals(postaction)) {
      try {
        String json = context.getRequest().getParameter("data");
        JSONObject jo = readData(json);
        String className = jo.getString("className");

        try {
          // The class is loaded and checked the same way as in the target group preview. Here it
          // is only instantiated, so its info and parameters can be read.
          Class<?> generatorClass = Class.forName(className, false, WebXml.class.getClassLoader());
          if (!ITargetGroupGenerator.class.isAssignableFrom(generatorClass)) {
            throw new SelfServiceException("Invalid target group class");
          }
          ITargetGroupGenerator generator = (ITargetGroupGenerator) generatorClass.newInstance();
          root.addElement("status").setText("success");
          Dom4JUtil.addElement(root, "info", generator.getInfo());

          Element elParams = root.addElement("params");

          // Only entries whose key and value both pass StringUtil.isValid become "param" elements.
          // In the JSON, each param's attribute appears as "key" and its text as "content".
          Properties p = generator.getPropertes();
          if (p != null) {
            Enumeration<Object> en = p.keys();
            while (en.hasMoreElements()) {
              // A Properties key that is not a String throws ClassCastException, which the inner
              // catch reports as an error.
              String key = (String) en.nextElement();
              String val = p.getProperty(key);
              if (StringUtil.isValid(key) && StringUtil.isValid(val)) {
                Element elParam = elParams.addElement("param");
                elParam.addAttribute("key", key);
                elParam.setText(val);
              }
            }
          }

        } catch (Exception ex) {
          root.addElement("error").setText(ex.getMessage());
        }
      } catch (JSONException ex) {
        root.addElement("error").setText(ex.getMessage());
      }

    } else if ((postaction != null) && "queuelog".equals(postaction)) {
      try {
        String json = context.getRequest().getParameter("data");
        JSONObject jo = readData(json);
        String queueId = jo.getString("queue_id");

        // When the log is null or empty, the reply has no status. Otherwise only the entry at
        // index 0 is returned, with its own XML added under the root.
        java.util.List<QueueLogEntry> list = QueueService.getQueueLog(queueId);
        if ((list != null) && (list.size() > 0)) {
          QueueLogEntry newest = list.get(0);
          root.addElement("status").setText("success");
          // An "index" value, if the client sent one, is echoed back unchanged next to the log
          // entry.
          if (jo.has("index")) {
            root.addElement("index").setText(jo.get("index").toString());
          }

          root.add(newest.getXml());
        }

      } catch (JSONException ex) {
        root.addElement("error").setText(ex.getMessage());
      } catch (SelfServiceException ex) {
        root.addElement("error").setText(ex.getMessage());
      }

    } else if ((postaction != null) && "logusersearch".equals(postaction)) {
      try {
        String searchKey = context.getRequest().getParameter("query");

        // A missing or empty "query" produces an empty reply without searching. Only users whose
        // status is verified are searched.
        if (!((searchKey == null) || "".equals(searchKey))) {
          // do the search
          UserFilter filter = new UserFilter();
          filter.setSearchString(searchKey);
          filter.setVerifiedStatus(UserFilter.VerifiedStatus.VERIFIED);
          java.util.List<User> userlist = UserService.getUsers(filter);

          root.addElement("query").setText(searchKey);
          if ((userlist != null) && (userlist.size() > 0)) {
            for (User u : userlist) {
              // Each user adds one "suggestions" name and one nested "data" element holding the
              // user's XML. For example, two hits turn into two parallel JSON arrays in the same
              // order.
              root.addElement("suggestions").setText(u.getFullname());
              root.addElement("data").add(u.getXml());
            }
          }
        }
      } catch (SelfServiceException ex) {
        root.addElement("error").setText(ex.getMessage());
      }

    } else if ((postaction != null) && "usersearch".equals(postaction)) {
      // The "keyword" parameter goes to the filter unchecked, even when it is null.
      String searchKey = context.getRequest().getParameter("keyword");

      try {
        // do the search
        UserFilter filter = new UserFilter();
        filter.setSearchString(searchKey);
        filter.setVerifiedStatus(UserFilter.VerifiedStatus.VERIFIED);
        java.util.List<User> userlist = UserService.getUsers(filter);

        // Clean up deleted documents from result set
        BaseDocumentUtil.removeDeletedDocuments(userlist);

        // Each user that remains becomes a caption and value pair of full name and id.
        for (User user : userlist) {
          Element el = root.addElement("user");
          el.addElement("caption").setText(user.getFullname());
          el.addElement("value").setText(user.getId());
        }
      } catch (SelfServiceException ex) {
        root.addElement("error").setText(ex.getMessage());
      }

    } else if ((postaction != null) && "queueremoval".equals(postaction)) {
      try {
        String documentId = context.getRequest().getParameter("id");
        // An unknown id produces an empty reply. Otherwise the entry is flagged as deleted, not
        // removed, and saved.
        RoutingQueueEntry entry = QueueService.getRoutingQueueEntry(documentId);
        if (entry != null) {
          // Set document as deleted
          entry.setDeleted(true);
          QueueService.updateRoutingQueueEntry(entry);
          root.addElement("status").setText("success");
          root.addElement("deleted_id").setText(documentId);
        }

      } catch (SelfServiceException ex) {
        root.addElement("error").setText(ex.getMessage());
      }

    } else if ((postaction != null) && "deletereference".equals(postaction)) {
      try {
        String jsonData = context.getRequest().getParameter("data");
        JSONObject jo = readData(jsonData);
        String userId = jo.getString("uid");
        String referenceId = jo.getString("rid");

        if ((referenceId == null) || (userId == null)) {
          throw new SelfServiceException("Invalid parameters");
        }

        User user = UserService.getUser(userId);
        if (user == null) {
          throw new SelfServiceException("User was not found!");
        }

        GoProClientBaseReference clientReference = null;
        // Only the first reference with the matching id is flagged and saved. The other references
        // on the user are left unchanged.
        for (GoProClientBaseReference ref : user.getGoproClientReferences()) {
          //Find a reference match.
          if (ref.getId().equals(referenceId)) {
            //Mark the reference as deleted
            ref.setDeleted(true);
            clientReference = ref;
            break;
          }
        }

        //Check if the client reference was found.
        if (clientReference == null) {
          throw new SelfServiceException("The Client reference was not found!");
        }

        UserService.updateGoProClientReference(clientReference);

        root.addElement("status").setText("success");
        root.addElement("deleted_id").setText(referenceId);

      } catch (JSONException ex) {
        root.addElement("error").setText(ex.getMessage());
      } catch (SelfServiceException ex) {
        root.addElement("error").setText(ex.getMessage());
      }

      //Toggle contact manager flag on contact
    } else if ((postaction != null) && "togglecontactmanager".equals(postaction)) {
      try {
        String jsonData = context.getRequest().getParameter("data");
        JSONObject jo = readData(jsonData);
        String contactId = jo.getString("contactId");

        if (contactId == null) {
          throw new SelfServiceException("Invalid parameters");
        }

        Contact contact = UserService.getContact(contactId);
        if (contact == null) {
          throw new SelfServiceException("The contact specified was not found");
        }
        // The flag is flipped and saved. The new value is returned, and the JSON conversion turns
        // the text "true" or "false" into a JSON boolean.
        contact.setManager(!contact.isManager());

        UserService.updateContact(contact);

        root.addElement("status").setText("success");
        root.addElement("contact_id").setText(contact.getId());
        root.addElement("manager").setText(String.valueOf(contact.isManager()));

      } catch (JSONException ex) {
        root.addElement("error").setText(ex.getMessage());
      } catch (SelfServiceException ex) {
        root.addElement("error").setText(ex.getMessage());
      }

    } else if ((postaction != null) && "addcontact".equals(postaction)) {
      try {
        String jsonData = context.getRequest().getParameter("data");
        JSONObject jo = readData(jsonData);
        String userId = jo.getString("uid");
        String companyId = jo.getString("cid");

        if ((userId == null) || (companyId == null)) {
          throw new SelfServiceException("Invalid parameters");
        }

        // Contacts added from this page start out confirmed and not as managers.
        Contact contact = new Contact(userId, companyId);
        contact.setManager(false);
        contact.setConfirmed(true);
        // The contact is saved before any mail is sent. If a notification fails, the contact stays
        // created while the reply carries an "error" and no "status".
        UserService.createContact(contact);

        //send a notification message to the user.
        createNotification(contact, context);

        root.addElement("status").setText("success");

      } catch (JSONException | UserException | CommunicationException | MessageException | SelfServiceException ex) {
        root.addElement("error").setText(ex.getMessage());
      }

    } else if ((postaction != null) && "deletecontact".equals(postaction)) {
      try {
        String jsonData = context.getRequest().getParameter("data");
        JSONObject jo = readData(jsonData);
        String contactId = jo.getString("contactId");

        if (contactId == null) {
          throw new SelfServiceException("Invalid parameters");
        }

        // The contact is flagged as deleted first and then read back by id, to get the company and
        // user ids used for the notice.
        UserService.deleteContact(contactId); // Set the contact to deleted

        Contact contact = UserService.getContact(contactId);
        Company company = UserService.getCompany(contact.getCompanyId());
        User targetUser = UserService.getUser(contact.getUserId());

        //Build and send the message
        ResourceBundle rb = LocaleUtil.getResourceBundle("portal.messages");
        // The "contact.deleted" subject and body come from the bundle, and the body's placeholders
        // are filled from the target user and the company.
        String subject = rb.getString("contact.deleted.subject");
        String message = rb.getString("contact.deleted.body");
        message = Translator.translate(Arrays.asList(new BaseDocument[]{targetUser, company}), message);
        // The notice goes only to the contact's own user, by e-mail.
        Messenger.sendMessage(targetUser, new SimpleMessage(subject, message), User.Communications.EMAIL, true);

        root.addElement("status").setText("success");
        root.addElement("deleted_id").setText(contactId);

      } catch (JSONException ex) {
        root.addElement("error").setText(ex.getMessage());
      } catch (SelfServiceException ex) {
        root.addElement("error").setText(ex.getMessage());
      } catch (UserException ex) {
        root.addElement("error").setText(ex.getMessage());
      } catch (CommunicationException ex) {
        root.addElement("error").setText(ex.getMessage());
      } catch (MessageException ex) {
        root.addElement("error").setText(ex.getMessage());
      }

    } else if ((postaction != null) && "confirmcontact".equals(postaction)) {
      try {
        String jsonData = context.getRequest().getParameter("data");
        JSONObject jo = readData(jsonData);
        String contactId = jo.getString("contactId");

        if (contactId == null) {
          throw new SelfServiceException("Invalid parameters");
        }

        Contact contact = UserService.getContact(contactId); // Get the contact
        if (contact == null) {
          throw new SelfServiceException("The contact specified was not found");
        }
        contact.setConfirmed(true);

        // set assignedBy
        BirdUserPrincipal principal = ThreadContext.getCurrentUser();
        // When no user is bound to the current thread, the contact is still confirmed, but its
        // assigned-by id is left as it was.
        if (principal != null) {
          contact.setAssignedById(principal.getUserId());
        }

        // The confirmation is saved before the e-mail is sent. A mail failure therefore leaves the
        // contact confirmed while the reply reports an error.
        UserService.updateContact(contact); // Set the contact to confirmed

        Company company = UserService.getCompany(contact.getCompanyId());
        User targetUser = UserService.getUser(contact.getUserId());
        // This bundle lookup takes no request, whereas createNotification passes the current
        // request to LocaleUtil.
        ResourceBundle rb = LocaleUtil.getResourceBundle("portal.messages");
        String subject = rb.getString("contact.confirmed.subject");
        String message = rb.getString("contact.confirmed.body");
        message = Translator.translate(Arrays.asList(new BaseDocument[]{targetUser, company}), message);
        Messenger.sendMessage(targetUser, new SimpleMessage(subject, message), User.Communications.EMAIL, true);

        root.addElement("status").setText("success");
        root.addElement("contact_id").setText(contactId);
      } catch (JSONException ex) {
        root.addElement("error").setText(ex.getMessage());
      } catch (SelfServiceException ex) {
        root.addElement("error").setText(ex.getMessage());
      } catch (UserException ex) {
        root.addElement("error").setText(ex.getMessage());
      } catch (CommunicationException ex) {
        root.addElement("error").setText(ex.getMessage());
      } catch (MessageException ex) {
        root.addElement("error").setText(ex.getMessage());
      }

    } else {
      // Reached when the action is missing or matches none of the branches above.
      root.addElement("error").setText("Invalid request.");
    }

    // convert the dom4j structure into a json response
    try {
      // The whole dom4j tree is serialized and then parsed by org.json's XML converter. This also
      // turns text that looks numeric or boolean into JSON numbers or booleans.
      JSONObject json = XML.toJSONObject(doc.asXML());
      res.setContentType("application/json; charset=" + ENCODING_CHARSET + "");
      BufferedOutputStream out = new BufferedOutputStream(res.getOutputStream());
      // The JSON text is encoded with the same charset the header declares. Closing the buffered
      // stream flushes it.
      out.write(json.toString().getBytes(ENCODING_CHARSET));
      out.close();
    } catch (IOException ex) {
      // Failures while converting or writing are not reported in the body. They are wrapped in
      // BirdException and leave doPost.
      throw new BirdException(ex);
    } catch (JSONException ex) {
      throw new BirdException(ex);
    }
  }

  /**
   * Sends the "contact.confirmed" message to the contact's user. It then sends the
   * "manager.confirmed" message to each company contact whose contact-manager flag is set. The
   * bundle is resolved with the current request, and any checked failure stops the remaining
   * sends.
   */
  public static void createNotification(Contact contact, WebContext context) throws UserException, SelfServiceException, CommunicationException, MessageException {

    Company company = UserService.getCompany(contact.getCompanyId());
    User targetUser = UserService.getUser(contact.getUserId());

    ResourceBundle rb = LocaleUtil.getResourceBundle("portal.messages", context.getRequest());
    String subject = rb.getString("contact.confirmed.subject");
    String message = rb.getString("contact.confirmed.body");
    message = Translator.translate(Arrays.asList(new BaseDocument[]{targetUser, company}), message);
    SimpleMessage sm = new SimpleMessage(subject, message);
    Messenger.sendMessage(targetUser, sm, User.Communications.EMAIL, true);

    // Each manager's message is filled from that manager's own user document together with the
    // company, so every manager receives text filled from their own data.
    for (User contactManager : company.getContacts()) {
      if (contactManager.isContactManager()) {
        String subjectContactManager = rb.getString("manager.confirmed.subject");
        String messageContactManager = rb.getString("manager.confirmed.body");

        messageContactManager = Translator.translate(Arrays.asList(new BaseDocument[]{contactManager, company}), messageContactManager);
        SimpleMessage smContactManager = new SimpleMessage(subjectContactManager, messageContactManager);
        Messenger.sendMessage(contactManager, smContactManager, User.Communications.EMAIL, true);
      }
    }
  }

  /**
   * Reads the posted data; a request without it is refused like malformed data.
   */
  private static JSONObject readData(String data) throws JSONException {
    if (data == null) {
      throw new JSONException("No data defined.");
    }
    // The JSONObject constructor throws JSONException for text that is not a JSON object, for
    // example "abc" or an empty string, so doPost reports it just as it reports a missing field.
    return new JSONObject(data);
  }
}
