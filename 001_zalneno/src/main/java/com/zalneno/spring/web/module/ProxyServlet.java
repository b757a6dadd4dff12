/*
 * Wraps a delegate Servlet and registers it with the WebContainer singleton. afterPropertiesSet
 * maps each configured pattern, or passes null as the pattern when none is set. init then creates
 * the delegate from the delegateClassName parameter when none was injected, copies the init
 * parameters, initialises the delegate with a config from createServletConfigProxy and registers
 * extra patterns from the config. service forwards each request, wrapped in
 * HttpServletRequestAdaptor, and destroy removes the mappings listed in patterns and destroys the
 * delegate.
 */
package com.zalneno.spring.web.module;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.servlet.GenericServlet;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

/**
 * 代理Web Servlet实现类。
 */
public class ProxyServlet extends GenericServlet implements InitializingBean, DisposableBean {
	/** 日志引用 */
	protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * 实代理Web Servlet参考的类名名称。
	 */
	public static final String DELEGATE_CLASS_NAME = "delegateClassName";

	/**
	 * 不支持的路径匹配模式列表。
	 */
	public static final String EXCLUDINGS = "excludings";

	/**
	 * 支持的路径匹配模式列表。
	 */
	public static final String PATTERNS = "patterns";

	private static final long serialVersionUID = 1L;

	/**
	 * 实际执行的Web Servlet实例。
	 */
	private Servlet target;
	/**
	 * 被代理的Web Servlet支持的URL路径匹配模式列表。
	 */
	private List<String> patterns = new ArrayList<String>();
	/**
	 * 被代理的Web Servlet不支持URL路径匹配模式列表。
	 */
	private List<String> excludings = new ArrayList<String>();
	/**
	 * 初始化参数数组。
	 */
	private Properties initParameters;
	/**
	 * 代理Web Servlet上下文环境配置对象。
	 */
	private ServletConfig servletConfig;
	/**
	 * 是否已经被初始化。
	 */
	private boolean initialized = false;

	/**
	 * 设置被代理的Web Servlet支持的URL路径匹配模式列表。
	 * 
	 * @param patterns URL路径匹配模式列表
	 */
	public void setPatterns(List<String> patterns) {
		// The caller's list itself is kept: afterPropertiesSet trims entries in place, init
		// appends and destroy clears it.
		this.patterns = patterns;
	}

	/**
	 * 设置被代理的Web Servlet不支持的URL路径匹配模式列表。
	 * 
	 * @param excludings URL路径匹配模式列表
	 */
	public void setExcludings(List<String> excludings) {
		this.excludings = excludings;
	}

	/**
	 * 设置Web Servlet的初始化参数数组。
	 * 
	 * @param initParameters Web Servlet的初始化参数数组
	 */
	public void setInitParameters(Properties initParameters) {
		this.initParameters = initParameters;
	}

	/**
	 * 获得Web Servlet的初始化参数数组。
	 * 
	 * @return Web Servlet的初始化参数数组
	 */
	public Properties getInitParameters() {
		return initParameters;
	}

	/**
	 * 设置实际执行的Web Servlet的实例。
	 * 
	 * @param target 实例
	 */
	public void setTarget(Servlet target) {
		this.target = target;
	}

	/**
	 * 获得实际执行的Web Servlet的实例。
	 * 
	 * @return 实例
	 */
	public Servlet getTarget() {
		return target;
	}

	/**
	 * 判断是否已经被初始化。
	 * 
	 * @return true：已经被初始化；否则，尚没被初始化
	 */
	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * 判断指定的URL路径是否被排除。
	 * 
	 * @param url URL路径
	 * @return true：被排除；否则，不被排除
	 */
	public boolean isExcluding(String url) {
		for (String pattern : excludings) {
			if (pattern.endsWith("*")) {
				pattern = pattern.substring(0, pattern.length() - 1);
				if (url.startsWith(pattern)) {
					return true;
				}
			} else if (pattern.startsWith("*")) {
				pattern = pattern.substring(1);
				if (url.endsWith(pattern)) {
					return true;
				}
			} else {
				if (url.equals(pattern)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 属性设置完成后向Web容器登记Servlet映射。
	 */
	public void afterPropertiesSet() throws Exception {
		// 允许通过Spring配置文件指定支持的路径匹配模式列表，如果不配置则取Servlet映射配置的规则
		if (patterns != null && patterns.size() > 0) {
			// The indexed loop lets each entry be replaced by its trimmed form; a failure for one
			// pattern is logged and the loop goes on.
			for (int i = 0; i < patterns.size(); i++) {
				String pattern = patterns.get(i);
				try {
					// The list keeps the trimmed pattern, so destroy removes the registered one.
					if (pattern != null)
						patterns.set(i, pattern = pattern.trim());
					// 登记
					WebContainer.getInstance().addServletMapping(pattern, this);
				} catch (Throwable e) {
					logger.error(e.getMessage(), e);
				}
			}
		} else {
			try {
				// 登记
				WebContainer.getInstance().addServletMapping(null, this);
			} catch (Throwable e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Web容器调用对象对于初始化方法的调用串。
	 * 
	 * @param servletConfig Servlet上下文环境配置对象
	 */
	public void init(ServletConfig servletConfig) throws ServletException {
		// Must come first: GenericServlet keeps the config here, and the super.getInitParameter
		// calls below read from it, so they would fail without this call.
		super.init(servletConfig);

		// Replaced below by the proxy once a delegate exists, while GenericServlet's
		// getServletConfig still returns the original.
		this.servletConfig = servletConfig;

		// 固定配置参数
		try {
			// 根据描述文件信息获得实例化目标Web Servlet组件
			if (target == null) {
				// A missing parameter or a class that cannot be loaded or built ends in a
				// RuntimeException, so init stops before the delegate is initialised and
				// initialized stays false.
				String delegateClassName = super.getInitParameter(DELEGATE_CLASS_NAME);
				target = (Servlet) BeanUtils.instantiateClass(ClassUtils.forName(delegateClassName));
			}
			// 如果不配置则取用配置参数
			if (initParameters == null) {
				// 获取配置参数名称数组
				Enumeration e = super.getInitParameterNames();
				if (e != null) {
					initParameters = new Properties();

					// 遍个构造参数数组
					while (e.hasMoreElements()) {
						String key = (String) e.nextElement();
						// 将配置文件中的参数置入参数数组中
						initParameters.put(key, super.getInitParameter(key));
					}
				}
			}
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}

		// 代理初始化
		if (target != null) {
			// 创建ServletConfig代理
			this.servletConfig = WebContainer.getInstance().createServletConfigProxy(servletConfig);
			// 执行具体的初始化操作
			target.init(this.servletConfig);
		}

		// Reached only when target.init returns normally; destroy acts only while this is true.
		initialized = true;

		String[] patterns = StringUtils.commaDelimitedListToStringArray(super.getInitParameter(PATTERNS));
		for (String pattern : patterns) {
			pattern = StringUtils.trimWhitespace(pattern);
			if (null != pattern && pattern.length() > 0) {
				if (!this.patterns.contains(pattern)) {
					this.patterns.add(pattern);

					WebContainer.getInstance().addServletMapping(pattern, this);
				}
			}
		}

		// Excludings are only stored for isExcluding, not registered.
		String[] excludings = StringUtils.commaDelimitedListToStringArray(super.getInitParameter(EXCLUDINGS));
		for (String pattern : excludings) {
			pattern = StringUtils.trimWhitespace(pattern);
			if (null != pattern && pattern.length() > 0) {
				if (!this.excludings.contains(pattern))
					this.excludings.add(pattern);
			}
		}
	}

	/**
	 * Web容器调用对象对于服务方法的调用串。
	 * 
	 * @param request 请求对象
	 * @param response 响应对象
	 */
	public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		// 代理逻辑处理
		if (target != null) {
			// Needs init to have run, since servletConfig is null before it and after destroy; a
			// non-HTTP request fails the cast. Unchecked exceptions from the delegate become
			// ServletException, while IOException and ServletException pass through; with no
			// target nothing happens.
			request = new HttpServletRequestAdaptor((HttpServletRequest) request, servletConfig.getServletContext());
			try {
				target.service(request, response);
			} catch (RuntimeException ex) {
				throw new ServletException(ex);
			}
		}
	}

	/**
	 * Web容器调用对象对于销毁方法的调用串。
	 */
	public void destroy() {
		if (initialized) {
			initialized = false;

			// 取消登记
			for (String pattern : patterns) {
				// Mappings are removed by pattern alone, before the delegate is destroyed.
				WebContainer.getInstance().removeServletMapping(pattern);
			}
			patterns.clear();
			excludings.clear();

			// 代理处理
			if (target != null) {
				target.destroy();
			}

			// 释放内置变量
			super.destroy();

			servletConfig = null;
		}
	}

	/**
	 * 获得Web Servlet的类名名称。
	 * 
	 * @return Web Servlet的类名名称
	 */
	public String getServletClassName() {
		String servletClassName = "";
		if (target != null) {
			servletClassName = target.getClass().getName();
		} else if (initParameters != null) {
			servletClassName = initParameters.getProperty(DELEGATE_CLASS_NAME);
		}
		return servletClassName;
	}

	/**
	 * 获得Web Servlet的名称。
	 * 
	 * @return Web Servlet的名称
	 */
	public String getServletName() {
		// Overrides GenericServlet's lookup: reads the proxied config, and before init or after
		// destroy falls back to the class name.
		String servletName = (servletConfig == null ? null : servletConfig.getServletName());
		if (servletName == null || servletName.length() == 0)
			servletName = getServletClassName();

		return servletName;
	}

	/**
	 * 获得Web Servlet的信息。
	 * 
	 * @return Web Servlet的信息
	 */
	public String getServletInfo() {
		// 代理组件方法处理
		if (target != null) {
			// Without a delegate, GenericServlet's own info is returned, an empty string.
			return target.getServletInfo();
		}
		return super.getServletInfo();
	}
}
