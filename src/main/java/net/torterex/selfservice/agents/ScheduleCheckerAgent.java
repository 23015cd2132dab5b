/*
 * Scheduled Quartz job that checks registered background threads for runs that have lasted too
 * long. getThreads reads each row of the thread table in name order, taking the thread's name and
 * last-run time, and asks ThreadManager whether a context with that name is running. execute then
 * computes each running thread's runtime in minutes and logs it. For the one data store thread
 * named in the check, it stops the thread's context once the runtime passes 12 hours.
 */
package net.torterex.selfservice.agents;

import is.hugvit.bird.BirdException;
import is.hugvit.thread.ThreadContext;
import is.hugvit.thread.ThreadManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.util.ImpersonationUtil;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class ScheduleCheckerAgent implements Job {

    private static final Logger logger = Logger.getLogger(ScheduleCheckerAgent.class);

    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            ImpersonationUtil.impersonate();

            List<BirdThread> list = getThreads();

            for (BirdThread thread : list) {
                // Only threads whose context reported running are checked; rows with no context
                // keep the thread object's initial running flag.
                if (thread.isRunning()) {
                    Calendar dateStarted = Calendar.getInstance();
                    dateStarted.setTime(thread.getLastRun());

                    // Runtime is now minus the last-run time read from the table; for example, a
                    // last run 750 minutes ago gives 750.
                    long runTime = Calendar.getInstance().getTimeInMillis() - dateStarted.getTimeInMillis();
                    long minutes = TimeUnit.MILLISECONDS.toMinutes(runTime);
                    
                    logger.info("Thread " + thread.getName() + " is running. Runtime: " + minutes + " minutes.");

                    // 60 * 12 is 720 minutes, so a runtime of 721 minutes counts as stalled and
                    // exactly 720 does not.
                    boolean isStalled = minutes > (60 * 12);

                    // Only this one thread name is acted on; other long-running threads are just
                    // logged.
                    if (isStalled && "RemoteGoProDataStore".equals(thread.getName())) {
                        logger.warn("Datastore schedule is stalled.  Trying to shut it down");

                        ThreadContext tc = ThreadManager.getContextByName(thread.getName());

                        if (tc != null) {
                            // The context is looked up again by name here rather than carried over
                            // from getThreads.
                            tc.stop();
                            
                            try {
                                // Pauses half a second after stop. An interruption is logged and
                                // the loop moves on to the next thread.
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                logger.error(e);
                            }
                        }
                    }
                }
            }
        } catch (BirdException ex) {
            logger.error("Execution Error.", ex);
            throw new JobExecutionException(ex);
        } catch (SelfServiceException ex) {
            logger.error("Execution Error.", ex);
            throw new JobExecutionException(ex);
        } finally {
            ImpersonationUtil.destroy();
        }
    }

    /**
     * Builds one thread object per table row, ordered by name.
     */
    private List<BirdThread> getThreads() throws BirdException {
        List<BirdThread> list = new ArrayList<BirdThread>();

        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = SelfServiceEngine.getConnection();
            String table = "bird_thread";
            String fields = "name,enabled,id,lastrun";
            stmt = conn.prepareStatement("select " + fields + " from " + table + " order by name");
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                BirdThread bt = new BirdThread();
                int i = 1;
                // Columns are read in the same order as the tokens of the fields string, so index
                // i lines up with token n: name is column 1 and lastrun is column 4.
                Enumeration e = new StringTokenizer(fields, ",");
                String name = null;
                while (e.hasMoreElements()) {
                    String n = (String) e.nextElement();
                    Object obj = rs.getObject(i++);
                    String v = null;

                    // Any column whose value is a Date sets the last-run time, whichever field it
                    // is.
                    if (obj instanceof Date) {
                        Date d = (Date) obj;
                        bt.setLastRun(d);
                    }

                    if (obj != null) {
                        v = obj.toString();
                    }

                    // The name column sets the object's name, which is then used to find its
                    // running context.
                    if (n.equals("name")) {
                        name = v;
                        bt.setName(name);
                    }
                }

                // A null name, or a name with no registered context, leaves the running flag
                // untouched.
                ThreadContext tc = ThreadManager.getContextByName(name);
                if (tc != null) {
                    bt.setRunning(tc.isRunning());
                }

                list.add(bt);
            }
            rs.close();
            stmt.close();
        } catch (SQLException e) {
            // SQL failures are wrapped in the thread framework's exception type, which execute
            // catches and rethrows as JobExecutionException.
            throw new BirdException(e);
        } finally {
            try {
                // Closing the statement also closes its result set.
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException ex) {
                // A failure closing the statement is only logged, and the nested finally still
                // closes the connection. A failure closing the connection is wrapped and thrown.
                logger.error("Could not close statement.", ex);
            } finally {
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (SQLException ex) {
                    throw new BirdException(ex);
                }
            }
        }
        return list;
    }
}
