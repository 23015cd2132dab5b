/*
 * Builds a mailing audience from the users who created cases on one form template, optionally
 * narrowed by organization and case status. setProperties stores the three names. getAudience then
 * resolves each name against the configured templates, organizations and case status list. It
 * collects the distinct creator ids of non-deleted matching cases and turns each existing,
 * non-deleted user into a DirectoryUser. getAudienceCallback later strips deleted users from a
 * user list passed in.
 */
package net.torterex.selfservice.data.targetgroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import net.torterex.selfservice.ITargetGroupGenerator;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.DirectoryUser;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.ListItem;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.StatusList;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.exceptions.TargetGroupException;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.services.UserService;
import net.torterex.selfservice.util.BaseDocumentUtil;

public class FormApplicantsGenerator implements ITargetGroupGenerator {
	
	/**
	 * Filled by setProperties; formTemplateName is non-null after a successful call, while the
	 * other two may be null or empty, meaning no filter.
	 */
	private String formTemplateName = null;
	private String organizationName = null;
	private String statusName = null;

	@Override
	public List<DirectoryUser> getAudience(TargetGroup group) throws TargetGroupException {
		try {
			List<DirectoryUser> list = new ArrayList<DirectoryUser>();
			// A set, so a user who filed several matching cases is listed once.
			Set<String> userIds = new HashSet<String>();
			FormTemplate template = null;
			Organization organization = null;
			ListItem applicationStatus =  null;
			
			List<FormTemplate> templateList = FormService.getFormTemplates();
			
			// The subject match ignores case, the id match is exact, and the first matching
			// template wins.
			for(FormTemplate ft : templateList) {
				if(ft.getSubject().equalsIgnoreCase(formTemplateName) || 
						ft.getId().equals(formTemplateName)) {
					template = ft;
					break;
				}
			}
			
			// An unknown template yields an empty audience rather than an error.
			if(template == null)
				return list;
			
			// A name that matches no organization leaves organization null, which the case loop
			// treats the same as no organization filter; the status lookup below behaves the same
			// way.
			if(organizationName != null && !"".equals(organizationName)) {
				List<Organization> organizationList = ConfigService.getOrganizations();
				for(Organization o : organizationList) {
					if(o.getSubject().equalsIgnoreCase(organizationName) || o.getId().equals(organizationName)) {
						organization = o;
						break;
					}
				}
			}
			
			if(statusName != null && !"".equals(statusName)) {
				net.torterex.selfservice.data.List aList = ConfigService.getList(StatusList.CASES);
				for(ListItem li : aList.getListItems()) {
					if(li.getSubject().equalsIgnoreCase(statusName) || 
							li.getAlias().equalsIgnoreCase(statusName)) {
						applicationStatus = li;
						break;
					}
				}
			}
			
			List<FormCase> formCaseList = CaseService.getCasesByFormTemplate(template.getId());
			// Deleted cases are dropped before filtering, so their creators are not counted.
			BaseDocumentUtil.removeDeletedDocuments(formCaseList);
			for(FormCase fc : formCaseList) {
				// Four branches cover the combinations of the two optional filters. For example,
				// with only a status resolved, every case having that status id contributes its
				// creator, whatever its organization.
				if(organization != null && applicationStatus != null) {
					if(fc.getOrganizationId().equals(organization.getId()) && 
							fc.getStatusId().equals(applicationStatus.getId()))
						userIds.add(fc.getCreatedById());
				} else if(organization != null) {
					if(fc.getOrganizationId().equals(organization.getId()))
						userIds.add(fc.getCreatedById());
				} else if(applicationStatus != null) {
					if(fc.getStatusId().equals(applicationStatus.getId()))
						userIds.add(fc.getCreatedById());
				} else {
					userIds.add(fc.getCreatedById());
				}
			}
			
			// The output order follows HashSet iteration, not case order.
			for(String userId : userIds) {
				User user = UserService.getUser(userId);
				// Ids with no user record, or whose user is deleted, are skipped silently.
				if(user == null)
					continue;
				
				if(user.isDeleted())
					continue;
					
				DirectoryUser du = new DirectoryUser();
				du.setSelfServiceUserId(userId);
				du.setFullName(user.getFullname());
				du.setEmail(user.getEmail());
				list.add(du);
			}
			
			return list;
		} catch (SelfServiceException ex) {
			throw new TargetGroupException(ex);
		}
	}
	
	@Override
	public void getAudienceCallback(List<User> userList) throws TargetGroupException {
		// Remove any deleted users from the list
		Iterator<User> it = userList.iterator();
		while(it.hasNext()) {
			User user = it.next();
			if(user.isDeleted())
				it.remove();
		}
	}

	@Override
	public String getInfo() {
		return "Form applicants Target Group Generator";
	}

	@Override
	public Properties getPropertes() throws TargetGroupException {
		// The keys match those read in setProperties; values are human-readable descriptions.
		Properties p = new Properties();
		p.put("status", "The status of the application (optional)");
		p.put("organization", "The name of the organization (optional)");
		p.put("formtemplate", "The name of the form template");
		return p;
	}

	@Override
	public void setProperties(Properties prop) throws TargetGroupException {
		// Only formtemplate is mandatory. An empty value passes this check and matches a template
		// only if some subject or id is empty.
		formTemplateName = prop.getProperty("formtemplate");
		if(formTemplateName == null)
			throw new TargetGroupException("The parameter \"formtemplate\" is missing");
		
		organizationName = prop.getProperty("organization");
		
		statusName = prop.getProperty("status");
	}

}
