package com.zalneno.spring.web.module;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.SortedMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.ClassUtils;

/**
 * 模拟Servlet上下文环境的实现类。
 */
public class ServletContextInvocationHandler implements InvocationHandler {
	/** 日志引用 */
	protected final Log logger = LogFactory.getLog(getClass());

	/** 服务上下文对象 */
	private ServletContext servletContext;
	/** 配置资源对象 */
	private Properties initParameters;
	/** 全局参数名称的集合 */
	private Collection<Object> initParameterNames = null;

	/**
	 * 构造函数。
	 * 
	 * @param servletContext 服务上下文对象
	 * @param initParameters 配置资源对象
	 */
	public ServletContextInvocationHandler(ServletContext servletContext, Properties initParameters) {
		this.servletContext = servletContext;
		this.initParameters = initParameters;
	}

	/**
	 * 获得Servlet上下文环境配置对象。
	 * 
	 * @return Servlet上下文环境配置对象
	 */
	public ServletContext getServletContext() {
		return servletContext;
	}

	/**
	 * 反向调用处理。
	 * 
	 * @param proxy 代理实例
	 * @param method 调用的方法
	 * @param args 参数
	 * @return 处理结果
	 */
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// Five methods are answered here, matched by name and argument shape. Every other call,
		// including these with a non-String argument, goes to the real context.
		if ("getInitParameterNames".equals(method.getName()) && (args == null || args.length == 0)) {
			return getInitParameterNames();
		} else if ("getInitParameter".equals(method.getName()) && args.length == 1 && args[0] instanceof String) {
			return getInitParameter((String) args[0]);
		} else if ("getRequestDispatcher".equals(method.getName()) && args.length == 1 && args[0] instanceof String) {
			return getRequestDispatcher((String) args[0]);
		} else if ("getResourceAsStream".equals(method.getName()) && args.length == 1 && args[0] instanceof String) {
			return getResourceAsStream((String) args[0]);
		} else if ("getResource".equals(method.getName()) && args.length == 1 && args[0] instanceof String) {
			return getResource((String) args[0]);
		}
		try {
			return method.invoke(servletContext, args);
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		}
	}

	/**
	 * 全局初始化参数名称对象集合。
	 * 
	 * @return 全局初始化参数名称对象集合
	 */
	private Enumeration getInitParameterNames() {
		Enumeration e = servletContext.getInitParameterNames();
		if (initParameters != null) {
			// 首次调用处理情况
			if (initParameterNames == null) {
				// The union of local and context names is built once; names the context gains
				// later are not seen.
				initParameterNames = new HashSet<Object>();

				// 遍个构造参数名称对象集合
				initParameterNames.addAll(initParameters.keySet());

				// 将系统缺省已被配置的参数列入集合中
				while (e.hasMoreElements()) {
					initParameterNames.add(e.nextElement());
				}
			}

			return Collections.enumeration(initParameterNames);
		}
		// Without local parameters the context's own enumeration is returned unchanged.
		return e;
	}

	/**
	 * 取得指定名称的全局初始化参数。
	 * 
	 * @param name 配置参数的名称
	 * @return 指定名称的全局初始化参数
	 */
	private String getInitParameter(String name) {
		if (initParameters != null) {
			// A local value shadows the context parameter of the same name; the context is asked
			// only when no local value exists.
			String value = initParameters.getProperty(name);
			if (value == null) {
				value = servletContext.getInitParameter(name);
			}
			return value;
		}
		return servletContext.getInitParameter(name);
	}

	/**
	 * 取得指定路径的RequestDispatcher对象。
	 * 
	 * @param path 根相对路径
	 * @return 指定路径的RequestDispatcher对象
	 */
	private RequestDispatcher getRequestDispatcher(String path) {
		// 优先调用容器处理任务
		RequestDispatcher rd = WebContainer.getInstance().getRequestDispatcher(path);
		// The context is consulted only when WebContainer has no dispatcher for the path.
		if (rd == null) {
			rd = servletContext.getRequestDispatcher(path);
		}
		return rd;
	}

	/**
	 * 返回映射到给定路径名称的资源输入流。
	 * 
	 * @param name 资源的名称
	 * @return 包含资源内容的输入流，如果资源不存在则返回 null
	 */
	private InputStream getResourceAsStream(String name) {
		// Only IOException is absorbed here; exceptions from the SCA lookup pass through.
		try {
			URL resourceURL = this.getResource(name);
			if (resourceURL == null)
				return null;
			return resourceURL.openStream();
		} catch (IOException e) {
			logger.error("Error opening stream for resource '" + name + "'", e);
			// 不抛异常
			return null;
		}
	}

	/**
	 * 返回映射到给定路径名称的资源的 URL。
	 * 
	 * @param name 资源的名称
	 * @return 资源的 URL，如果资源不存在则返回 null
	 */
	private URL getResource(String name) throws MalformedURLException {
		URL url = null;

		// servletContext.getResource()可能抛异常而改为如下的处理
		try {
			// Sources are tried in the order context, SCA, OSGi, and the first non-null URL wins.
			url = servletContext.getResource(name);
		} catch (Throwable e) {
			// 忽略异常，继续尝试其他来源
		}

		// SCA部署的资源处理
		if (url == null) {
			url = getResourceFromSCA(name);
		}

		// OSGi容器的资源处理
		if (url == null) {
			url = getResourceFromOSGi(name);
		}

		return url;
	}

	/**
	 * SCA容器的资源处理。
	 * 
	 * @param path 路径
	 * @return 映射到给定路径名称的资源的 URL
	 */
	private URL getResourceFromSCA(String path) throws MalformedURLException {
		// 通过反射调用Tuscany的资源获取入口，避免对Tuscany的编译期依赖
		Class<?> classWebAppServletHost = null;
		try {
			classWebAppServletHost = ClassUtils.forName("org.apache.tuscany.sca.host.webapp.WebAppServletHost");
		} catch (Throwable e) {
		}
		try {
			// Tuscany absent from the classpath means no SCA lookup.
			if (classWebAppServletHost == null) {
				return null;
			}

			Method mdGetInstance = classWebAppServletHost.getMethod("getInstance");
			Object webAppServletHost = mdGetInstance.invoke(null);
			if (webAppServletHost == null) {
				return null;
			}

			Method mdGetRequestDispatcher = classWebAppServletHost.getMethod("getRequestDispatcher", String.class);
			Object requestDispatcher = mdGetRequestDispatcher.invoke(webAppServletHost, path);
			if (requestDispatcher == null) {
				return null;
			}

			Method mdGetServlet = requestDispatcher.getClass().getMethod("getServlet");
			Object servlet = mdGetServlet.invoke(requestDispatcher);
			// Only paths served by the HTTP binding servlet with a resource invoker resolve;
			// anything else yields null.
			if (!servlet.getClass().getName()
					.equals("org.apache.tuscany.sca.binding.http.provider.HTTPBindingListenerServlet")) {
				return null;
			}

			Method mdGetGetInvoker = servlet.getClass().getMethod("getGetInvoker");
			Object getInvoker = mdGetGetInvoker.invoke(servlet);
			if (!getInvoker.getClass().getName()
					.equals("org.apache.tuscany.sca.implementation.resource.provider.GetResourceInvoker")) {
				return null;
			}

			Method mdGetServletPath = requestDispatcher.getClass().getMethod("getServletPath");
			// This drops the servlet path and the slash after it: servlet path "/res" and path
			// "/res/img/a.png" give "img/a.png".
			String resourcePath = path.substring(((String) mdGetServletPath.invoke(requestDispatcher)).length() + 1);

			Method mdGetResource = getInvoker.getClass().getMethod("getResource", String.class);
			return (URL) mdGetResource.invoke(getInvoker, resourcePath);
		} catch (Throwable e) {
			// Once Tuscany is present, any reflective failure is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	/**
	 * OSGi容器的资源处理。
	 * 
	 * @param path 路径
	 * @return 映射到给定路径名称的资源的 URL
	 */
	@SuppressWarnings("unchecked")
	private URL getResourceFromOSGi(String path) throws MalformedURLException {
		SortedMap<String, Object> httpResourcesMap = (SortedMap<String, Object>) servletContext
				.getAttribute("org.osgi.httpResourcesMap");
		if (httpResourcesMap != null && httpResourcesMap.size() > 0) {
			// headMap holds only keys sorting strictly below path, so a key equal to the whole
			// path is never chosen.
			return this.findFromOSGi(httpResourcesMap.headMap(path), path, path);
		}
		return null;
	}

	/**
	 * OSGi容器的资源处理子模块。
	 * 
	 * @param httpResourcesMap http资源表
	 * @param basePath 基路径
	 * @param filePath 文件路径
	 * @return 映射到给定路径名称的资源的 URL
	 */
	@SuppressWarnings("unchecked")
	private URL findFromOSGi(SortedMap<String, Object> httpResourcesMap, String basePath, String filePath)
			throws MalformedURLException {
		URL url = null;

		// 先匹配最长的路径
		if (httpResourcesMap.size() > 0) {
			// The greatest key below basePath is tried first. The prefix test compares segments, so
			// key "/a" matches "/a" and "/a/x" but not "/ab/x".
			String key = httpResourcesMap.lastKey();
			if ((basePath + "/").startsWith(key.endsWith("/") ? key : key + "/")) {
				basePath = key;
				try {
					Object httpResourcesRegister = httpResourcesMap.get(basePath);
					String name = (String) httpResourcesRegister.getClass().getMethod("getName")
							.invoke(httpResourcesRegister);
					// The entry looked up is the registration name plus the rest of the path.
					String path = name + filePath.substring(basePath.length());
					url = (URL) httpResourcesRegister.getClass().getMethod("getEntry", String.class)
							.invoke(httpResourcesRegister, path);
				} catch (Throwable e) {
					// The failure is logged and the search continues with the parent path.
					if (logger.isErrorEnabled())
						logger.error("从OSGi容器获取资源失败！", e);
				}
			}

			// 如果没有匹配的资源映射，则继续循环查找
			if (url == null && basePath.length() > 0) {
				// With no URL found, basePath is cut back to its parent and the search repeats; it
				// stops before the root. For example, with keys "/a" and "/a/b-x" and path
				// "/a/b/c.txt", the last key "/a/b-x" is no prefix. The retry up to and including
				// "/a/b" then picks "/a" and fetches name + "/b/c.txt"; with keys "/a" and "/a/c",
				// path "/a/x.txt" retries up to "/a" and picks it.
				int index = basePath.lastIndexOf("/");
				if (index > 0) {
					basePath = basePath.substring(0, index);
					url = this.findFromOSGi(httpResourcesMap.headMap(basePath + "\0"), basePath, filePath);
				}
			}
		}

		return url;
	}
}
