package com.zalneno.spring.web.module;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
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
 * 代理Web Filter实现类。
 */
public class ProxyFilter implements Filter, Comparable<ProxyFilter>, InitializingBean, DisposableBean {
	/** 日志引用 */
	protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * 实代理Web Filter参考的类名名称。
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
	 * 实际执行的Web Filter实例。
	 */
	private Filter target;
	/**
	 * 被代理的Web Filter支持的URL路径匹配模式列表。
	 */
	private List<String> patterns = new ArrayList<String>();
	/**
	 * 被代理的Web Filter不支持URL路径匹配模式列表。
	 */
	private List<String> excludings = new ArrayList<String>();
	/**
	 * 被代理的Web Filter的优先级。
	 */
	private int order = -1;
	/**
	 * 初始化参数数组。
	 */
	private Properties initParameters;
	/**
	 * 代理Web Filter上下文环境配置对象。
	 */
	private FilterConfig filterConfig;
	/**
	 * 是否已经被初始化。
	 */
	private boolean initialized = false;

	/**
	 * 设置被代理的Web Filter支持的URL路径匹配模式列表。
	 * 
	 * @param patterns URL路径匹配模式列表
	 */
	public void setPatterns(List<String> patterns) {
		// The caller's list itself is kept, not a copy: afterPropertiesSet trims its entries in
		// place, init appends patterns and destroy clears it.
		this.patterns = patterns;
	}

	/**
	 * 设置被代理的Web Filter不支持的URL路径匹配模式列表。
	 * 
	 * @param excludings URL路径匹配模式列表
	 */
	public void setExcludings(List<String> excludings) {
		// The list is kept as given; init appends excludings from the config and destroy clears
		// it.
		this.excludings = excludings;
	}

	/**
	 * 获得被代理的Web Filter的优先级。
	 * 
	 * @return 优先级
	 */
	public int getOrder() {
		return order;
	}

	/**
	 * 设置被代理的Web Filter的优先级。
	 * 
	 * @param order 优先级
	 */
	public void setOrder(int order) {
		// Defaults to -1; compareTo sorts lower values first.
		this.order = order;
	}

	/**
	 * 设置Web Filter的初始化参数数组。
	 * 
	 * @param initParameters Web Filter的初始化参数数组
	 */
	public void setInitParameters(Properties initParameters) {
		this.initParameters = initParameters;
	}

	/**
	 * 获得Web Filter的初始化参数数组。
	 * 
	 * @return Web Filter的初始化参数数组
	 */
	public Properties getInitParameters() {
		return initParameters;
	}

	/**
	 * 设置实际执行的Web Filter的实例。
	 * 
	 * @param target 实例
	 */
	public void setTarget(Filter target) {
		// When set before init, the delegateClassName lookup is skipped and this instance is
		// initialised instead.
		this.target = target;
	}

	/**
	 * 获得实际执行的Web Filter的实例。
	 * 
	 * @return 实例
	 */
	public Filter getTarget() {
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
	 * 属性设置完成后向Web容器登记过滤器映射。
	 */
	public void afterPropertiesSet() throws Exception {
		// 有配置的路径匹配模式列表则逐个登记，否则登记为"/*"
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
					WebContainer.getInstance().addFilterMapping(pattern, this);
				} catch (Throwable e) {
					logger.error(e.getMessage(), e);
				}
			}
		} else {
			try {
				// 登记
				WebContainer.getInstance().addFilterMapping("/*", this);
			} catch (Throwable e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Web容器调用对象对于初始化方法的调用串。
	 * 
	 * @param filterConfig 过滤器上下文环境配置对象
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;

		// 固定配置参数
		try {
			// 根据描述文件信息获得实例化目标Web Filter组件
			if (target == null) {
				// A missing parameter or a class that cannot be loaded or built lands in the catch
				// below as a RuntimeException, so init stops before the delegate is initialised
				// and initialized stays false.
				String delegateClassName = filterConfig.getInitParameter(DELEGATE_CLASS_NAME);
				target = (Filter) BeanUtils.instantiateClass(ClassUtils.forName(delegateClassName));
			}
			// 如果不配置则取用配置参数
			if (initParameters == null) {
				// 获取配置参数名称数组
				Enumeration e = filterConfig.getInitParameterNames();
				if (e != null) {
					initParameters = new Properties();

					// 遍个构造参数数组
					while (e.hasMoreElements()) {
						String key = (String) e.nextElement();
						// 将配置文件中的参数置入参数数组中
						initParameters.put(key, filterConfig.getInitParameter(key));
					}
				}
			}
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}

		// 代理初始化
		if (target != null) {
			// 创建FilterConfig代理
			this.filterConfig = WebContainer.getInstance().createFilterConfigProxy(filterConfig);
			// 执行具体的初始化操作
			target.init(this.filterConfig);
		}

		// Reached only when target.init returns normally; destroy acts only while this is true.
		initialized = true;

		String[] patterns = StringUtils.commaDelimitedListToStringArray(filterConfig.getInitParameter(PATTERNS));
		for (String pattern : patterns) {
			pattern = StringUtils.trimWhitespace(pattern);
			if (null != pattern && pattern.length() > 0) {
				if (!this.patterns.contains(pattern)) {
					this.patterns.add(pattern);

					WebContainer.getInstance().addFilterMapping(pattern, this);
				}
			}
		}

		// Excludings from the config are only stored for isExcluding, not registered.
		String[] excludings = StringUtils.commaDelimitedListToStringArray(filterConfig.getInitParameter(EXCLUDINGS));
		for (String pattern : excludings) {
			pattern = StringUtils.trimWhitespace(pattern);
			if (null != pattern && pattern.length() > 0) {
				if (!this.excludings.contains(pattern))
					this.excludings.add(pattern);
			}
		}
	}

	/**
	 * Web容器调用对象对于过滤方法的调用串。
	 * 
	 * @param request 请求对象
	 * @param response 响应对象
	 * @param chain 过滤器链对象
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		// 代理逻辑处理
		if (target != null) {
			// Needs init to have run, since filterConfig is null before it and after destroy; a
			// non-HTTP request fails the cast. With no target neither the delegate nor the chain
			// is called.
			request = new HttpServletRequestAdaptor((HttpServletRequest) request, filterConfig.getServletContext());
			target.doFilter(request, response, chain);
		}
	}

	/**
	 * Web容器调用对象对于销毁方法的调用串。
	 */
	public void destroy() {
		// Clearing the flag first makes a second destroy call do nothing.
		if (initialized) {
			initialized = false;

			// 取消登记
			for (String pattern : patterns) {
				WebContainer.getInstance().removeFilterMapping(pattern, this);
			}
			patterns.clear();
			excludings.clear();

			// 代理处理
			if (target != null) {
				target.destroy();
			}

			filterConfig = null;
		}
	}

	/**
	 * 获得Web Filter的类名名称。
	 * 
	 * @return Web Filter的类名名称
	 */
	public String getFilterClassName() {
		String filterClassName = "";
		if (target != null) {
			filterClassName = target.getClass().getName();
		} else if (initParameters != null) {
			filterClassName = initParameters.getProperty(DELEGATE_CLASS_NAME);
		}
		return filterClassName;
	}

	/**
	 * 获得Web Filter的名称。
	 * 
	 * @return Web Filter的名称
	 */
	public String getFilterName() {
		// Reads the name through the proxied config; before init or after destroy the class name
		// is used.
		String filterName = (filterConfig == null ? null : filterConfig.getFilterName());
		if (filterName == null || filterName.length() == 0)
			filterName = getFilterClassName();

		return filterName;
	}

	public int compareTo(ProxyFilter other) {
		// Ascending by order, then by filter name: orders 1 and 5 give -1, and equal orders
		// compare names lexically.
		if (this.order != other.order) {
			return this.order < other.order ? -1 : 1;
		}
		return this.getFilterName().compareTo(other.getFilterName());
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
