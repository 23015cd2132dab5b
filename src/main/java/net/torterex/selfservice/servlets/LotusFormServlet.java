package net.torterex.selfservice.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.exceptions.FormDeadlineException;
import net.torterex.selfservice.exceptions.SaveConflictException;
import net.torterex.selfservice.impl.renderers.LotusFormManager;

import com.ibm.form.webform.framework.WebformServlet;

/**
 * Serves Lotus (IBM) Forms XFDL forms. LotusFormFilter, mapped in front of this servlet, keeps the
 * form named by the request's id in the session: a new form from a template link token
 * (is_new, template_id, organization_id) or a saved application (application_id).
 * <p>
 * GET streams the XFDL of that template or application. POST takes the filled-in XFDL as the
 * request body and creates the application (new form) or updates it; form_action=send finalizes
 * it. The answer is the application id; after a create the session names the new application,
 * so the next post updates it.
 * <p>
 * Init parameter formserver.url: the Lotus Forms Server whose PrintService renders the PDF of a
 * finalized form.
 */
public class LotusFormServlet extends WebformServlet
{
	private static final long serialVersionUID = 1L;

	@Override
	public void init() throws ServletException
	{
		super.init();
		LotusFormManager.setLogger(SelfServiceEngine.getLogger());
		LotusFormManager.setLotusFormServerUrl(getInitParameter("formserver.url"));
		try
		{
			LotusFormManager.initializeFormTemplates(getTemplateManager());
		}
		catch (SelfServiceException ex)
		{
			throw new ServletException(ex);
		}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		if (req.getUserPrincipal() == null)
		{
			res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		HttpSession session = req.getSession();
		try
		{
			if ("true".equals(session.getAttribute("is_new")))
			{
				LotusFormManager.renderFormTemplate((String) session.getAttribute("template_id"), this, req, res);
			}
			else if (session.getAttribute("application_id") != null)
			{
				LotusFormManager.renderApplication((String) session.getAttribute("application_id"), this, req, res);
			}
			else
			{
				res.sendError(HttpServletResponse.SC_NOT_FOUND, "No form was requested.");
			}
		}
		catch (SelfServiceException ex)
		{
			throw new ServletException(ex);
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		if (req.getUserPrincipal() == null)
		{
			res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		HttpSession session = req.getSession();
		boolean isFinalized = "send".equals(req.getParameter("form_action"));
		try
		{
			String applicationId = (String) session.getAttribute("application_id");
			if ("true".equals(session.getAttribute("is_new")))
			{
				applicationId = LotusFormManager.createApplication((String) session.getAttribute("template_id"),
						(String) session.getAttribute("organization_id"), isFinalized, req);
				session.removeAttribute("is_new");
				session.removeAttribute("template_id");
				session.removeAttribute("organization_id");
				session.setAttribute("application_id", applicationId);
			}
			else if (applicationId != null)
			{
				LotusFormManager.updateApplication(applicationId, isFinalized, req);
			}
			else
			{
				res.sendError(HttpServletResponse.SC_NOT_FOUND, "No form was requested.");
				return;
			}
			res.setContentType("text/plain; charset=UTF-8");
			res.getWriter().write(applicationId);
		}
		catch (FormDeadlineException ex)
		{
			res.sendError(HttpServletResponse.SC_FORBIDDEN, ex.getMessage());
		}
		catch (SaveConflictException ex)
		{
			res.sendError(HttpServletResponse.SC_CONFLICT, ex.getMessage());
		}
		catch (SelfServiceException ex)
		{
			throw new ServletException(ex);
		}
	}
}
