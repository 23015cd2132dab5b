/*
 * Implements Bird's Log interface on a single log4j logger. SelfServiceEngine.getLogger falls back
 * to a new instance of this class when it holds no Bird session, and every instance writes to the
 * same logger.
 */
package net.torterex.selfservice;

import is.hugvit.log.Log;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class SelfServiceLogger implements Log
{

	/**
	 * This logger is static, so all instances share it, and a setLevel call on any instance
	 * changes the level for all of them.
	 */
	private static final Logger instance = Logger.getLogger("net.torterex.selfservice");

	@Override
	public void debug(String msg)
	{
		instance.debug(msg);
	}

	@Override
	public void error(String msg)
	{
		instance.error(msg);
	}

	@Override
	public void error(String msg, Exception e)
	{
		instance.error(msg, e);
	}

	@Override
	public void error(Exception e)
	{
		instance.error(e);
	}

	public int getLevel()
	{
		// Returns the effective level, so when no level is set here, the level inherited from a
		// parent logger is reported.
		return instance.getEffectiveLevel().toInt();
	}

	public String getName()
	{
		return instance.getName();
	}

	@Override
	public void info(String msg)
	{
		instance.info(msg);
	}

	public void log(int level, String msg, Exception e)
	{
		instance.log(Priority.toPriority(level), msg, e);
	}

	public void setLevel(int level)
	{
		instance.setLevel(Level.toLevel(level));
	}

	public void setName(String name)
	{

	}

	@Override
	public void warn(String msg)
	{
		instance.warn(msg);
	}

	/**
	 * Logging method with exception parameter
	 */
	@Override
	public void warn(String msg, Exception e){
		instance.warn(msg, e);
	}
}
