/*
 * Fills bracketed placeholders such as [user.fullname] in message text with values taken from
 * documents and from site configuration. The public document overload picks a private pass by
 * runtime type. Each pass returns early unless the message holds a token with its prefix, then
 * builds a key-to-value table and replaces every "[prefix.key]" token from it. Metadata tokens and
 * the [web.*] tokens are filled afterwards. The list overload chains documents, so each one sees
 * the text the previous one left. Tokens with no matching value stay in the text unchanged.
 */
package net.torterex.selfservice.communications;

import java.text.DateFormat;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.data.Address;
import net.torterex.selfservice.data.ApplicationForm;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.Company;
import net.torterex.selfservice.data.ExternalDocument;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.Memo;
import net.torterex.selfservice.data.MetaData;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.data.Task;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.util.LocaleUtil;
import net.torterex.selfservice.util.StringUtil;

/**
 * Utility class for replacing placeholders such as [user.fullname] in a message with values from documents.
 * 
 */
public final class Translator {

    /**
     * Chooses which portal page createDocLink builds a link to.
     */
    private enum DocType { 
        CASE, MEMO, ATTACHMENT
    }

    /**
     * Fill in the placeholders of a given message with the values of the given document.
     * @param doc the document whose values are used.
     * @param message the message to translate.
     * @return the message with placeholders replaced.
     */
    public static final String translate(BaseDocument doc, String message) {
        String translated = message;
        
        // Only the first matching branch runs, so the order matters. ApplicationForm is cast to
        // SubDocument in its own pass, so it must be tested before SubDocument, or its
        // [application.*] tokens would be left unfilled. A document matching no branch still gets
        // the metadata and [web.*] passes below.
        if(doc instanceof User) {
            translated = Translator.translate((User)doc, message);
        } else if(doc instanceof ApplicationForm) {
            translated = Translator.translate((ApplicationForm)doc, message);
        } else if(doc instanceof BaseCase) {
            translated = Translator.translate((BaseCase)doc, message);
        } else if(doc instanceof SubDocument) {
            translated = Translator.translate((SubDocument)doc, message);
        } else if(doc instanceof Company) {
            translated = Translator.translate((Company)doc, message);
        } else if(doc instanceof Task) {
            translated = Translator.translate((Task)doc, message);
        } else if(doc instanceof FormTemplate) {
            translated = Translator.translate((FormTemplate)doc, message);
        }

        // Runs after the type pass for every document type. For example, a metadata entry with key
        // "color" and value "red" turns "[meta.color]" into "red". The containsKey check skips the
        // loop when no [meta.*] token is present.
        if(doc.getMetadata().size()>0 && Translator.containsKey("meta",translated)) {
            for (MetaData md : doc.getMetadata()) {
                translated = translated.replace("[meta."+md.getKey()+"]", md.getValue());
            }
        }

        // The [web.*] tokens are filled on every call of this overload, whatever the document
        // type.
        return Translator.translate(translated);
    }

    /**
     * Fill in the placeholders of a given message with the values of each of the given documents.
     * @param list the list of documents whose values are used.
     * @param message the message to translate.
     * @return the message with placeholders replaced.
     */
    public static final String translate(List<BaseDocument> list, String message) {
        String translated = message;
        // Each pass works on the output of the previous one. With two cases in the list, the first
        // one fills every [case.*] token and the second finds none left. An empty list returns the
        // message untouched, including its [web.*] tokens, because the single-document overload is
        // never called.
        for (BaseDocument bc : list) {
            translated = Translator.translate(bc, translated);
        }
        return translated;
    }

    /**
     * Fill in the user and address placeholders of a given message with the values of the given user.
     * @param user the user whose values are used.
     * @param message the message to translate.
     * @return the message with placeholders replaced.
     */
    private static final String translate(User user, String message) {
        // A message with only [address.*] tokens still passes this check, so those tokens can be
        // filled from the user's address below.
        if(!Translator.containsKey("user", message) && !Translator.containsKey("address", message)) {
            return message;
        }
        
        String translated = message;
        
        Hashtable<String,String> ht = new Hashtable<String, String>();
        ht.put("username", getValue(user.getUsername()));
        ht.put("fullname", getValue(user.getFullname()));
        ht.put("firstname", getValue(user.getFirstName()));
        ht.put("middlename", getValue(user.getMiddleName()));
        ht.put("lastname", getValue(user.getLastName()));
        ht.put("initials", getValue(user.getInitials()));
        ht.put("email", getValue(user.getEmail()));
        ht.put("mobilenumber", getValue(user.getMobilephoneNumber()));
        ht.put("homenumber", getValue(user.getHomephoneNumber()));
        ht.put("language", getValue(user.getLocale()));

        // Hashtable iteration order is unspecified. Each key maps to its own token, so the order
        // only matters if a value itself contains a placeholder.
        for (String key : ht.keySet()) {
            translated = translated.replace("[user."+key+"]", ht.get(key));
        }

        // When the user has no address, any [address.*] tokens stay in the text literally.
        if(user.getAddress()!=null) {
            return Translator.translate(user.getAddress(), translated);
        }

        return translated;
    }

    /**
     * Fill in the company placeholders of a given message with the values of the given company.
     * @param company the company whose values are used.
     * @param message the message to translate.
     * @return the message with placeholders replaced.
     */
    private static final String translate(Company company, String message) {
        if(!Translator.containsKey("company", message)) {
            return message;
        }

        String translated = message;

        Hashtable <String,String>ht = new Hashtable<String, String>();
        // The company name is exposed as [company.subject], not as [company.name]. The address
        // keys are added only when the company has an address. Otherwise those tokens remain in
        // the text.
        ht.put("subject", getValue(company.getName()));
        if(company.getAddress()!=null) {
            Address address = company.getAddress();
            ht.put("streetname", getValue(address.getStreetName()));
            ht.put("city", getValue(address.getCity()));
            ht.put("postcode", getValue(address.getPostcode()));
            ht.put("state", getValue(address.getState()));
            ht.put("country", getValue(address.getCountry()));
        }

        for (String key : ht.keySet()) {
            translated = translated.replace("[company."+key+"]", ht.get(key));
        }
        return translated;
    }
        
    private static final String translate(Task task, String message) {
        if(!Translator.containsKey("task", message)) {
            return message;
        }

        // Every date token in this pass uses the locale time format from LocaleUtil.
        DateFormat df = LocaleUtil.getTimeFormat();

        String translated = message;

        Hashtable <String,String>ht = new Hashtable<String, String>();
        ht.put("subject", getValue(task.getSubject()));
        ht.put("responsible", getValue(task.getResponsibleName()));
        ht.put("created", getValue(df.format(task.getDateCreated())));
        ht.put("modified", getValue(df.format(task.getDateModified())));
        ht.put("deadline", getValue(df.format(task.getDeadline())));
        ht.put("category", getValue(task.getCategorySubject()));
        ht.put("description", getValue(task.getDescription()));
        ht.put("priority", getValue(task.getPrioritySubject()));
        // The status is shown as the enum constant's name, not as a display subject.
        ht.put("status", getValue(task.getStatus().name()));
        

        for (String key : ht.keySet()) {
            translated = translated.replace("[task."+key+"]", ht.get(key));
        }

        if(task.getMetadata().size()>0 && Translator.containsKey("meta",translated)) {
            for (MetaData md : task.getMetadata()) {
                translated = translated.replace("[meta."+md.getKey()+"]", md.getValue());
            }
        }
        return translated;
    }

    /**
     * Reached from the user pass. Companies carry their own copy of these keys under the company
     * prefix.
     */
    private static final String translate(Address address, String message) {
        //Return if string is irrelevant
        if(!Translator.containsKey("address", message)) {
            return message;
        }
        String translated = message;
                
        Hashtable<String, String>ht = new Hashtable<String, String>();
        ht.put("streetname", getValue(address.getStreetName()));
        ht.put("city", getValue(address.getCity()));
        ht.put("postcode", getValue(address.getPostcode()));
        ht.put("state", getValue(address.getState()));
        ht.put("country", getValue(address.getCountry()));
        
        for (String key : ht.keySet()) {
            translated = translated.replace("[address."+key+"]", ht.get(key));
        }
        
        return translated;
    }

    private static final String translate(FormTemplate template, String message) {
        //Return if string is irrelevant
        if(!Translator.containsKey("template", message)) {
            return message;
        }
        String translated = message;
                
        Hashtable<String, String>ht = new Hashtable<String, String>();
        ht.put("subject", getValue(template.getSubject()));
        ht.put("category", getValue(template.getCategory()));
        ht.put("description", getValue(template.getDescription()));
        
        for (String key : ht.keySet()) {
            translated = translated.replace("[template."+key+"]", ht.get(key));
        }

        return translated;
    }

    private static final String translate(ApplicationForm doc, String message) {
        // The SubDocument pass runs first, so an application form fills both [doc.*] and
        // [application.*] tokens. This pass has no containsKey check and always builds its table.
        // For example, "[application.id]" becomes the form's id.
        String translated = Translator.translate((SubDocument)doc, message);

        Hashtable<String, String>ht = new Hashtable<String, String>();
        ht.put("id", getValue(doc.getId()));
        ht.put("subject", getValue(doc.getSubject()));

        for (String key : ht.keySet()) {
            translated = translated.replace("[application."+key+"]", ht.get(key));
        }

        return translated;
    }
        
    private static final String translate(SubDocument doc, String message) {
        //Return if string is irrelevant

        if(!Translator.containsKey("doc", message)) {
            return message;
        }

        DateFormat df = LocaleUtil.getTimeFormat();

        String translated = message;
        
        Hashtable<String, String>ht = new Hashtable<String, String>();
        ht.put("id", getValue(doc.getId()));
        ht.put("subject", getValue(doc.getSubject()));
        ht.put("body", getValue(doc.getBody()));
        ht.put("created", getValue(df.format(doc.getDateCreated())));
        ht.put("modified", getValue(df.format(doc.getDateModified())));
        // Only memos and external documents get a [doc.link] entry. For other sub-documents that
        // token is left in the text.
        if(doc instanceof Memo) {
            ht.put("link", Translator.createDocLink(doc.getId(), DocType.MEMO));
        } else if(doc instanceof ExternalDocument) {
            ht.put("link", Translator.createDocLink(doc.getId(), DocType.ATTACHMENT));
        }

        for (String key : ht.keySet()) {
            translated = translated.replace("[doc."+key+"]", ht.get(key));
        }

        return translated;
    }

    private static final String translate(BaseCase bc, String message) {
        //Return if string is irrelevant

        if(!Translator.containsKey("case", message)) {
            return message;
        }

        DateFormat df = LocaleUtil.getTimeFormat();

        String translated = message;

        Hashtable<String, String>ht = new Hashtable<String, String>();
        ht.put("id", getValue(bc.getId()));
        ht.put("goproid", getValue(bc.getGoProId()));
        ht.put("casenumber", getValue(bc.getGoProCaseNumber()));
        ht.put("reference", getValue(bc.getReferenceNumber()));
        ht.put("subject", getValue(bc.getSubject()));
        ht.put("created", getValue(df.format(bc.getDateCreated())));
        ht.put("modified", getValue(df.format(bc.getDateModified())));
        // For a web.domain value D with no trailing slash and id 42, the link is
        // D/web/portal/case.html?id=42.
        ht.put("link", Translator.createDocLink(bc.getId(), DocType.CASE));
        // When the case has no status, [case.status] is left unfilled.
        if(bc.getStatus()!=null) {
            ht.put("status", getValue(bc.getStatus().getSubject()));
        }

        for (String key : ht.keySet()) {
            translated = translated.replace("[case."+key+"]", ht.get(key));
        }
        
        return translated;
    }

    private static final String translate(String message) {
        String translated = message;

        // [web.url] and [web.domain] both resolve to the same web.domain setting.
        translated = translated.replace("[web.url]", SelfServiceEngine.getConfig("web.domain"));
        translated = translated.replace("[web.domain]", SelfServiceEngine.getConfig("web.domain"));
        translated = translated.replace("[web.title]", SelfServiceEngine.getConfig("web.title"));

        return translated;
    }

    private static boolean containsKey(String key, String source) {
        // The prefix is inserted into the regex unescaped, which works for the plain-letter
        // prefixes used in this class. The non-greedy group makes the first closing bracket end
        // the token. find() returns true on the first token with that prefix, whatever its key.
        String regex = "\\["+key+"\\.(.*?)\\]";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(source);
        return matcher.find();
    }

    /**
     * Null and any string that StringUtil.isValid rejects become "". This matters because
     * String.replace throws NullPointerException on a null replacement.
     */
    private static final String getValue(String s) {
        if(StringUtil.isValid(s)) {
            return s;
        }
        return "";
    }

    private static String createDocLink(String documentId, DocType dc) {
        String url = SelfServiceEngine.getConfig("web.domain");
        // Ensures exactly one slash before the path. For example, domain D becomes D/ before
        // "web/portal/..." is appended, while D/ is left as it is.
        if(!url.endsWith("/")) {
            url=url+"/";
        }
        
        if(dc.equals(DocType.CASE)) {
            url = url+"web/portal/case.html?id="+documentId;
        } else if(dc.equals(DocType.MEMO)) {
            url = url+"web/portal/memo.html?id="+documentId;
        }else if(dc.equals(DocType.ATTACHMENT)) {
            url = url+"web/portal/attachment.html?id="+documentId ;
        }

        return url;
    }
}
