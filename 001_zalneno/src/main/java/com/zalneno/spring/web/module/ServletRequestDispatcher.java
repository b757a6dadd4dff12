/*
 * Dispatches a request to one servlet by passing it a wrapper of the incoming request. The wrapper
 * reports the servlet path, path info and query string fixed when the dispatcher was made. forward
 * and include behave the same: both call service on the servlet with a fresh wrapper. The wrapper
 * also resolves further dispatch paths relative to its servlet path, asking WebContainer first and
 * the wrapped request second. On success it switches its own reported paths to the new target.
 */
package com.zalneno.spring.web.module;

import com.zalneno.spring.web.util.Utils;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class ServletRequestDispatcher implements RequestDispatcher
{
	private Servlet servlet;
	
	private String servletPath = null;
	
	private String pathInfo = null;
	
	private String queryString = null;

	public ServletRequestDispatcher(Servlet servletProxy, String servletPath, String pathInfo, String queryString)
	{
		this.servlet = servletProxy;
		this.servletPath = servletPath;
		this.pathInfo = pathInfo;
		this.queryString = queryString;
	}
	
	@Override
	public void forward(final ServletRequest request, final ServletResponse response)
			throws ServletException, IOException
	{
		servlet.service(createRequestWrapper(request), response);
	}
	
	@Override
	public void include(final ServletRequest request, final ServletResponse response)
			throws ServletException, IOException
	{
		servlet.service(createRequestWrapper(request), response);
	}
	
	/**
	 * The request must be an HttpServletRequest; the cast throws ClassCastException otherwise.
	 */
	private HttpServletRequest createRequestWrapper(final ServletRequest request)
	{
		return new HttpServletRequestWrapper((HttpServletRequest)request) {
			// Each wrapper keeps its own paths, so a dispatcher serves any number of requests.
			private String servletPath = ServletRequestDispatcher.this.servletPath;
			private String pathInfo = ServletRequestDispatcher.this.pathInfo;
			private String queryString = ServletRequestDispatcher.this.queryString;
			
			@Override
			public String getServletPath()
			{
				return servletPath;
			}
			
			@Override
			public String getPathInfo()
			{
				return pathInfo;
			}
			
			@Override
			public String getQueryString()
			{
				return queryString;
			}
			
			@Override
			public RequestDispatcher getRequestDispatcher(String path)
			{
				RequestDispatcher rd = null;
				
				if (path != null) {
					// Relative paths are resolved against the directory of servletPath. With
					// servletPath "/a/b/c", "./d" gives "/a/b/d", "../d" gives "/a/d", and "d"
					// gives "/a/b/d".
					if (!path.startsWith("/")) {
						if (servletPath != null) {
							int indexLastSlash = servletPath.lastIndexOf("/");
							if (path.startsWith("./")) {
								path = servletPath.substring(0, indexLastSlash) + path.substring(1);
							} else if (path.startsWith("../")) {
								String parentPath = servletPath.substring(0, indexLastSlash);
								indexLastSlash = parentPath.lastIndexOf("/");
								path = parentPath.substring(0, indexLastSlash) + path.substring(2);
							} else {
								path = servletPath.substring(0, indexLastSlash + 1) + path;
							}
						}
						// Without a servletPath, a relative path is only normalized and keeps no
						// leading slash.
						path = Utils.normalizePath(path);
					}
					
					// The container's own mapping is tried first; the wrapped request's dispatcher
					// is the fallback.
					rd = WebContainer.getInstance().getRequestDispatcher(path);
					if (rd == null) {
						rd = super.getRequestDispatcher(path);
					}
					
					if (rd != null) {
						// These assignments change this wrapper's own fields, so it reports the
						// new values afterwards. For example, "/x/y?q=1" gives servletPath "/x/y",
						// query "q=1" and pathInfo null.
						pathInfo = null;
						servletPath = path;
						
						int indexQueryString = servletPath.indexOf("?");
						if (indexQueryString >= 0) {
							servletPath = path.substring(0, indexQueryString);
							queryString = path.substring(indexQueryString + 1);
						}
						else {
							servletPath = path;
							queryString = null;
						}
						
						// Everything from the first ';' is cut, unlike the per-segment removal in
						// ServletMap, so "/x;s=1/y" becomes "/x".
						int indexOfSemicolon = servletPath.indexOf(";");
						if (indexOfSemicolon >= 0) {
							servletPath = servletPath.substring(0, indexOfSemicolon);
						}
					}
					
				}
				
				// Null when path is null or neither source has a dispatcher; the reported paths
				// are then left unchanged.
				return rd;
			}
		};
	}

}
