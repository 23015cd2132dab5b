/*
 * Quartz job that calls SelfServiceEngine.forceConfigUpdate.
 */
package net.torterex.selfservice.agents;

import is.hugvit.bird.BirdException;

import net.torterex.selfservice.SelfServiceEngine;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Agent which forces an update of the configuration
 */
public class ConfigUpdate implements Job {
    private static Logger logger = Logger.getLogger(ConfigUpdate.class);

    @Override
    public void execute(final JobExecutionContext context) throws JobExecutionException {
        try {
            logger.info("Configuration Update Agent running.");
            SelfServiceEngine.forceConfigUpdate();
        } catch (BirdException ex) {
            // The exception is only logged and not rethrown, so Quartz records the run as
            // completed even when the update fails.
            logger.error(ex);
        }
    }
}
