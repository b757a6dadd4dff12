/*
 * Makes the current HTTP request, response, session and servlet context readable through static
 * getters by any code running on the same thread while a filter chain call is in progress.
 * doFilter stores them in thread-locals before passing the call down the chain, and removes all
 * four in a finally block. Because of that cleanup, a pooled worker thread does not carry one
 * request's objects into the next request. The init and destroy hooks do nothing.
 */
package com.zalneno.spring.web.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 上下文过滤器 
 * <p>保持当前使用的请求、返回、会话、上下文</p>
 */
public class ContextFilter implements Filter {

    /**
     * Static, so every instance of this filter shares these slots, while each thread still sees
     * only the values set on it.
     */
    private static ThreadLocal<HttpServletRequest> httpServletRequest = new ThreadLocal<HttpServletRequest>();
    private static ThreadLocal<HttpServletResponse> httpServletResponse = new ThreadLocal<HttpServletResponse>();
    private static ThreadLocal<HttpSession> httpSession = new ThreadLocal<HttpSession>();
    private static ThreadLocal<ServletContext> servletContext = new ThreadLocal<ServletContext>();

    public void destroy() {
    }

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {
        if (servletRequest instanceof HttpServletRequest) {
            HttpServletRequest request = (HttpServletRequest) servletRequest;
            httpServletRequest.set(request);
            // getSession() creates a session when none exists, so every HTTP request passing
            // through ends up with one; the servlet context is then read from that session.
            HttpSession session = request.getSession();
            httpSession.set(session);
            servletContext.set(session.getServletContext());
        }
        if (servletResponse instanceof HttpServletResponse) {
            HttpServletResponse response = (HttpServletResponse) servletResponse;
            httpServletResponse.set(response);
        }
        // The finally block clears the slots even when the chain throws.
        try {
            filterChain.doFilter(servletRequest, servletResponse);
        } finally {
            httpServletRequest.remove();
            httpServletResponse.remove();
            httpSession.remove();
            servletContext.remove();
        }
    }

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    /**
     * Returns null on a thread that is not inside doFilter, or when the request was not an
     * HttpServletRequest; the other three getters behave the same way.
     */
    public static HttpServletRequest getHttpServletRequest() {
        return httpServletRequest.get();
    }

    public static HttpServletResponse getHttpServletResponse() {
        return httpServletResponse.get();
    }

    public static HttpSession getHttpSession() {
        return httpSession.get();
    }

    public static ServletContext getServletContext() {
        return servletContext.get();
    }

}
