/*
 * Runs ContextFilter once with a mock request and response, and checks its static getters both
 * inside the chain and after the chain returns.
 */
package com.zalneno.test.spring.web;

import com.zalneno.spring.web.filter.ContextFilter;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import junit.framework.TestCase;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class ContextFilterTests extends TestCase
{
	public void testGettersDuringAndAfterRequest() throws Exception
	{
		final MockHttpServletRequest request = new MockHttpServletRequest();
		final MockHttpServletResponse response = new MockHttpServletResponse();
		// A one-element array lets the anonymous chain report its result, because captured locals
		// must be final.
		final boolean[] seen = new boolean[1];
		new ContextFilter().doFilter(request, response, new FilterChain()
		{
			public void doFilter(ServletRequest req, ServletResponse resp)
			{
				// The && chain runs left to right, so getSession(false) is compared before
				// getSession() can create a session.
				seen[0] = ContextFilter.getHttpServletRequest() == request
						&& ContextFilter.getHttpServletResponse() == response
						&& ContextFilter.getHttpSession() == request.getSession(false)
						&& ContextFilter.getServletContext() == request.getSession().getServletContext();
			}
		});
		assertTrue("请求期间取得当前请求、响应、会话和上下文", seen[0]);
		// Once doFilter has returned, every getter is expected to answer null.
		assertNull(ContextFilter.getHttpServletRequest());
		assertNull(ContextFilter.getHttpServletResponse());
		assertNull(ContextFilter.getHttpSession());
		assertNull(ContextFilter.getServletContext());
	}
}
