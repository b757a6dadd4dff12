package org.apache.tuscany.sca.host.webapp;

import java.util.Map;
import java.util.TreeMap;

import javax.servlet.Servlet;

/**
 * Stand-in for the SCA web application servlet host, under the class name that
 * ServletContextInvocationHandler looks for. Holds servlets by path and hands out a dispatcher
 * for the longest mapped prefix of a path.
 */
public class WebAppServletHost {
	private static final WebAppServletHost instance = new WebAppServletHost();

	private final Map<String, Servlet> servlets = new TreeMap<String, Servlet>();

	public static WebAppServletHost getInstance() {
		return instance;
	}

	public synchronized void addServletMapping(String path, Servlet servlet) {
		servlets.put(path, servlet);
	}

	public synchronized Dispatcher getRequestDispatcher(String path) {
		String found = null;
		for (String mapped : servlets.keySet()) {
			if ((path.equals(mapped) || path.startsWith(mapped + "/"))
					&& (found == null || mapped.length() > found.length())) {
				found = mapped;
			}
		}
		return found == null ? null : new Dispatcher(found, servlets.get(found));
	}

	public static class Dispatcher {
		private final String servletPath;
		private final Servlet servlet;

		Dispatcher(String servletPath, Servlet servlet) {
			this.servletPath = servletPath;
			this.servlet = servlet;
		}

		public Servlet getServlet() {
			return servlet;
		}

		public String getServletPath() {
			return servletPath;
		}
	}
}
