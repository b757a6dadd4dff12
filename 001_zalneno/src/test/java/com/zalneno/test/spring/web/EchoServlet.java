/*
 * A test servlet that either dispatches the request elsewhere, or prints its init name with the
 * servlet path, path info and query string. After that, it adds output for each request parameter
 * that asks for more: scoped attributes, session invalidation, context init parameters or a
 * resource.
 */
package com.zalneno.test.spring.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Collections;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.util.FileCopyUtils;

/**
 * Writes its name and the paths it sees; request parameters ask it for more.
 */
public class EchoServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		String name = getInitParameter("name");
		ServletContext context = getServletContext();
		PrintWriter out = response.getWriter();
		String target = request.getParameter("forward");
		// Dispatching needs both the init parameter dispatcher set to "true" and a forward target;
		// otherwise the echo path runs.
		if ("true".equals(getInitParameter("dispatcher")) && target != null)
		{
			// A context dispatcher takes only paths starting with "/", while the request
			// dispatcher also resolves relative ones.
			RequestDispatcher rd = request.getParameter("viaContext") != null ? context.getRequestDispatcher(target)
					: request.getRequestDispatcher(target);
			if (request.getParameter("include") != null)
			{
				// With name fwd and target /exact, this prints "fwd(exact:/exact:null:null)".
				out.print(name + "(");
				rd.include(request, response);
				out.print(")");
			}
			else
			{
				rd.forward(request, response);
			}
			return;
		}
		out.print(name + ":" + request.getServletPath() + ":" + request.getPathInfo() + ":" + request.getQueryString());
		if (request.getParameter("session") != null)
		{
			// Setting one attribute in each scope gives listeners a session, a request and a
			// context attribute event.
			request.getSession().setAttribute("s", "1");
			request.setAttribute("r", "1");
			context.setAttribute("c", "1");
			out.print(":" + (request.getSession().getServletContext() == context));
		}
		if (request.getParameter("invalidate") != null)
		{
			HttpSession session = request.getSession();
			session.invalidate();
			try
			{
				// An invalidated session throws IllegalStateException here, and the exception's
				// simple name is printed.
				session.getAttribute("s");
			}
			catch (IllegalStateException e)
			{
				out.print(":" + e.getClass().getSimpleName());
			}
		}
		String param = request.getParameter("param");
		if (param != null)
		{
			out.print(":" + context.getInitParameter(param) + ":" + Collections.list(context.getInitParameterNames()));
		}
		String resource = request.getParameter("resource");
		if (resource != null)
		{
			InputStream in = context.getResourceAsStream(resource);
			out.print(":" + (context.getResource(resource) != null) + ":"
					+ (in == null ? null : FileCopyUtils.copyToString(new java.io.InputStreamReader(in, "UTF-8"))));
		}
	}
}
