/*
 * Lets a configured IURLBuilder rewrite portal URLs. The static block reads url.builder.enabled
 * and url.builder.class once, at class load. buildUrl delegates only when the flag is true and the
 * class was instantiated; otherwise it returns the URL unchanged.
 */
package net.torterex.selfservice.util;

import is.hugvit.bird.WebContext;

import net.torterex.selfservice.IURLBuilder;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceLogger;

public class URLBuilder {
    private static boolean isURLBuilderEnabled = false;
    private static IURLBuilder builderClass = null;

    static {
        isURLBuilderEnabled = "true".equalsIgnoreCase(SelfServiceEngine.getConfig("url.builder.enabled"));
        String className = SelfServiceEngine.getConfig("url.builder.class");
        if(className != null) {
            try {
                // A failure here is only logged, which leaves builderClass null, so buildUrl
                // passes URLs through.
                builderClass = (IURLBuilder) Class.forName(className).newInstance();
            } catch (Exception ex) {
                (new SelfServiceLogger()).error(ex);
            }
        }
    }

    public final static String buildUrl(WebContext context, String url) {
        if (isURLBuilderEnabled && (builderClass != null && builderClass instanceof IURLBuilder))
            return builderClass.buildURL(context, url);

        return url;
    }
}
