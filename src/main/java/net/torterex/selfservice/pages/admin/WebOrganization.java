/*
 * Administers one organization record through a form page. The constructor declares the form
 * fields. queryOpen copies a stored Organization into them, and querySave normalizes checkbox
 * values and validates them. doSave then writes the values back through ConfigService and returns
 * to the organization list. doGet handles side actions chosen by the "do" request parameter:
 * dropping the signing certificate, deleting the logo, or streaming a connection XML file. doXML
 * adds the lookup data the page renders. Logo uploads go through processFileLogo, whose metadata
 * change is stored by the create or update call that follows it in doSave.
 */
package net.torterex.selfservice.pages.admin;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.BirdFile;
import is.hugvit.bird.Field;
import is.hugvit.bird.Form;
import is.hugvit.bird.WebContext;
import is.hugvit.bird.WebForm;
import is.hugvit.bird.licence.LicenceService;
import is.hugvit.io.ByteArrayInputStreamEx;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.Calendar;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletResponse;

import net.torterex.selfservice.IPDFSigningProvider;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.MetaData;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.gopro.Endpoint;
import net.torterex.selfservice.data.gopro.RemoteGoPro;
import net.torterex.selfservice.exceptions.OrganizationException;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.util.BirdUtil;
import net.torterex.selfservice.util.Dom4JUtil;
import net.torterex.selfservice.util.LocaleUtil;
import net.torterex.selfservice.util.ModuleHelper;
import net.torterex.selfservice.util.SignatureUtil;
import net.torterex.selfservice.util.StringUtil;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class WebOrganization extends WebForm {
  
  /**
   * Declares the form keys that the other methods read and write by name. A key used in doSave,
   * queryOpen or querySave must match a string declared here exactly.
   */
  public WebOrganization() {
    add(new Field("name", true));
    add(new Field("alias", true));
    add(new Field("cssfile"));
    add(new Field("footer"));
    add(new Field("logo", 6));
    add(new Field("is-logo", 2));
    
    // filled in by queryOpen with the path to the stored logo
    add(new Field("logo-path"));
    
    add(new Field("is-enabled", 2));
    add(new Field("is-remote", 2));
    add(new Field("is-service-account", 2));
    add(new Field("service-email"));
    
    
    // These six keys match the Organization.MailPreference constant names. doSave folds them into
    // one number, and queryOpen splits it back into separate flags.
    add(new Field("ApplicationConfirmation", 2));
    add(new Field("CaseStatusUpdates", 2));
    add(new Field("NewCaseDocuments", 2));
    add(new Field("CaseReminders", 2));
    add(new Field("ContactNotifications", 2));
    add(new Field("TaskReminders", 2));
    
    add(new Field("customclass"));
    
    // pdf signing
    add(new Field("is-signing", 2));
    // contains-certificate tells doSave and querySave whether a certificate is already stored. An
    // uploaded certificate is read only when this is false and is-signing is true.
    add(new Field("contains-certificate", 2));
    add(new Field("certificate", 6));
    add(new Field("certkey"));
    
    add(new Field("servertype", true));
    add(new Field("hostname", true));
    add(new Field("username"));
    add(new Field("password"));
    add(new Field("broker-destination-id"));
 
  }
    
  @Override
  public void doSave(WebContext context, Form data) throws BirdException {
    try {
      
      Organization o = null;
      if(data.isCreate()) {
        o = new Organization();
      } else if(data.isEdit()) {
        o = ConfigService.getOrganization(data.getID());
      }
      
      if((data.isCreate() || data.isEdit()) && o != null) {
        o.setSubject(data.getString("name"));
        o.setAlias(data.getString("alias"));
        o.setCssFile(data.getString("cssfile", null));
        o.setFooter(data.getString("footer", null));
        o.setEnabled(data.getBoolean("is-enabled"));
        o.setRemoteTemplatesEnabled(data.getBoolean("is-remote"));
        o.setServiceAccountEnabled(data.getBoolean("is-service-account"));
        o.setServiceAccountEmail(data.getString("service-email"));
        o.setCustomClass(data.getString("customclass"));
        
        // The logo is handled after setAlias, so a newly created logo file is named from the
        // submitted alias. It is handled before the create/update call, so the image metadata it
        // adds is stored with the organization.
        InputStream in = data.getInputStream("logo");
        if(in != null) {
          processFileLogo(context, data, in, o);
        }
        
        boolean existingCertificate = data.getBoolean("contains-certificate");
        o.setSigning(data.getBoolean("is-signing"));
        // A stored certificate is kept untouched when contains-certificate is set. Otherwise the
        // uploaded file bytes replace it, and the certificate password is stored encrypted with
        // the crypto.secret setting rather than as typed.
        if(!existingCertificate && o.isSigning()) {
          InputStream cin = data.getInputStream("certificate");
          o.setCertificate(IOUtils.toByteArray(cin));
          String cryptKey = SelfServiceEngine.getConfig("crypto.secret");
          String certKey = SignatureUtil.encryptString(data.getString("certkey"), cryptKey);
          o.setCertificateKey(certKey);
        }
        
        // Reuses the organization's existing Endpoint, so endpoint fields not set below keep their
        // values; a new Endpoint is created only when none exists.
        Endpoint ep = o.getEndpoint();
        if(ep == null) {
          ep = new Endpoint();
        }
        
        // valueOf needs the servertype value to equal a GoPro constant name exactly. Any other
        // string throws IllegalArgumentException, which none of the catch blocks below handle.
        RemoteGoPro.GoPro goproType = RemoteGoPro.GoPro.valueOf(data.getString("servertype"));
        ep.setGoproType(goproType);
        
        ep.setHostname(data.getString("hostname"));
        ep.setUsername(data.getString("username", null));
        ep.setPassword(data.getString("password", null));
        ep.setBrokerDestinationId(data.getString("broker-destination", null));
        // For broker endpoints the destination id is taken from the declared broker-destination-id
        // field, replacing the value read from broker-destination on the line before.
        if(goproType.equals(RemoteGoPro.GoPro.GOPRO_BROKER)) {
          ep.setBrokerDestinationId(data.getString("broker-destination-id", null));
        }
        
        
        o.setEndpoint(ep);
        
        // Adds each checked preference's getValue() into one number. For example, with only
        // CaseStatusUpdates and TaskReminders checked, mailOptions is the sum of those two values,
        // and queryOpen recovers each flag through isMailOptionEnabled.
        int mailOptions = 0;
        if(data.getBoolean("ApplicationConfirmation")) {
          mailOptions += Organization.MailPreference.ApplicationConfirmation.getValue();
        }
        if(data.getBoolean("CaseStatusUpdates")) {
          mailOptions += Organization.MailPreference.CaseStatusUpdates.getValue();
        }
        if(data.getBoolean("NewCaseDocuments")) {
          mailOptions += Organization.MailPreference.NewCaseDocuments.getValue();
        }
        if(data.getBoolean("CaseReminders")) {
          mailOptions += Organization.MailPreference.CaseReminders.getValue();
        }
        if(data.getBoolean("ContactNotifications")) {
          mailOptions += Organization.MailPreference.ContactNotifications.getValue();
        }
        if(data.getBoolean("TaskReminders")) {
          mailOptions += Organization.MailPreference.TaskReminders.getValue();
        }
        o.setMailOptions(mailOptions);
        
        if(data.isCreate()) {
          ConfigService.createOrganization(o);
        } else if(data.isEdit()) { 
          ConfigService.updateOrganization(o);
        }
      }
      
      context.setRedirectPage("ss:organizationlist");
    } catch(SelfServiceException ex) {
      throw new BirdException(ex);
    } catch(OrganizationException ex) {
      data.setError(ex.getMessage());
    } catch(IOException ex) {
      throw new BirdException(ex);
    }
  }
 
  @Override
  public void doGet(WebContext context) throws BirdException {
    super.doGet(context);
    
    String action = context.getRequest().getParameter("do");
    String organizationId = context.getRequest().getParameter("id");
    
    try {
      if("deletecertificate".equals(action)) {
        
        Organization org = ConfigService.getOrganization(organizationId);
        if(org != null) {
          // Clearing signing together with the certificate and key makes queryOpen report
          // contains-certificate as false, so the next save requires a new upload.
          org.setSigning(false);
          org.setCertificate(null);
          org.setCertificateKey(null);
          
          ConfigService.updateOrganization(org);
          
          context.setRedirectPage("ss:organization", "edit&id=" + organizationId);
        }
        
      } else if("deleteimage".equals(action)) {
        
        Organization org = ConfigService.getOrganization(organizationId);
        if(org != null) {
          // The logo file is deleted from storage if it still exists. The metadata entry is only
          // flagged deleted and dirty, and its removal is left to updateOrganization.
          MetaData md = org.getMetaDataByKey("image.id");
          if(md != null) {
            BirdFile bf = BirdUtil.getFile(context, md.getValue());
            if(bf != null) {
              bf.delete();
            }
            
            md.setDeleted(true);
            md.setDirty(true);
            
            ConfigService.updateOrganization(org);
            
            context.setRedirectPage("ss:organization", "edit&id=" + organizationId);
          }
          
        }
        
      } else if("form-builder-file".equals(action)) {
        
        generateFormBuilderConnectionFile(organizationId, context);
        
      }
    } catch(SelfServiceException ex) {
      throw new BirdException(ex);
    } catch(OrganizationException ex) {
      throw new BirdException(ex);
    }
  }
  
  @Override
  public boolean queryOpen(WebContext context, Form data) throws BirdException {
    super.queryOpen(context, data);
    try {
      if(data.isOpen() || data.isEdit()) {
        Organization org = ConfigService.getOrganization(data.getID());
        if(org != null) {
          data.put("name", org.getSubject());
          data.put("alias", org.getAlias());
          
          data.put("cssfile", org.getCssFile());
          data.put("footer", org.getFooter());

          
          data.put("is-signing", org.isSigning());
          data.put("is-enabled", org.isEnabled());
          data.put("is-remote", org.isRemoteTemplatesEnabled());
          data.put("is-service-account", org.isServiceAccountEnabled());
          data.put("service-email", org.getServiceAccountEmail());
          data.put("customclass", org.getCustomClass());
          
          data.put("ApplicationConfirmation", org.isMailOptionEnabled(Organization.MailPreference.ApplicationConfirmation));
          data.put("CaseStatusUpdates", org.isMailOptionEnabled(Organization.MailPreference.CaseStatusUpdates));
          data.put("NewCaseDocuments", org.isMailOptionEnabled(Organization.MailPreference.NewCaseDocuments));
          data.put("CaseReminders", org.isMailOptionEnabled(Organization.MailPreference.CaseReminders));
          data.put("ContactNotifications", org.isMailOptionEnabled(Organization.MailPreference.ContactNotifications));
          data.put("TaskReminders", org.isMailOptionEnabled(Organization.MailPreference.TaskReminders));
          

          // The certificate key is put on the form only while signing is on; the value is the
          // encrypted form written by doSave.
          if(org.isSigning()) {
            data.put("certkey", org.getCertificateKey());
          }
          
          // contains-certificate is false only when signing is off and either the certificate or
          // its key is missing. Whenever signing is on it is true, so doSave keeps the stored
          // certificate.
          if(!org.isSigning() && (org.getCertificate() == null || org.getCertificateKey() == null)) {
            data.put("contains-certificate", false);
          } else {
            data.put("contains-certificate", true);
          }
          
          
          // Set image 
          MetaData mLogo = org.getMetaDataByKey("image.id");
          boolean isLogo = mLogo != null;
          data.put("is-logo", isLogo);
          // The logo path is built from the request's context path and the stored file's name and
          // filename. If the metadata points to a file that no longer exists, is-logo stays true
          // but no logo-path is set.
          if(isLogo) {
            BirdFile bf = BirdUtil.getFile(context, mLogo.getValue());
            if(bf != null) {
              String imagePath = context.getRequest().getContextPath() + "/web/files/" + bf.getName() + "/" + bf.getFilename();
              data.put("logo-path", imagePath);
            }
          }
          
          Endpoint ep = org.getEndpoint();
          // Endpoint fields are filled only when an Endpoint exists, so an organization without
          // one opens with these fields empty.
          if(ep != null) {
            data.put("servertype", ep.getGoproType().toString());
            data.put("hostname", ep.getHostname());
            data.put("username", ep.getUsername());
            data.put("password", ep.getPassword());
            // The form key here is "broker-destination-id", the declared field doSave reads for
            // broker endpoints.
            data.put("broker-destination-id", ep.getBrokerDestinationId());
          }
          
          return true;
        }
        return false;
      }
    } catch(SelfServiceException ex) {
      throw new BirdException(ex);
    }
    
    return true;
  }

  @Override
  public boolean querySave(WebContext context, Form data) throws BirdException {
    String[] booleanKeys = {"is-logo", "is-enabled", "is-remote", "is-service-account", 
        "ApplicationConfirmation", "CaseStatusUpdates", "NewCaseDocuments", "CaseReminders", "TaskReminders", "ContactNotifications",
        "is-signing", "contains-certificate"};
    for(String key : booleanKeys) {
      data.put(key, data.getBoolean(key));
    }
    ResourceBundle rb;
    rb = LocaleUtil.getResourceBundle("portal.exception", context.getSession().getLocale());
    if(data.getString("name").equals("")){
      data.setError(rb.getString("org.name"));
      return false;
    } else if(data.getString("alias").equals("")){
      data.setError(rb.getString("org.alias"));
      return false;
    } else if(data.getBoolean("is-service-account") && !StringUtil.isValidEmail(data.getString("service-email"))) {
      data.setError(rb.getString("org.email"));
      return false;
    }  

    try {
      boolean existingCertificate = data.getBoolean("contains-certificate");
      // A new certificate must be uploaded when signing is on and none is stored. An empty stream
      // counts as missing; otherwise SignatureUtil checks the certificate against the given key.
      if(!existingCertificate && data.getBoolean("is-signing")) {
        InputStream in = data.getInputStream("certificate");
        if(in == null || in.available() == 0) {
          data.setError("Signature file must be included");
          return false;
        }
        
        try {
          SignatureUtil.validateCertificate(in, data.getString("certkey"));
        } catch(SelfServiceException ex) {
          data.setError("Error with Certificate: " + ex.getMessage());
          return false;
        }
      }
    } catch(IOException ex) {
      throw new BirdException(ex);
    }
    
    return true;
  }
  
  @Override
  protected void doXML(WebContext context, Form data) throws BirdException {
    super.doXML(context, data);
    
    Element el = context.getRootElement().addElement("static");
    for(RemoteGoPro.GoPro gp : RemoteGoPro.GoPro.values()) {
      Element dsEl = el.addElement("datastore");
      dsEl.addAttribute("id", gp.toString());
      dsEl.addElement("name").setText(RemoteGoPro.getDataStoreTitle(gp));
    }
    
    List<String> cssfiles = BirdUtil.getCustomFiles(context, "css");
    if(cssfiles.size() > 0) {
      Element elCss = el.addElement("birdfiles");
      for(String cssfile : cssfiles) {
        elCss.addElement("file").setText("files/" + cssfile);
      }
    }
    
    String brokerClientId = SelfServiceEngine.getConfig("broker.selfservice.id", null);
    if(brokerClientId != null) {
      el.addElement("broker-client-id").setText(brokerClientId);
    }
    
    boolean isSigning = ModuleHelper.isClassAvailable(SelfServiceEngine.getConfig(IPDFSigningProvider.class.getName()));
    el.addElement("signing").setText(Boolean.toString(isSigning));
  }


  /**
   * Resizes the upload with a size argument of 110 and stores it. If the image.id metadata points
   * to an existing file, that file's body and filename are overwritten in place and the method
   * returns. Otherwise a new file is created and its id is written into the image.id metadata. The
   * upload stream is closed in every case, and an IOException from closing it is also rethrown.
   */
  private void processFileLogo(WebContext context, Form data, InputStream in, Organization org) throws BirdException {
    try {
      int imageSize = 110;
      byte[] imageBytes = BirdUtil.resizeImage(in, imageSize);
      ByteArrayInputStreamEx bis = new ByteArrayInputStreamEx(imageBytes);
      
      MetaData mLogo = org.getMetaDataByKey("image.id");
      if(mLogo != null) {
        BirdFile bf = BirdUtil.getFile(context, mLogo.getValue());
        if(bf != null) {
          bf.setBody(bis);
          bf.setFilename(data.getFilename("logo"));
          bf.save();
        
          return;
        }
      }
      
      // Reached when there is no image.id metadata or its file is gone. In the second case md
      // below is non-null, so it is repointed and marked dirty instead of a second entry being
      // added.
      String name = "logo-" + org.getAlias();      
      String fileId = BirdUtil.createFile(context, bis, name, data.getFilename("logo"), true);

      MetaData md = org.getMetaDataByKey("image.id");
      if(md != null) {
        md.setValue(fileId);
        md.setDirty(true);
      } else {
        md = new MetaData();
        md.setKey("image.id");
        md.setValue(fileId);
        
        org.getMetadata().add(md);        
      }
    } catch(IOException ex) {
      throw new BirdException(ex);
    } finally {
      try {
        in.close();
      } catch(IOException ex) {
        throw new BirdException(ex);
      }
    }
  }
  
  /**
   * Streams an XML description of the organization as a download. The file holds its id, name and
   * alias, a token made by encrypting its id with a key derived from the server id, and a creation
   * time. It also holds the self-service title, webmaster, and the FormTemplateService endpoint
   * and WSDL addresses. Nothing is written when the organization is not found.
   */
  private void generateFormBuilderConnectionFile(String organizationId, WebContext context) throws BirdException {
    try {
      Organization organization = ConfigService.getOrganization(organizationId);
      if(organization != null) {
          
        Element root = DocumentHelper.createElement("gopro");
        Document doc = DocumentHelper.createDocument(root);
        
        String privateKey = LicenceService.getServerId() + "_SECRET_KEY_PLACEHOLDER";
        String remotePasskey = SignatureUtil.encryptString(organization.getId(), privateKey);
        
        root.addAttribute("id", organization.getId());
        root.addElement("name").setText(organization.getSubject());
        root.addElement("alias").setText(organization.getAlias());
        root.addElement("token").setText(remotePasskey);
        root.addElement("created").setText(LocaleUtil.formatDate(Calendar.getInstance().getTimeInMillis()));

        Element el = root.addElement("selfservice");
        el.addElement("title").setText(SelfServiceEngine.getConfig("web.title"));
        Dom4JUtil.addElement(el, "webmaster", SelfServiceEngine.getConfig("web.webmaster"));
        
        // A slash is appended only when missing, so web.domain values X and X/ both give
        // X/services/FormTemplateService.
        String endpoint = SelfServiceEngine.getConfig("web.domain");
        if(!endpoint.endsWith("/")){
          endpoint = endpoint + "/";
        }
        endpoint = endpoint + "services/FormTemplateService";
        el.addElement("endpoint").setText(endpoint);
        el.addElement("wsdl").setText(endpoint + "?wsdl");
        
        // The content length is set from the UTF-8 byte count rather than the string length, so
        // names with non-ASCII characters are counted correctly.
        byte[] file = doc.asXML().getBytes("UTF-8");
        String filename = "gopro-ss-" + organization.getSubject() + ".xml";
          
        HttpServletResponse response = context.getResponseExclusive();
        response.setContentLength(file.length);
        response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
        response.setHeader("Pragma", "public");
        response.setHeader("Cache-Control", "private, max-age=15");
        response.getOutputStream().write(file);
        response.getOutputStream().flush();
        response.getOutputStream().close();
      }
    } catch(SocketException e) {
      // Client aborted connection. This exception can be ignored.
    } catch(SelfServiceException ex) {
      throw new BirdException(ex);
    } catch(IOException ex) {
      // SocketException is a subclass of IOException, so it is caught first, and this clause only
      // sees other I/O failures.
      throw new BirdException(ex);
    }
  }
}
