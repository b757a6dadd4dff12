/*
 * Prefixes the response with its configured name and ">" before passing the request on, so nested
 * filters show their order, for example "f2>f1>" when f2 wraps f1.
 */
package com.zalneno.test.spring.web;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Writes its name and "&gt;" before the rest of the chain.
 */
public class RecordingFilter implements Filter
{
	private String name;

	public void init(FilterConfig filterConfig)
	{
		// The name is read once in init; a missing parameter prints as "null>".
		name = filterConfig.getInitParameter("name");
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
			ServletException
	{
		response.getWriter().print(name + ">");
		chain.doFilter(request, response);
	}

	public void destroy()
	{
	}
}
