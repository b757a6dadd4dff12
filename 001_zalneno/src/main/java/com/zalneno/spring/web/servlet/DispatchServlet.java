/*
 * Forwards each request to the fixed path named by the "target" init parameter, or falls back to
 * HttpServlet's usual per-method dispatch when that parameter is absent. init must run before
 * service, because service reads the field that init sets.
 */
package com.zalneno.spring.web.servlet;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DispatchServlet extends HttpServlet
{
	private static final long	serialVersionUID	= 1L;

	private String				target;

	public DispatchServlet()
	{
		super();
	}

	@Override
	public void init() throws ServletException
	{
		super.init();

		target = super.getInitParameter("target");
	}

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		if (null != target)
		{
			RequestDispatcher dispatcher = request.getRequestDispatcher(target);
			// Forward passes on the same request and response, so the response must not already be
			// committed.
			dispatcher.forward(request, response);
		}
		else
		{
			super.service(request, response);
		}
	}
}
