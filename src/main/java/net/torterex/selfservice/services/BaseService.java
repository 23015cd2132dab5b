/*
 * Static accessors that each ask EngineFactory for one engine, so every service call fetches its
 * engine afresh and nothing is cached in this class. Subclasses such as CaseService,
 * ConfigService, FormService and LogService reach their engine through these protected methods.
 */
package net.torterex.selfservice.services;

import net.torterex.selfservice.EngineFactory;
import net.torterex.selfservice.ICaseEngine;
import net.torterex.selfservice.IConfigEngine;
import net.torterex.selfservice.IFormEngine;
import net.torterex.selfservice.ILogEngine;
import net.torterex.selfservice.IMessageEngine;
import net.torterex.selfservice.IQueueEngine;
import net.torterex.selfservice.ISearchEngine;
import net.torterex.selfservice.ISecurityEngine;
import net.torterex.selfservice.ITargetGroupEngine;
import net.torterex.selfservice.ITaskEngine;
import net.torterex.selfservice.IUserEngine;
import net.torterex.selfservice.SelfServiceException;

/**
 * Holds only static members; subclasses extend it so they can call the protected accessors without
 * qualification.
 */
abstract public class BaseService {
	
	/**
	 * A SelfServiceException raised by the factory surfaces unchanged in whichever service method
	 * called the accessor.
	 */
	protected static final IUserEngine UserEngine() throws SelfServiceException { 
		return EngineFactory.getUserEngine(); 
	}

	protected static final ISecurityEngine SecurityEngine() throws SelfServiceException { 
		return EngineFactory.getSecurityEngine(); 
	}

	protected static final ICaseEngine CaseEngine() throws SelfServiceException { 
		return EngineFactory.getCaseEngine(); 
	}

	protected static final IFormEngine FormEngine() throws SelfServiceException { 
		return EngineFactory.getFormEngine(); 
	}
	
	protected static final IConfigEngine ConfigEngine() throws  SelfServiceException { 
		return EngineFactory.getConfigEngine();
	}

	protected static final IQueueEngine QueueEngine() throws SelfServiceException {
		return EngineFactory.getQueueEngine();
	}

	protected static final IMessageEngine MessageEngine() throws SelfServiceException {
		return EngineFactory.getMessageEngine();
	}

	protected static final ILogEngine LogEngine() throws SelfServiceException {
		return EngineFactory.getLogEngine();
	}

	protected static final ISearchEngine SearchEngine() throws SelfServiceException {
		return EngineFactory.getSearchEngine();
	}

	protected static final ITargetGroupEngine TargetgroupEngine() throws SelfServiceException {
		return EngineFactory.getTargetGroupEngine();
	}

	protected static final ITaskEngine TaskEngine() throws SelfServiceException {
		return EngineFactory.getTaskEngine();
	}

}
