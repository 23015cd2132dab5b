package net.torterex.selfservice.data.targetgroup;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.IOException;
import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.json.bind.annotation.JsonbTransient;

import net.torterex.selfservice.ITargetGroupGenerator;
import net.torterex.selfservice.agents.TargetGroupAgent;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.exceptions.TargetGroupException;
import net.torterex.selfservice.util.Dom4JUtil;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerUtils;

/**
 * A group of users that announcements and forms can be aimed at (ss_targetgroups). Its members
 * are picked by hand (MANUAL), taken from a company's contacts (CONTACTS), or filled on a schedule
 * by an ITargetGroupGenerator class (CLASS).
 */
public class TargetGroup extends BaseDocument {

	public static enum Generator { CLASS, CONTACTS, MANUAL }

	/** Quartz group of the scheduled TargetGroupAgent jobs, which are named by subject. */
	private static final String JOB_GROUP = "TargetGroup";

	private static final Logger logger = Logger.getLogger(TargetGroup.class);

	private String subject;
	private String description;
	private Generator generator;
	private String className;
	private String classParameters;
	private String companyId;
	private int updateHourInterval = 24;
	private boolean isEnabled = true;
	private int targetGroupUserCount = 0;
	private Set<TargetGroupUser> groupUsers = new HashSet<TargetGroupUser>();

	public TargetGroup() {}

	/**
	 * The stored generator text must be a constant name. Members and the member count are not
	 * read here.
	 */
	public TargetGroup(ResultSet rs) throws SQLException {
		super(rs);
		this.documentId         = rs.getString("targetgroup_id");
		this.subject            = rs.getString("subject");
		this.description        = rs.getString("description");
		this.generator          = Generator.valueOf(rs.getString("generator"));
		this.className          = rs.getString("classname");
		this.classParameters    = rs.getString("classparams");
		this.companyId          = rs.getString("company_id");
		this.updateHourInterval = rs.getInt("runinterval");
		// Only 1 counts as enabled.
		this.isEnabled          = rs.getInt("is_enabled") == 1;
	}//END: TargetGroup()

	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	public Generator getGenerator() {
		return generator;
	}
	public void setGenerator(Generator generator) {
		this.generator = generator;
	}

	public String getClassName() {
		return className;
	}
	public void setClassName(String className) {
		this.className = className;
	}

	/**
	 * The generator parameters as java.util.Properties text, e.g. "formtemplate=ABC".
	 */
	public String getClassParameters() {
		return classParameters;
	}
	public void setClassParameters(String classParameters) {
		this.classParameters = classParameters;
	}

	public String getCompanyId() {
		return companyId;
	}
	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	/**
	 * Hours between two runs of a CLASS generator.
	 */
	public int getUpdateHourInterval() {
		return updateHourInterval;
	}
	public void setUpdateHourInterval(int updateHourInterval) {
		this.updateHourInterval = updateHourInterval;
	}

	public boolean isEnabled() {
		return isEnabled;
	}
	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	/**
	 * The live member set; callers add to it before saving the members.
	 */
	public Set<TargetGroupUser> getGroupUsers() {
		return groupUsers;
	}

	public void setTargetGroupUserCount(int targetGroupUserCount) {
		this.targetGroupUserCount = targetGroupUserCount;
	}

	/**
	 * Makes a new instance of the generator class. Returns null when the class cannot be loaded or
	 * instantiated, or is no ITargetGroupGenerator; the failure is logged.
	 */
	@JsonIgnore
	@JsonbTransient
	public ITargetGroupGenerator getGeneratorInstance() {
		try {
			Object o = Class.forName(className).newInstance();
			if (o instanceof ITargetGroupGenerator)
				return (ITargetGroupGenerator) o;
			logger.error(String.format("Target group generator class \"%s\" does not implement ITargetGroupGenerator", className));
		} catch (Exception ex) {
			logger.error(String.format("Could not instantiate target group generator class \"%s\"", className), ex);
		}
		return null;
	}

	/**
	 * Parses the class parameters as java.util.Properties text. No parameters give an empty set.
	 */
	@JsonIgnore
	@JsonbTransient
	public Properties getParametersAsProperties() throws TargetGroupException {
		Properties props = new Properties();
		if (classParameters != null) {
			try {
				props.load(new StringReader(classParameters));
			} catch (IOException ex) {
				throw new TargetGroupException(ex);
			}
		}
		return props;
	}

	/**
	 * Schedules the TargetGroupAgent for an enabled, non-deleted CLASS group: job and trigger are
	 * named by the subject in the group "TargetGroup", the job data "id" holds the group id, and
	 * the trigger first fires one updateHourInterval from now, and then every updateHourInterval
	 * hours; the save's own run (WebTargetgroup.triggerExecution) runs the group at once.
	 * @return true if a job was scheduled, false for any other group.
	 * @throws SchedulerException when Quartz refuses the job, e.g. one with the same name exists.
	 */
	public boolean scheduleJob(Scheduler scheduler) throws SchedulerException {
		if (!Generator.CLASS.equals(generator) || !isEnabled || isDeleted)
			return false;

		JobDataMap map = new JobDataMap();
		map.put("id", documentId);
		JobDetail jobDetail = new JobDetail(subject, JOB_GROUP, TargetGroupAgent.class);
		jobDetail.setJobDataMap(map);

		Trigger trigger = TriggerUtils.makeHourlyTrigger(updateHourInterval);
		trigger.setName(subject);
		trigger.setGroup(JOB_GROUP);
		trigger.setStartTime(new Date(System.currentTimeMillis() + updateHourInterval * 3600000L));

		scheduler.scheduleJob(jobDetail, trigger);
		return true;
	}

	@Override
	@JsonIgnore
	@JsonbTransient
	public Element getXml() {
		Element el = super.getBaseXml("targetgroup");

		Dom4JUtil.addElement(el, "subject", this.subject);
		Dom4JUtil.addElement(el, "description", this.description);
		if (this.generator != null)
			el.addElement("generator").setText(this.generator.toString());
		Dom4JUtil.addElement(el, "classname", this.className);
		Dom4JUtil.addElement(el, "classparams", this.classParameters);
		Dom4JUtil.addElement(el, "company_id", this.companyId);
		el.addElement("interval").setText(String.valueOf(this.updateHourInterval));
		el.addElement("is_enabled").setText(String.valueOf(this.isEnabled));
		el.addElement("usercount").setText(String.valueOf(this.targetGroupUserCount));

		return el;
	}//END: getXml()

}//END: class TargetGroup
