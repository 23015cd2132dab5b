/*
 * Scheduled Quartz job that refreshes the membership of one target group, identified by an id in
 * the job data map. It acts only when the group exists, uses the CLASS generator, is enabled and
 * is not deleted. In that case it configures the group's generator with the group's parameters,
 * asks it for directory users, and resolves each to at most one self-service user. It then passes
 * the resolved list to the generator's callback and saves the resulting memberships. On
 * TargetGroupException or SelfServiceException it sends an error report before failing the job.
 */
package net.torterex.selfservice.agents;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import net.torterex.selfservice.ITargetGroupGenerator;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.DirectoryUser;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.targetgroup.TargetGroup;
import net.torterex.selfservice.data.targetgroup.TargetGroupUser;
import net.torterex.selfservice.exceptions.CommunicationException;
import net.torterex.selfservice.exceptions.TargetGroupException;
import net.torterex.selfservice.filters.UserFilter;
import net.torterex.selfservice.services.TargetgroupService;
import net.torterex.selfservice.services.UserService;
import net.torterex.selfservice.util.AdminUtil;
import net.torterex.selfservice.util.ImpersonationUtil;
import net.torterex.selfservice.util.StringUtil;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class TargetGroupAgent implements Job {

    private static final Logger logger = Logger.getLogger(TargetGroupAgent.class);

    public void execute(JobExecutionContext context) throws JobExecutionException {
        TargetGroup group = null;
        try {
            ImpersonationUtil.impersonate();
            JobDataMap map = context.getJobDetail().getJobDataMap();

            // The job's data map must carry the target group id under the key "id".
            String targetGroupId = map.getString("id");
            group = TargetgroupService.getTargetGroup(targetGroupId, false);
            // A missing group, or one that is disabled, deleted or uses another generator kind,
            // ends the run without error or log output.
            if (group != null && group.getGenerator().equals(TargetGroup.Generator.CLASS)
                    && group.isEnabled() && !group.isDeleted()) {

                logger.info("Updating Target Group: " + group.getSubject());

                ITargetGroupGenerator generator = group.getGeneratorInstance();

                // A null from getGeneratorInstance fails this instanceof test, so an unloadable
                // generator class surfaces as a SelfServiceException naming the class.
                if (!(generator instanceof ITargetGroupGenerator)) {
                    throw new SelfServiceException("The Generator Class could not be loaded: " + group.getClassName());
                }

                Properties props = group.getParametersAsProperties();
                generator.setProperties(props);

                List<DirectoryUser> directoryUserList = generator.getAudience(group);

                List<User> userList = new ArrayList<User>();
                for (DirectoryUser directoryUser : directoryUserList) {
                    User user = null;

                    // Resolution tries the self-service user id first, then the email, then a
                    // full-name search. Each later step runs only while no user has been found and
                    // its input passes StringUtil.isValid.
                    if (StringUtil.isValid(directoryUser.getSelfServiceUserId())) {
                        user = UserService.getUser(directoryUser.getSelfServiceUserId());
                    }

                    if (user == null && StringUtil.isValid(directoryUser.getEmail())) {
                        user = UserService.getUserByEmail(directoryUser.getEmail());
                    }

                    if (user == null && StringUtil.isValid(directoryUser.getFullName())) {
                        UserFilter userFilter = new UserFilter();
                        userFilter.setSearchString(directoryUser.getFullName());

                        List<User> uResults = UserService.getUsers(userFilter);
                        // A name search is accepted only when it matches exactly one user; zero or
                        // several matches leave this directory user unresolved.
                        if (uResults.size() == 1) {
                            user = uResults.get(0);
                        }
                    }

                    // contains relies on User.equals to skip users already resolved from another
                    // directory entry.
                    if (user != null && !userList.contains(user)) {
                        userList.add(user);
                    }
                }
                // The generator sees the final resolved list after all lookups and before
                // memberships are built.
                generator.getAudienceCallback(userList);

                List<TargetGroupUser> targetGroupUserList = new ArrayList<TargetGroupUser>();
                for (User u : userList) {
                    TargetGroupUser tu = new TargetGroupUser(group.getId(), u.getId());
                    targetGroupUserList.add(tu);
                }

                // New memberships are appended to the group's existing user list, then
                // updateTargetGroupUsers saves the group.
                group.getGroupUsers().addAll(targetGroupUserList);
                TargetgroupService.updateTargetGroupUsers(group);
            }
        } catch (TargetGroupException ex) {
            logger.error("Error updating Target Group", ex);
            // group is still null if the failure happened before the group was loaded;
            // sendErrorReport handles that case.
            sendErrorReport(group, ex);
            throw new JobExecutionException(ex);
        } catch (SelfServiceException ex) {
            logger.error("Error updating Target Group", ex);
            sendErrorReport(group, ex);
            throw new JobExecutionException(ex);
        } finally {
            ImpersonationUtil.destroy();
        }
    }

    /**
     * Mails an error report with the exception attached, appending the group's subject to the
     * report subject when a group is known. A CommunicationException from sending is only logged,
     * so the caller still rethrows the original exception.
     */
    private void sendErrorReport(TargetGroup group, Exception ex) {
        try {
            String subject = "Error updating Target Group";
            String body = "There was an error in a scheduled agent updating Target Group. The stacktrace is included.";
            if (group != null) {
                subject = subject + ": " + group.getSubject();
            }

            AdminUtil.sendErrorReport(subject, body, ex);
        } catch (CommunicationException cex) {
            logger.error("Error sending Target Group Error Report", cex);
        }
    }
}
