package org.apache.tuscany.sca.binding.http.provider;

import javax.servlet.http.HttpServlet;

/**
 * Stand-in for the SCA HTTP binding servlet, under the class name that
 * ServletContextInvocationHandler looks for: it holds the invoker that answers GET requests.
 */
public class HTTPBindingListenerServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private final Object getInvoker;

	public HTTPBindingListenerServlet(Object getInvoker) {
		this.getInvoker = getInvoker;
	}

	public Object getGetInvoker() {
		return getInvoker;
	}
}
