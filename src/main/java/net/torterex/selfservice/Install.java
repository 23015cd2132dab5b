/*
 * Connects the Self Service core to the Bird component lifecycle. Starting initialises
 * SelfServiceEngine, and stopping shuts down its scheduler and the default Quartz scheduler.
 * Install and uninstall both load the locale bundle and parse install.xml into static fields
 * before building a BirdInstallHelper from them, so that loading has to come first. A full install
 * removes the existing front page and then imports six XML data files in a fixed order, while a
 * partial install imports only the file data.
 */
package net.torterex.selfservice;

import is.hugvit.bird.BirdComponentBase;
import is.hugvit.bird.BirdDatabase;
import is.hugvit.bird.BirdException;
import is.hugvit.bird.BirdPage;
import is.hugvit.bird.BirdSession;
import is.hugvit.bird.core.BirdInstallHelper;

import java.io.InputStream;
import java.util.Properties;
import java.util.ResourceBundle;

import net.torterex.selfservice.util.ThreadContext;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

public class Install extends BirdComponentBase {

	/**
	 * Filled once in the static block; getInfo hands out this same shared instance rather than a
	 * copy.
	 */
	private static final Properties info = new Properties();
	static {
		info.put("name", "Self Service:Core");
		info.put("version", "3.6.3");
	}

	public Properties getInfo() {
		return info;
	}

	public void start(BirdSession context) throws BirdException {
		SelfServiceEngine.init(context);
		
	}

	@Override
	public void stop(BirdSession context) throws BirdException {
		super.stop(context);

        try {
        	SelfServiceEngine.getScheduler().shutdown();
        	// Passing true makes Quartz wait for running jobs to complete before it returns; an
        	// interrupt during the later sleep is rethrown as BirdException.
        	StdSchedulerFactory.getDefaultScheduler().shutdown(true);
        	ThreadContext.remove();
        	Thread.sleep(1000);
        } catch (SchedulerException ex) {
            throw new BirdException(ex);
        } catch (InterruptedException ex) {
        	throw new BirdException(ex);
		}
		
	}

	/**
	 * Static state written by install and uninstall; each loadInstallXML call replaces
	 * installDocument.
	 */
	private static ResourceBundle lang;
	private static Document installDocument;

	public void install(BirdSession context) throws BirdException {
		Class owner = this.getClass();
		lang = ResourceBundle.getBundle("net.torterex.selfservice.locale.install", context.getLocale());
		BirdDatabase db = context.getDatabase();
		loadInstallXML();

		context.getLog().info("Starting Self Service Installation");
		BirdInstallHelper inst = new BirdInstallHelper(installDocument, lang, this);
		inst.Install(context, db);
		// hide is never set to true, so every import below passes false to importXMLData.
		boolean hide = false;

		// The procedure is chosen inside inst.Install; if it is neither Full nor Partial, no data
		// files are imported.
		if (BirdInstallHelper.Procedure.Full.equals(inst.getProcedure())) {
			//Remove any existing front page before importing the site data
			BirdPage frontPage = context.getDatabase().getPageByName("index.html");
			if(frontPage != null)
				frontPage.delete();

			// Page types are imported first, then pages, files, elements, templates and threads.
			importFile(db, owner, "files/bird_pagetype.xml", hide);
			importFile(db, owner, "files/bird_page.xml", hide);
			importFile(db, owner, "files/bird_file.xml", hide);
			importFile(db, owner, "files/bird_element.xml", hide);
			importFile(db, owner, "files/bird_template.xml", hide);
			importFile(db, owner, "files/bird_thread.xml", hide);
		} else if (BirdInstallHelper.Procedure.Partial.equals(inst.getProcedure())) {
			//A partial install only imports the files
			importFile(db, owner, "files/bird_file.xml", hide);
		}

		context.getLog().info("Self Service Installation Finished");
	}

	public final void uninstall(BirdSession context) throws BirdException {
		lang = ResourceBundle.getBundle("net.torterex.selfservice.locale.install", context.getLocale());
		loadInstallXML();
		BirdDatabase db = context.getDatabase();
		BirdInstallHelper inst = new BirdInstallHelper(installDocument, lang, this);
		inst.Uninstall(context, db, false);
	}

	/**
	 * If the resource is missing, the null stream is still passed to importXMLData; closeQuietly
	 * accepts null and ignores close errors.
	 */
	private static void importFile(BirdDatabase db, Class owner, String name, boolean hide) throws BirdException {
		InputStream in = owner.getResourceAsStream(name);
		try {
			db.importXMLData(in, hide);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	private void loadInstallXML()throws BirdException{
		InputStream reader = null;

		try
		{
			// Resolved relative to this class's package; any failure while reading or parsing is
			// wrapped in a BirdException.
			reader = getClass().getResourceAsStream("install.xml");
			SAXReader sxReader = new SAXReader();
			installDocument = sxReader.read(reader);
		}
		catch(Exception ex)
		{
			throw new BirdException("Could not read the install.xml", ex);
		}
		finally
		{
			// A close failure also becomes a BirdException, and because it is thrown from finally
			// it replaces any exception already propagating.
			try
			{
				if(reader != null)
					reader.close();
			}
			catch(Exception ex)
			{
				throw new BirdException(ex);
			}
		}                      
	}     
}
