package net.torterex.selfservice.agents;

import java.util.Date;

/**
 * One Bird scheduler thread: its name and last run from the bird_thread table, and whether it is
 * running now.
 */
public class BirdThread {

	private String name;

	private Date lastRun;

	private boolean running = false;

	public BirdThread() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getLastRun() {
		return lastRun;
	}

	public void setLastRun(Date lastRun) {
		this.lastRun = lastRun;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}
}
