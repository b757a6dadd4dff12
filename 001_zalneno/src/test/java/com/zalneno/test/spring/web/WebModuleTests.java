/*
 * Starts the test web application in Jetty on a free port before each test and checks, through
 * real HTTP calls, how the module's virtual servlets, filters, listeners, dispatchers and resource
 * lookup answer. Most assertions compare the text EchoServlet writes: the chain of RecordingFilter
 * names, then the servlet name, servlet path, path info and query string, separated by colons.
 */
package com.zalneno.test.spring.web;

import com.zalneno.spring.web.module.ServletRequestDispatcher;
import com.zalneno.spring.web.module.WebContainer;
import com.zalneno.stubs.osgi.HttpResourcesRegister;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.servlet.GenericServlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import junit.framework.TestCase;

import org.apache.tuscany.sca.binding.http.provider.HTTPBindingListenerServlet;
import org.apache.tuscany.sca.host.webapp.WebAppServletHost;
import org.apache.tuscany.sca.implementation.resource.provider.GetResourceInvoker;
import org.eclipse.jetty.server.AbstractConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.util.FileCopyUtils;

/**
 * Runs the test web application (src/test/resources/webapp) in Jetty 8, one server a test: the
 * WebContainer is one per JVM, and stopping the server destroys its registrations.
 */
public class WebModuleTests extends TestCase
{
	private Server server;

	private File folder(String name) throws Exception
	{
		return new File(getClass().getResource("/" + name).toURI());
	}

	@Override
	protected void setUp() throws Exception
	{
		// The listener's list is static and outlives each server, so it is cleared before a new
		// server starts.
		RecordingListener.events.clear();
		WebAppServletHost.getInstance().addServletMapping("/sca",
				new HTTPBindingListenerServlet(new GetResourceInvoker(folder("sca"))));
		// Keys are path prefixes and values name a base inside the osgi folder. In this TreeMap,
		// "/osgi/b-x" sorts just before "/osgi/b/c.txt" because '-' precedes '/', yet it is not a
		// prefix of that path.
		TreeMap<String, Object> osgi = new TreeMap<String, Object>();
		osgi.put("/osgi", new HttpResourcesRegister("/bundle", folder("osgi")));
		osgi.put("/osgi/b-x", new HttpResourcesRegister("/none", folder("osgi")));
		osgi.put("/osgi/deep", new HttpResourcesRegister("/deep", folder("osgi")));

		// Port 0 lets the system pick a free port, which open reads back from the first connector.
		server = new Server(0);
		WebAppContext webapp = new WebAppContext(folder("webapp").getPath(), "/");
		// Loading classes from the test class path first makes RecordingListener inside the web
		// app the same class as here, so both see one events list.
		webapp.setParentLoaderPriority(true);
		webapp.setAttribute("org.osgi.httpResourcesMap", osgi);
		server.setHandler(webapp);
		server.start();
	}

	@Override
	protected void tearDown() throws Exception
	{
		server.stop();
	}

	private HttpURLConnection open(String path) throws Exception
	{
		return (HttpURLConnection) new URL("http://localhost:" + server.getConnectors()[0].getLocalPort() + path)
				.openConnection();
	}

	private String get(String path) throws Exception
	{
		return FileCopyUtils.copyToString(new java.io.InputStreamReader(open(path).getInputStream(), "UTF-8"));
	}

	public void testVirtualServletPatterns() throws Exception
	{
		assertEquals("exact:/exact:null:x=1", get("/exact?x=1"));
		// Read as: filters f2 then f1, the servlet named path, servlet path /path, path info /a/b,
		// and no query.
		assertEquals("f2>f1>path:/path:/a/b:null", get("/path/a/b"));
		assertEquals("ext:/a/b.do:null:null", get("/a/b.do"));
		assertEquals("f2>f1>ext:/path/b:/x:null", get("/path/b/x"));
		assertEquals("最长的前缀，跳过/path/b/", "f2>f1>path:/path:/c:null", get("/path/c"));
		// The after filter shows up only where the container's own servlet answers.
		assertEquals("排除的路径由容器自己的Servlet处理", "f2>f1>after>container:/path/excluded:null:null",
				get("/path/excluded"));
		assertEquals("after>container:/plain:null:null", get("/plain"));
	}

	public void testVirtualFilters() throws Exception
	{
		assertEquals("f2>path:/path:/a/nofilter:null", get("/path/a/nofilter"));
		// %3B is an encoded semicolon, so ";x" is a path parameter of the first segment, and the
		// result matches the plain path.
		assertEquals("分号参数只去掉本段", "f2>path:/path:/a/nofilter:null", get("/path%3Bx/a/nofilter"));
	}

	public void testListeners() throws Exception
	{
		assertTrue(RecordingListener.events.contains("contextInitialized:module"));
		get("/exact?session=1");
		for (String event : new String[] { "requestInitialized", "sessionCreated", "sessionAttributeAdded:s",
				"requestAttributeAdded:r", "contextAttributeAdded:c" })
		{
			assertTrue(event + " " + RecordingListener.events, RecordingListener.events.contains(event));
		}
		// Stopping the server here, before tearDown, is what triggers contextDestroyed and empties
		// the container's listener list.
		server.stop();
		assertTrue(RecordingListener.events.toString(), RecordingListener.events.contains("contextDestroyed"));
		assertTrue(WebContainer.getInstance().getServletContextListeners().isEmpty());
	}

	public void testContextParams() throws Exception
	{
		String answer = get("/exact?param=greeting");
		assertTrue(answer, answer.startsWith("exact:/exact:null:param=greeting:module:["));
		// The name list must contain all three parameter names; their order is not checked.
		assertTrue(answer, answer.contains("greeting") && answer.contains("onlyInWebXml") && answer.contains("escaped"));
	}

	public void testConfigReport() throws Exception
	{
		String config = get("/webcontainer?config");
		// Each expected fragment is XML-escaped, so the param value <a&b> appears as
		// &lt;a&amp;b&gt;. The listener entry is checked only up to its '@'.
		for (String part : new String[] { "<param-value>&lt;a&amp;b&gt;</param-value>",
				"<listener-class>" + RecordingListener.class.getName() + "@",
				"<filter-class>" + RecordingFilter.class.getName() + "</filter-class>",
				"<servlet-class>" + EchoServlet.class.getName() + "</servlet-class>",
				"<url-pattern>/path/*</url-pattern>", "<url-pattern>*.do</url-pattern>", "<url-pattern>/web/*</url-pattern>" })
		{
			assertTrue(part, config.contains(part));
		}
		((AbstractConnector) server.getConnectors()[0]).setForwarded(true);
		HttpURLConnection remote = open("/webcontainer?config");
		remote.setRequestProperty("X-Forwarded-For", "192.0.2.9");
		String answer = FileCopyUtils.copyToString(new java.io.InputStreamReader(remote.getInputStream(), "UTF-8"));
		assertEquals("只答本机的请求", "after>container:/webcontainer:null:config", answer);
	}

	public void testForwarding() throws Exception
	{
		// Targets resolve against /m/n/fwd: "x" and "./x" give /m/n/x, and "../x" gives /m/x, all
		// answered by the mod servlet mapped at /m.
		assertEquals("exact:/exact:null:null", get("/m/n/fwd?forward=/exact"));
		assertEquals("mod:/m:/n/x:null", get("/m/n/fwd?forward=./x"));
		assertEquals("mod:/m:/n/x:null", get("/m/n/fwd?forward=x"));
		assertEquals("mod:/m:/x:null", get("/m/n/fwd?forward=../x"));
		assertEquals("fwd(exact:/exact:null:null)", get("/m/n/fwd?forward=/exact&include=1"));
		assertEquals("exact:/exact:null:null", get("/m/n/fwd?forward=/exact&viaContext=1"));
		assertEquals("会话报告模块的上下文", "exact:/exact:null:session=1:true", get("/exact?session=1"));
		assertEquals("会话方法抛出自己的异常", "exact:/exact:null:invalidate=1:IllegalStateException",
				get("/exact?invalidate=1"));
	}

	public void testDispatcherSharedByTwoRequests() throws Exception
	{
		final List<String> seen = new ArrayList<String>();
		// The servlet records the servlet path it sees, then asks the request for another
		// dispatcher.
		final ServletRequestDispatcher dispatcher = new ServletRequestDispatcher(new GenericServlet()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void service(ServletRequest request, ServletResponse response)
			{
				seen.add(((HttpServletRequest) request).getServletPath());
				request.getRequestDispatcher("/elsewhere");
			}
		}, "/a", null, null);
		// Every method of this proxy returns the dispatcher itself, so getRequestDispatcher inside
		// the servlet hands back the same object. The expected [/a, /a] shows the second forward
		// still sees /a.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpServletRequest.class }, new InvocationHandler()
				{
					public Object invoke(Object proxy, Method method, Object[] args)
					{
						return dispatcher;
					}
				});
		dispatcher.forward(request, null);
		dispatcher.forward(request, null);
		assertEquals("[/a, /a]", seen.toString());
	}

	public void testWebXmlProxies() throws Exception
	{
		assertEquals("webFilter>web:/web:/a:null", get("/web/a"));
		assertEquals("after>container:/web/skip:null:null", get("/web/skip"));
		// From servlet path /web and path info /a, "../exact" resolves to /exact.
		assertEquals("一段的servletPath上的../", "webFilter>exact:/exact:null:null", get("/web/a?forward=../exact"));
	}

	public void testResources() throws Exception
	{
		// Resources come from the web app folder, the /sca mapping or an OSGi registration. The
		// last two fields are whether getResource found the resource and the text that was read.
		assertEquals("exact:/exact:null:resource=/static.txt:true:static", get("/exact?resource=/static.txt"));
		assertEquals("exact:/exact:null:resource=/sca/a.txt:true:sca", get("/exact?resource=/sca/a.txt"));
		assertEquals("exact:/exact:null:resource=/osgi/b/c.txt:true:osgi", get("/exact?resource=/osgi/b/c.txt"));
		assertEquals("最长的登记前缀", "exact:/exact:null:resource=/osgi/deep/y.txt:true:deep",
				get("/exact?resource=/osgi/deep/y.txt"));
		assertEquals("exact:/exact:null:resource=/osgi/x.txt:true:x", get("/exact?resource=/osgi/x.txt"));
		assertEquals("exact:/exact:null:resource=/none.txt:false:null", get("/exact?resource=/none.txt"));
	}

	public void testDispatchServlet() throws Exception
	{
		assertEquals("exact:/exact:null:null", get("/dispatch"));
		// HttpServlet's default doGet answers an HTTP/1.1 request with 405.
		assertEquals("没有target时按HttpServlet处理", 405, open("/nodispatch").getResponseCode());
	}
}
