/*
 * Runs an attachment through a pluggable virus scanner when av.enabled allows it, rebuilding the
 * scanner's configuration from the av. settings on each call; otherwise, or when no scanner engine
 * is available, it returns without scanning.
 */
package net.torterex.selfservice.services;

import java.util.Properties;

import net.torterex.selfservice.EngineFactory;
import net.torterex.selfservice.IVirusScanner;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.Attachment;
import net.torterex.selfservice.exceptions.VirusFoundException;
import net.torterex.selfservice.exceptions.VirusScannerException;

public class VirusScanService {

  public static void virusScan(Attachment attachment) throws SelfServiceException, VirusFoundException, VirusScannerException {
    String enabled = SelfServiceEngine.getConfig("av.enabled");
    // Boolean.parseBoolean yields true only for "true" in any letter case, so "TRUE" enables
    // scanning while "yes", "1" or null leave it off.
    boolean scanEnabled = Boolean.parseBoolean(enabled);
    if (scanEnabled) {
      IVirusScanner scanner = EngineFactory.getCustomEngine(IVirusScanner.class);
      if (scanner != null) {
        // pass every "av." setting on to the scanner
        Properties prop = new Properties();
        for (String key : SelfServiceEngine.getConfigKeys("av.")) {
          prop.put(key, SelfServiceEngine.getConfig(key));
        }
        // The scanner is configured and initialized anew before every scan; if av.port is not a
        // decimal integer, Integer.valueOf throws an unchecked NumberFormatException.
        scanner.setConfiguration(
            SelfServiceEngine.getConfig("av.hostname"), 
            Integer.valueOf(SelfServiceEngine.getConfig("av.port")), 
            prop);
        scanner.initialize();
        scanner.scan(attachment);
      }
    }
  }
  
}
