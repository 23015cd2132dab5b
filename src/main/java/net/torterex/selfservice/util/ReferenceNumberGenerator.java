package net.torterex.selfservice.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import net.torterex.selfservice.SelfServiceEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrMatcher;
import org.apache.commons.lang.text.StrTokenizer;
import org.apache.log4j.Logger;

/**
 * This class generates a reference for each new case from a sequence
 * pattern. Parts in braces are placeholders: {D:format} is replaced by
 * the current date in the given format and {N:width} by the counter
 * left padded with zeros to the given width. Everything else is copied
 * as is.
 */
public final class ReferenceNumberGenerator {
    private static final Logger logger = Logger.getLogger(ReferenceNumberGenerator.class);

    private static final String DEFAULT_SEQUENCE = "S{D:yyMM}-{N:4}";
    private static AtomicBoolean isRecurring = null;

    /**
     * Creates a reference number for the counter using the configured
     * sequence, or the default sequence if none is configured or it fails.
     *
     * @return The reference number
     */
    public static final String createReferenceNumber(int counter) {
        String sequence = SelfServiceEngine.getConfig("web.casenumber.format");
        if (sequence != null) {
            try {
                return createReferenceNumber(sequence, counter);
            }
            catch (Exception ex) {
                SelfServiceEngine.getLogger().error("Error using Ref Sequence: " + sequence + ".  Using default fallback sequence");
                return createReferenceNumber(DEFAULT_SEQUENCE, counter);
            }
        }
        else {
            return createReferenceNumber(DEFAULT_SEQUENCE, counter);
        }
    }
    
    private static final String createReferenceNumber(String sequence, int counter) {
        String refNumber = "";
        StrTokenizer tok = new StrTokenizer(sequence, StrMatcher.charSetMatcher("{}"));
        while (tok.hasNext()) {
            refNumber += formatString(tok.nextToken(), counter);
        }
        
        return refNumber;
    }
    
    /**
     * Checks to see if the reference number sequence is to reset every period
     * as specified in the configuration
     *
     * @return TRUE if recurring false otherwise
     */
    public static final boolean isRecurring() {
        try {
            if (isRecurring == null) {
                String refConfig = SelfServiceEngine.getConfig("web.casenumber.reset");
                if (refConfig != null) {
                    isRecurring = new AtomicBoolean(Boolean.valueOf(refConfig));
                    logger.info("Case Ref Sequence recurrance set from config to: " + refConfig);
                }
                else {
                    isRecurring = new AtomicBoolean(true);
                    logger.info("Case Ref Sequence recurrance defaults to true");
                }
            }
            
            return isRecurring.get();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            logger.error(ex);
            return true;
        }
    }

    private static String formatString(String s, int counter) {
        if (s.startsWith("D:")) {
            String dateFormat = s.substring(2);
            SimpleDateFormat format = new SimpleDateFormat(dateFormat);
            return format.format(new Date());
        }
        else if (s.startsWith("N:")) {
            return StringUtils.leftPad(String.valueOf(counter), Integer.valueOf(s.substring(2)), "0");
        }

        return s;
    }
}
