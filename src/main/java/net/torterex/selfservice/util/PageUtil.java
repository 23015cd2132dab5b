package net.torterex.selfservice.util;

import is.hugvit.bird.WebContext;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A utility class for redirecting to pages by name.
 */
public class PageUtil
{
    /**
     * Redirect to the specified page. If the user is logged into the system it
     * will redirect to web/portal/<page> otherwise web/<page>
     *
     * @param req
     *            The HttpServletRequest
     * @param res
     *            The HttpServletResponse
     * @param page
     *            The page to redirect to
     * @throws java.io.IOException
     *             If there was a problem redirecting
     */
    public static void redirect(HttpServletRequest req, HttpServletResponse res, String page) throws IOException
    {
        if (req.getUserPrincipal() != null)
        {
            page = req.getContextPath() + "/web/portal/" + page;
        }
        else
        {
            page = req.getContextPath() + "/web/" + page;
        }
        res.sendRedirect(page);
    }

    /**
     * Redirects to the specified page. If the user is logged into the system it
     * will redirect to web/portal/<page> otherwise web/<page>
     *
     * @param context
     *            The web context
     * @param page
     *            The page to redirect to
     * @throws java.io.IOException
     *             If there was a problem redirecting
     */
    public static void redirect(WebContext context, String page) throws IOException
    {
        redirect(context.getRequest(), context.getResponse(), page);
    }
}
