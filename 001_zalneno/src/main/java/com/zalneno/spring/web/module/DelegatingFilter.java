/*
 * Servlet filter that hands its init, doFilter and destroy calls unchanged to the WebContainer
 * singleton, where the actual filtering and lifecycle work happens. It keeps no state of its own.
 */
package com.zalneno.spring.web.module;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class DelegatingFilter implements Filter {

    private static final long serialVersionUID = 1L;

    public void init(FilterConfig filterConfig) throws ServletException {
        WebContainer.getInstance().init(filterConfig);
    }

    public void destroy() {
        WebContainer.getInstance().destroy();
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
        WebContainer.getInstance().doFilter(request, response, chain);
    }

}
