/*
 * Form editor for target groups. `queryOpen` copies a stored group into the form, and `querySave`
 * checks the name and, for the CLASS generator, that the named class loads, implements
 * `ITargetGroupGenerator` and can be instantiated. `doSave` writes the form onto a new or loaded
 * group, adds user ids, creates or updates it and redirects to the list, then schedules an
 * immediate agent run in its finally block. `doXML` adds the update-interval choices and, when
 * editing a non-CLASS group, that group's users.
 */
package net.torterex.selfservice.pages.admin;

import is.hugvit.bird.BirdException;
import is.hugvit.bird.Field;
import is.hugvit.bird.Form;
import is.hugvit.bird.WebContext;
import is.hugvit.bird.WebForm;

import java.util.Arrays;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

import net.torterex.selfservice.ITargetGroupGenerator;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.agents.TargetGroupAgent;
import net.torterex.selfservice.data.targetgroup.TargetGroup;
import net.torterex.selfservice.data.targetgroup.TargetGroupUser;
import net.torterex.selfservice.exceptions.TargetGroupException;
import net.torterex.selfservice.services.TargetgroupService;
import net.torterex.selfservice.util.LocaleUtil;
import net.torterex.selfservice.util.StringUtil;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerUtils;

/**
 * Target group editor
 * 
 */
public class WebTargetgroup extends WebForm {

    public WebTargetgroup() {
        add(new Field("name"));
        add(new Field("description"));
        add(new Field("is-enabled", 2));
        add(new Field("user-list"));
        add(new Field("classname"));
        add(new Field("classparams"));
        add(new Field("population"));
        add(new Field("update-interval", 1));
    }

    @Override
    public void doSave(WebContext context, Form data) throws BirdException {

        // Declared outside the try so the finally block can pass it on. It stays null when the
        // form is neither create nor edit.
        TargetGroup tg = null;

        try {
            if (data.isCreate()) {
                tg = new TargetGroup();
            } else if (data.isEdit()) {
                // Loaded with the flag false. `doXML` reloads with true before it reads group
                // users.
                tg = TargetgroupService.getTargetGroup(data.getID(), false);
            }

            if (data.isCreate() || data.isEdit()) {
                if (tg != null) {
                    tg.setSubject(data.getString("name"));
                    tg.setEnabled(data.getBoolean("is-enabled"));
                    tg.setDescription(data.getString("description"));
                    tg.setUpdateHourInterval(data.getInt("update-interval"));

                    // set population generator
                    TargetGroup.Generator generator = TargetGroup.Generator.valueOf(data.getString("population").toUpperCase());
                    tg.setGenerator(generator);

                    // Class name and parameters are written only for CLASS. Other generators leave
                    // any stored values unchanged.
                    if (generator.equals(TargetGroup.Generator.CLASS)) {
                        String className = data.getString("classname");
                        tg.setClassName(className);
                        tg.setClassParameters(data.getString("classparams"));
                    }

                    // Store users
                    String[] userIds = StringUtils.split(data.getString("user-list"), "#");
                    Set<String> set = new HashSet<String>();
                    set.addAll(Arrays.asList(userIds));

                    if (set.size() > 0) {
                        for (String uid : set) {
                            // Only ids exactly 32 characters long are added. Other tokens are
                            // skipped without any error.
                            if (uid.length() == 32) {
                                TargetGroupUser tgu = new TargetGroupUser(tg.getId(), uid);
                                tg.getGroupUsers().add(tgu);
                            }
                        }
                    }

                    // Create or update is chosen again by the form mode, after all fields and
                    // users are set.
                    if (data.isCreate()) {
                        TargetgroupService.createTargetGroup(tg);
                    } else if (data.isEdit()) {
                        TargetgroupService.updateTargetGroup(tg);
                    }
                }
            }

            // Reached only after a successful save. On a `TargetGroupException` the message goes
            // to the form and no redirect is set.
            context.setRedirectPage("ss:targetgrouplist");
        } catch (SelfServiceException ex) {
            throw new BirdException(ex);
        } catch (TargetGroupException ex) {
            data.setError(ex.getMessage());
        } finally {
            // Runs on success and on failure, so a loaded, enabled CLASS group is scheduled even
            // if saving it failed. An exception thrown here replaces any earlier one.
            triggerExecution(tg);
        }
    }

    @Override
    public boolean queryOpen(WebContext context, Form data) throws BirdException {
        try {
            // A missing group leaves the form empty but still lets it open.
            if (data.isOpen() || data.isEdit()) {
                final TargetGroup tg = TargetgroupService.getTargetGroup(data.getID(), false);
                if (tg != null) {
                    data.put("name", tg.getSubject());
                    // Stored as a `Boolean` so the enabled field gets a typed value.
                    data.put("is-enabled", Boolean.valueOf(tg.isEnabled()));
                    data.put("description", tg.getDescription());
                    // Lowercased so it round-trips through the `toUpperCase`/`valueOf` step on
                    // save.
                    data.put("population", tg.getGenerator().toString().toLowerCase());
                    data.put("classname", tg.getClassName());
                    data.put("classparams", tg.getClassParameters());
                    data.put("update-interval", tg.getUpdateHourInterval());
                }
            }

            return true;
        } catch (SelfServiceException ex) {
            throw new BirdException(ex);
        } catch (TargetGroupException ex) {
            throw new BirdException(ex);
        }
    }

    @Override
    public boolean querySave(WebContext context, Form data) throws BirdException {
        final ResourceBundle rb = LocaleUtil.getResourceBundle("portal.exception", context.getSession().getLocale());
        // The enabled value is normalized to a `Boolean` before validation, so a redisplayed form
        // keeps a typed value.
        data.put("is-enabled", Boolean.valueOf(data.getBoolean("is-enabled")));
        data.put("population", data.getString("population"));

        // Only an exactly empty name is rejected. A name of spaces passes.
        if ("".equals(data.getString("name"))) {
            data.setError(rb.getString("target.name"));
            return false;
        }

        // Get population
        TargetGroup.Generator generator = TargetGroup.Generator.valueOf(data.getString("population").toUpperCase());
        if (generator.equals(TargetGroup.Generator.CLASS)) {
            String className = data.getString("classname");

            // Test class
            try {
                // Loaded without running static initializers. `newInstance` then needs an
                // accessible no-argument constructor, and any failure, including a null name, ends
                // in the generic "target.class" message.
                Class<?> cls = Class.forName(className, false, WebTargetgroup.class.getClassLoader());
                if (ITargetGroupGenerator.class.isAssignableFrom(cls)) {
                    cls.newInstance();
                    // The instance is thrown away. Creating it only proves the class can be built.
                    return true;
                } else {
                    data.setError("The class " + className + " does not implement the interface:  ITargetGroupGenerator");
                    return false;
                }
            } catch (Exception ex) {
                data.setError(rb.getString("target.class"));
                return false;
            }
        }

        return true;
    }

    @Override
    protected void doXML(WebContext context, Form data) throws BirdException {
        super.doXML(context, data);

        try {
            final Element el = context.getRootElement().addElement("static");
            final Element elInterval = el.addElement("interval");

            // Update interval choices in hours. The key attribute holds the plain number, and the
            // text holds the `StringUtil.zeroPad` form.
            int[] interval = new int[] { 24, 12, 8, 6, 4, 2, 1 };
            for (int i : interval) {
                Element elItem = elInterval.addElement("count");
                elItem.setText(StringUtil.zeroPad(i));
                elItem.addAttribute("key", String.valueOf(i));
            }

            if (data.isEdit()) {
                TargetGroup tg = TargetgroupService.getTargetGroup(data.getID(), false);

                // if class do not add users
                if (tg != null && !tg.getGenerator().equals(TargetGroup.Generator.CLASS)) {
                    tg = TargetgroupService.getTargetGroup(data.getID(), true);
                    for (TargetGroupUser user : tg.getGroupUsers()) {
                        el.add(user.getXml());
                    }
                }
            }
        } catch (SelfServiceException ex) {
            throw new BirdException(ex);
        } catch (TargetGroupException ex) {
            throw new BirdException(ex);
        }
    }

    /**
     * Only enabled CLASS groups are run: a waiting job of the same name is deleted, then an
     * immediate one-shot TargetGroupAgent job carrying the group id is scheduled. The job name
     * comes from the subject, so groups with the same subject share a job key.
     */
    private void triggerExecution(TargetGroup tg) throws BirdException {
        try {
            if (tg != null) {
                // If class is set trigger quartz
                if (tg.isEnabled() && tg.getGenerator().equals(TargetGroup.Generator.CLASS)) {
                    String jobName = "RunTime-" + tg.getSubject();

                    JobDataMap map = new JobDataMap();
                    // The agent receives only the group id. It reads everything else itself.
                    map.put("id", tg.getId());

                    // The job group "TargetGroup" must match the trigger group and the group
                    // passed to `deleteJob`.
                    JobDetail jobDetail = new JobDetail(jobName, "TargetGroup", TargetGroupAgent.class);
                    jobDetail.setJobDataMap(map);
                    jobDetail.setName(jobName);

                    // When the agent should be executed (for now "now")
                    Trigger trigger = TriggerUtils.makeImmediateTrigger(0, 0L);
                    trigger.setName(jobName);
                    trigger.setGroup("TargetGroup");

                    // Remove a job of the same name that has not run yet.
                    SelfServiceEngine.getScheduler().deleteJob(jobName, "TargetGroup");
                    // Trigger the task!
                    SelfServiceEngine.getScheduler().scheduleJob(jobDetail, trigger);
                }
            }
        } catch (SchedulerException ex) {
            throw new BirdException(ex);
        }
    }
}
