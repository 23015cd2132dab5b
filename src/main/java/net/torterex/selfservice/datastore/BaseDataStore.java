/*
 * Shared base for the datastores that sends log messages to an optional Log. Subclasses call
 * logger with a numeric level, and nothing is written until setLogger has supplied a Log.
 */
package net.torterex.selfservice.datastore;

import is.hugvit.log.Log;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.exceptions.GoProDataStoreException;

public abstract class BaseDataStore {

	   //handle logging service if one is supplied.

    private Log log;
    
    public BaseDataStore() throws SelfServiceException {
    }
    
    public void setLogger(Log logger) throws GoProDataStoreException {
        this.log = logger;
    }
    
    /**
     * Adds the exception message after " : " when there is one, then hands off to the two-argument
     * form. A null exception or a null message leaves msg unchanged.
     */
    protected void logger(int level, String msg, Exception ex) {
        if (ex != null && ex.getMessage() != null)
            msg = msg + " : " + ex.getMessage();
            
        logger(level, msg);
    }

    // levels: 0 = debug, 1 = info, 2 = warn, 3 = error; anything else is ignored
    protected void logger(int level, String msg) {
        if (log == null)
            return;
        
        switch (level) {
            case 0:
                log.debug(msg);
                return;
            case 1:
                log.info(msg);
                return;
            case 2:
                log.warn(msg);
                return;
            case 3:
                log.error(msg);
                return;
            default:
                return;
        }        
        
    }
}
