/*
 * Checks that POST, PUT and DELETE requests name this server as their source. It compares the host
 * in the Origin header, or in the Referer when Origin is blank, with the host the request was
 * addressed to. hostOf pulls the host out of either header value. A mismatch, or the absence of
 * both headers, is logged with the caller's address and raised as a BirdException whose letter
 * tells which check failed.
 */
package net.torterex.selfservice.util;

import is.hugvit.bird.BirdException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class WebSecurityUtil {
    private static final Logger logger = Logger.getLogger(WebSecurityUtil.class);

    /**
     * Inspects the referer of the request to compare with the client-host
     * header
     *
     * @param request
     */
    public static void validateOrigin(HttpServletRequest request) throws BirdException {

        // Only these three methods are checked; every other method returns without any check.
        if (
                request.getMethod().equalsIgnoreCase("POST")
                        || request.getMethod().equalsIgnoreCase("PUT")
                        || request.getMethod().equalsIgnoreCase("DELETE")
                )
        {

            // Ports are cut off here and in realHost, so "portal:8443" compares as "portal"; xfIP
            // is used only in the log messages.
            String xfHost = request.getHeader("X-Forwarded-Host") == null ? null : request.getHeader("X-Forwarded-Host").split(":")[0];
            String xfIP = request.getHeader("X-Forwarded-For") == null ? request.getRemoteAddr() : request.getHeader("X-Forwarded-For").split(":")[0];
            String realHost = request.getHeader("Host").split(":")[0];
            // A non-blank X-Forwarded-Host takes precedence over the Host header.
            String host = StringUtils.isBlank(xfHost) ? realHost : xfHost;

            String origin = request.getHeader("Origin");
            String referer = request.getHeader("Referer");

            if (StringUtils.isBlank(origin)) {

                if (StringUtils.isBlank(referer)) {
                    logger.warn(String.format("NO REFERER OR ORIGIN HEADERS: Cannot Compare: Hosts are %s (%s). Call was made from: %s", realHost,  xfHost, xfIP));
                    throw new BirdException("Host check (c) failed!");
                }

                // hostOf returns null for a value without "://", and equals(null) is false, so
                // such a Referer fails the check.
                if (!host.equals(hostOf(referer))) {
                    logger.warn(String.format("Referer header value '%s' does not contain host '%s' (%s). Call was made from: %s", referer, realHost, xfHost, xfIP));

                    throw new BirdException("Host check (b) failed!");
                }

            } else {

                if (!host.equals(hostOf(origin))) {
                    logger.warn(String.format("Origin header value '%s' does not contain host '%s' (%s). Call was made from: %s", origin, realHost, xfHost, xfIP));
                    throw new BirdException("Host check (a) failed!");
                }

            }

        }

    }

    private static String hostOf(String url) {
        int start = url.indexOf("://");
        if (start < 0) {
            return null;
        }
        start += 3;
        int end = start;
        while (end < url.length() && "/:?#".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        return url.substring(start, end);
    }
}
