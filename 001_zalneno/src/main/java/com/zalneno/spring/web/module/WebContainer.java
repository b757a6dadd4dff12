/*
 * Acts as a single servlet Filter that hosts its own registry of filters, servlets, listeners and
 * context-level init parameters, and routes each request through them. Filters are kept per URL
 * pattern in a FilterMap, and servlets in a ServletMap or, without a pattern, in an unmapped list.
 * Until init stores the container configs, uninitialised entries wait in pending lists; init then
 * initialises them in one pass, and later registrations are initialised at once. doFilter rebuilds
 * the request path, collects matching filters and a servlet dispatcher, and runs them through a
 * VirtualFilterChain ahead of the real chain. destroy destroys the initialised filters and
 * servlets still held, then clears all state so registrations queue again.
 */
package com.zalneno.spring.web.module;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestAttributeListener;
import javax.servlet.ServletRequestListener;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebContainer implements Filter {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Created per instance through getClass(), so a subclass would log under its own name.
	 */
	protected final Log logger = LogFactory.getLog(getClass());
	
	/**
	 * 容器初始化参数
	 */
	private Properties initParameters;
	
	/**
	 * 注册的事件监听集合
	 */
	private List<EventListener> listeners = null;
	
	/**
	 * 专用监听类别集合
	 */
	private List<ServletContextListener> servletContextListeners =null;
	/**
	 * Each typed list mirrors those entries of listeners that implement its interface, kept in
	 * step by addListener and removeListener; a listener implementing several interfaces sits in
	 * several lists.
	 */
	private List<ServletContextAttributeListener> servletContextAttributeListeners =null;
	private List<HttpSessionListener> httpSessionListeners =null;
	private List<HttpSessionAttributeListener> httpSessionAttributeListeners =null;
	private List<HttpSessionActivationListener> httpSessionActivationListeners =null;
	private List<HttpSessionBindingListener> httpSessionBindingListeners =null;
	private List<ServletRequestListener> servletRequestListeners =null;
	private List<ServletRequestAttributeListener> servletRequestAttributeListeners =null;

	
	/**
	 * Filter管理
	 */
	private FilterMap filterMap;
	
	/**
	 * 未初始化的Filter
	 */
	private List<ProxyFilter> unInitedFilters;
	
	/**
	 * Servlet管理
	 */
	private ServletMap mappedServlets;
	
	/**
	 * 未做URL映射的Servlet
	 */
	private List<ProxyServlet> unMappedServlets;
	
	/**
	 * 未初始化的Servlet
	 */
	private List<ProxyServlet> unInitedServlets;
	
	/**
	 * Web容器Filter配置类实现
	 */
	private FilterConfig filterConfig;
	
	/**
	 * Web容器Servlet配置类实现
	 */
	private ServletConfig servletConfig;

	/**
	 * Web容器实例
	 */
	private static WebContainer instance = null;
	
	/**
	 * 获取Web容器实例
	 * @return（WebContainer）WebContainer实例对象
	 */
	public static WebContainer getInstance(){
		// The instance is built lazily on first call; the constructor is private, so this is the
		// only way to obtain the container.
		if( instance == null ){
			instance = new WebContainer();
		}
		return instance;
	}
	
	/**
	 * All collections start empty; filterConfig and servletConfig stay null, and the registration
	 * methods read a null servletConfig as "not yet initialised" and queue instead of
	 * initialising.
	 */
	private WebContainer(){
		initParameters = new Properties();
		
		listeners = new LinkedList<EventListener>();
		servletContextListeners = new LinkedList<ServletContextListener>();
		servletContextAttributeListeners = new LinkedList<ServletContextAttributeListener>();
		httpSessionListeners = new LinkedList<HttpSessionListener>();
		httpSessionAttributeListeners = new LinkedList<HttpSessionAttributeListener>();
		httpSessionActivationListeners = new LinkedList<HttpSessionActivationListener>();
		httpSessionBindingListeners = new LinkedList<HttpSessionBindingListener>();
		servletRequestListeners = new LinkedList<ServletRequestListener>();
		servletRequestAttributeListeners = new LinkedList<ServletRequestAttributeListener>();
		
		filterMap = new FilterMap();
		unInitedFilters = new LinkedList<ProxyFilter>();
		mappedServlets = new ServletMap();
		unMappedServlets = new LinkedList<ProxyServlet>();
		unInitedServlets = new LinkedList<ProxyServlet>();
		
	}
	
	/**
	 * 对FilterConfig实例进行代理包装，以对客户端进行透明。
	 * @param filterConfig（FilterConfig）被代理的FilterConfig实例对象
	 * @return（FilterConfig）代理FilterConfig实例对象
	 */
	public FilterConfig createFilterConfigProxy( FilterConfig filterConfig ){
		// createServletContextProxy hands back its argument unchanged when that is already a
		// container proxy, so this identity test tells whether a new context wrapper was made;
		// only then is a FilterConfig proxy built, otherwise the original config is returned.
		ServletContext servletContext = getInstance().createServletContextProxy(filterConfig.getServletContext());
		if( servletContext != filterConfig.getServletContext() ){
			return createFilterConfigProxy( filterConfig, servletContext );
		}
		return filterConfig;
	}
	
	/**
	 * 构造代理FilterConfig实例对象
	 * @param filterConfig（FilterConfig）被代理的FilterConfig实例对象
	 * @param servletContext（ServletContext）代理ServletContext实例对象
	 * @return（FilterConfig）代理过的FilterConfig实例对象
	 */
	private FilterConfig createFilterConfigProxy( final FilterConfig filterConfig, final ServletContext servletContext ){
		// Only the no-argument getServletContext call is answered with the wrapped context; every
		// other method is forwarded by reflection to the original config.
		InvocationHandler handler = new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if( "getServletContext".equals(method.getName()) && (args == null || args.length == 0) ){
					return servletContext;
				}else{
					return method.invoke(filterConfig, args);
				}
			}
		};
		
		// The proxy is defined in this class's class loader and implements FilterConfig alone.
		return (FilterConfig)Proxy.newProxyInstance(
				getClass().getClassLoader(),
				new Class[] {FilterConfig.class}, handler);
	}
	
	/**
	 * 对ServletContext实例进行代理包装，以对客户端进行透明。
	 * @param servletContext（ServletContext）被代理的servletContext实例对象
	 * @return（ServletContext）代理ServletContext实例对象
	 */
	public ServletContext createServletContextProxy( final ServletContext servletContext ){
		// Skips double-wrapping: a context that is already a JDK proxy whose handler is a
		// ServletContextInvocationHandler (or subclass) is returned as is.
		if(Proxy.isProxyClass(servletContext.getClass()) && 
		   ServletContextInvocationHandler.class.isAssignableFrom(
				   Proxy.getInvocationHandler(servletContext).getClass())) {
			return servletContext;
		}else{
			// The handler receives the wrapped context and the container's own initParameters
			// object.
			InvocationHandler handler = new ServletContextInvocationHandler(servletContext,initParameters);
			// Uses the thread's context class loader, unlike the config proxies, which use this
			// class's loader.
			return (ServletContext)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
					new Class[] { ServletContext.class }, handler);
		}
	}
	
	/**
	 * 对ServletConfig实例进行代理包装，以对客户端进行透明。
	 * @param servletConfig（ServletConfig）被代理的servletConfig实例对象
	 * @return（ServletConfig）代理ServletConfig实例对象
	 */
	public ServletConfig createServletConfigProxy( ServletConfig servletConfig ){
		// Same identity test as for FilterConfig: a config is wrapped only when its context needed
		// a new proxy.
		ServletContext servletContext = getInstance().createServletContextProxy(servletConfig.getServletContext());
		if( servletContext != servletConfig.getServletContext() ){
			return createServletConfigProxy( servletConfig, servletContext );
		}
		return servletConfig;
	}
	
	/**
	 * 构造代理ServletConfig实例对象
	 * @param servletConfig（ServletConfig）被代理的ServletConfig实例对象
	 * @param servletContext（ServletContext）代理ServletContext实例对象
	 * @return（ServletConfig）代理过的ServletConfig实例对象
	 */
	private ServletConfig createServletConfigProxy( final ServletConfig servletConfig, final ServletContext servletContext ){
		// Answers the no-argument getServletContext with the proxied context and forwards all
		// other calls to the original ServletConfig.
		InvocationHandler handler = new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if( "getServletContext".equals(method.getName()) && (args == null || args.length == 0) ){
					return servletContext;
				}else{
					return method.invoke(servletConfig, args);
				}
			}
		};
		return (ServletConfig)Proxy.newProxyInstance(
				getClass().getClassLoader(),
				new Class[] {ServletConfig.class}, handler);
	}
	
	/**
	 * 添加web容器级别参数（ServletContext之下）集合
	 * @param initParameters（Properties）添加的初始参数集合
	 */
	public void addInitParameters( Properties initParameters ){
		// Merges rather than replaces: keys already present are overwritten and others kept, e.g.
		// existing {a=1} plus {a=2, b=3} gives {a=2, b=3}; entrySet does not include any defaults
		// of the argument.
		for( Map.Entry<Object, Object> entry : initParameters.entrySet() ){
			this.initParameters.put(entry.getKey(), entry.getValue());
		}
	}
	
	/**
	 * 删除指定的web容器级别参数
	 * @param initParameters（Properties）删除参数集合
	 */
	public void removeInitParameters( Properties initParameters ){
		// Only the keys of the argument matter; its values are ignored, so removing {a=x} drops
		// key a whatever its value.
		for( Map.Entry<Object, Object> entry : initParameters.entrySet() ){
			this.initParameters.remove(entry.getKey());
		}
	}
	
	/**
	 * 添加一个旁听事件监听
	 * @param listener（EventListener）事件监听实例
	 */
	public void addListener( EventListener listener ){
		// Appended to the general list first, then to every typed list whose interface it
		// implements; nothing checks for duplicates, so adding the same listener twice lists it
		// twice.
		listeners.add(listener);
		if( listener instanceof ServletContextListener ){
			servletContextListeners.add((ServletContextListener)listener);
		}
		if( listener instanceof ServletContextAttributeListener ){
			servletContextAttributeListeners.add((ServletContextAttributeListener)listener);
		}
		if( listener instanceof HttpSessionListener ){
			httpSessionListeners.add((HttpSessionListener)listener);
		}
		if( listener instanceof HttpSessionAttributeListener ){
			httpSessionAttributeListeners.add((HttpSessionAttributeListener)listener);
		}
		if( listener instanceof HttpSessionActivationListener ){
			httpSessionActivationListeners.add((HttpSessionActivationListener)listener);
		}
		if( listener instanceof HttpSessionBindingListener ){
			httpSessionBindingListeners.add((HttpSessionBindingListener)listener);
		}
		if( listener instanceof ServletRequestListener ){
			servletRequestListeners.add((ServletRequestListener)listener);
		}
		if( listener instanceof ServletRequestAttributeListener ){
			servletRequestAttributeListeners.add((ServletRequestAttributeListener)listener);
		}
	}
	
	/**
	 * 移除旁听事件监听
	 * @param listener（EventListener）事件监听实例
	 */
	public void removeListener( EventListener listener ){
		// List.remove drops the first matching occurrence only, so a listener added twice must be
		// removed twice.
		listeners.remove(listener);
		if( listener instanceof ServletContextListener ){
			servletContextListeners.remove(listener);
		}
		if( listener instanceof ServletContextAttributeListener ){
			servletContextAttributeListeners.remove(listener);
		}
		if( listener instanceof HttpSessionListener ){
			httpSessionListeners.remove(listener);
		}
		if( listener instanceof HttpSessionAttributeListener ){
			httpSessionAttributeListeners.remove(listener);
		}
		if( listener instanceof HttpSessionActivationListener ){
			httpSessionActivationListeners.remove(listener);
		}
		if( listener instanceof HttpSessionBindingListener ){
			httpSessionBindingListeners.remove(listener);
		}
		if( listener instanceof ServletRequestListener ){
			servletRequestListeners.remove(listener);
		}
		if( listener instanceof ServletRequestAttributeListener ){
			servletRequestAttributeListeners.remove(listener);
		}
	}
	
	/**
	 * 清空所有旁听事件监听
	 */
	public void clearAllListener(){
		listeners.clear();
		servletContextListeners.clear();
		servletContextAttributeListeners.clear();
		httpSessionListeners.clear();
		httpSessionAttributeListeners.clear();
		httpSessionActivationListeners.clear();
		httpSessionBindingListeners.clear();
		servletRequestListeners.clear();
		servletRequestAttributeListeners.clear();
	}
	
	/**
	 * 添加过滤器与URL地址匹配模式的映射
	 * @param pattern（String）URL地址匹配模式
	 * @param filter（ProxyFilter）过滤器实例
	 */
	public void addFilterMapping( String pattern, ProxyFilter filter ){
		// A null or empty pattern is rejected before anything is stored; the message names the
		// filter class only when getTarget is non-null.
		if( pattern == null || pattern.length() <= 0 ){
			throw new RuntimeException("注册Filter["
					+((filter.getTarget()!=null)?filter.getFilterClassName():"")+"]失败！"
							+ "匹配模式不允许为空。");
		}else{
			// The mapping is stored before initialisation, so it stays in filterMap even if
			// initFilter throws below.
			filterMap.put(pattern, filter);
			if( !filter.isInitialized() ){
				// Before init, the filter is queued once; the contains check stops a filter mapped
				// under several patterns from being queued repeatedly. After init, it is
				// initialised at once with the stored filterConfig and a ServletException is
				// rethrown unchecked.
				if( servletConfig == null ){
					if( !unInitedFilters.contains(filter) ){
						unInitedFilters.add(filter);
					}
				}else{
					try {
						initFilter( filterConfig, filter, filter.getInitParameters() );
					} catch (ServletException e) {
						throw new RuntimeException("注册Filter["
								+((filter.getTarget()!=null)?filter.getFilterClassName():"")+"]失败！", e);
					}
				}
			}
		}
	}
	
	/**
	 * 移除过滤器与URL地址匹配的映射
	 * @param pattern（String）URL地址匹配模式
	 * @param filter（ProxyFilter）过滤器实例
	 */
	public void removeFilterMapping( String pattern, ProxyFilter filter ){
		// Only unmaps in filterMap; the filter is not destroyed here.
		filterMap.remove(pattern, filter);
	}
	
	/**
	 * 添加Servlet与URL地址的映射。
	 * @param pattern（String）URL地址。可为 null
	 * @param servlet（ProxyServlet）Servlet实例。
	 */
	public void addServletMapping( String pattern, ProxyServlet servlet ){
		// A servlet without a pattern goes to unMappedServlets, which getRequestDispatcher never
		// searches, yet it is still initialised and destroyed with the container; that list has no
		// duplicate check.
		if( pattern != null && pattern.length() > 0 ){
			mappedServlets.put(pattern, servlet);
		}else{
			unMappedServlets.add(servlet);
		}
		//如果没有初始化，就进行初始化
		if( !servlet.isInitialized() ){
			// Same queue-or-initialise rule as for filters, keyed on servletConfig being set.
			if( servletConfig == null ){
				if( !unInitedServlets.contains(servlet) ){
					unInitedServlets.add( servlet );
				}
			}else{
				try {
					initServlet( servletConfig, servlet, servlet.getInitParameters() );
				} catch (ServletException e) {
					throw new RuntimeException("注册Servlet["
							+((servlet.getTarget()!=null)?servlet.getServletClassName():"")+"]失败！", e);
				}
			}
		}
	}
	
	/**
	 * 移除Servlet与URL地址的映射。
	 * @param pattern（String）URL地址。
	 * @return（ProxyServlet）被取消映射的servlet。如果指定模式没有找到与之匹配的servlet，则返回null。
	 */
	public ProxyServlet removeServletMapping( String pattern ){
		// Only unmaps in the ServletMap; the servlet is not destroyed, and unmapped-list entries
		// are not reachable through this method.
		return mappedServlets.remove(pattern);
	}
	
	/**
	 * 根据URI路径匹配Servlet并构造请求分发转发器RequestDispatcher实例。
	 * @param suri（String）URI路径地址
	 * @return（RequestDispatcher）请求分发转发器实例，如果未匹配到任何Servlet映射则返回null。
	 */
	public RequestDispatcher getRequestDispatcher( String suri ){
		// A null URI yields null without a search; otherwise the dispatcher is built from the
		// servlet path, path info and query string that findServlet split out of the URI.
		RequestDispatcher rd = null;
		if( suri != null ){
			ServletMap.SearchResult searchResult = mappedServlets.findServlet(suri);
			if( searchResult.servletProxy != null ){
				rd = new ServletRequestDispatcher(
						searchResult.servletProxy,
						searchResult.servletPath,
						searchResult.pathInfo,
						searchResult.queryString);
			}
		}
		return rd;
	}
	
	public void init(final FilterConfig filterConfig) throws ServletException {
		// Derives both container configs from the real FilterConfig: each reads init parameters
		// from it, reports an empty name, and builds its context proxy lazily. These two wrappers
		// become filterConfig and servletConfig, the configs handed to hosted filters and
		// servlets.
		init( new FilterConfig(){
			private ServletContext servletContext = null;
			public String getInitParameter(String name) {
				return filterConfig.getInitParameter(name);
			}
			public Enumeration getInitParameterNames() {
				return filterConfig.getInitParameterNames();
			}
			public ServletContext getServletContext() {
				// The proxy is created on first call; the second null check inside the lock stops
				// a caller that waited on the lock from building another proxy for the same
				// wrapper. Each wrapper keeps its own cached proxy.
				if( servletContext == null ){
					synchronized (this) {
						if( servletContext == null ){
							servletContext = WebContainer.this.createServletContextProxy(filterConfig.getServletContext());
						}
					}
				}
				return servletContext;
			}
			public String getFilterName() {
				return "";
			}
		}, new ServletConfig(){
			private ServletContext servletContext = null;
			public String getInitParameter(String name) {
				return filterConfig.getInitParameter(name);
			}
			public Enumeration getInitParameterNames() {
				return filterConfig.getInitParameterNames();
			}
			public ServletContext getServletContext() {
				if( servletContext == null ){
					synchronized (this) {
						if( servletContext == null ){
							servletContext = WebContainer.this.createServletContextProxy(filterConfig.getServletContext());
						}
					}
				}
				return servletContext;
			}
			public String getServletName() {
				return "";
			}
		} );
	}

	/**
	 * The configs are stored first, so any registration from here on initialises at once instead
	 * of queueing.
	 */
	public void init(final FilterConfig filterConfig, final ServletConfig servletConfig) throws ServletException {
		this.filterConfig = filterConfig;
		this.servletConfig = servletConfig;
		
		// Failures are logged, not thrown, so one bad filter does not stop the rest; the
		// isInitialized check skips filters already initialised. The queue is cleared afterwards,
		// so a filter whose init failed stays mapped but is not retried here.
		if( unInitedFilters.size() > 0 ){
			synchronized (unInitedFilters) {
				for( ProxyFilter filter : unInitedFilters ){
					if( !filter.isInitialized() ){
						try{
							initFilter( filterConfig, filter, filter.getInitParameters() );
						}catch(Throwable e ){
							if( logger.isErrorEnabled() ){
								logger.error("注册Filter["
										+((filter.getTarget()!=null)?filter.getFilterClassName():"")+"]失败！", e);
							}
						}
					}
				}
				unInitedFilters.clear();
			}
		}
		
		// Same pass for queued servlets, using the servlet-level config.
		if( unInitedServlets.size() > 0 ){
			synchronized (unInitedServlets) {
				for( ProxyServlet servlet : unInitedServlets ){
					if( !servlet.isInitialized() ){
						try{
							initServlet( servletConfig, servlet, servlet.getInitParameters() );
						}catch(Throwable e ){
							if( logger.isErrorEnabled() ){
								logger.error("注册Servlet["
										+((servlet.getTarget()!=null)?servlet.getServletClassName():"")+"]失败！", e);
							}
						}
					}
				}
				unInitedServlets.clear();
			}
		}
		
	}
	
	/**
	 * Without per-filter parameters the filter gets the container config unchanged; with them it
	 * gets a view exposing only its own parameters, e.g. {encoding=UTF-8} makes
	 * getInitParameter("encoding") return UTF-8 and any other name return null.
	 */
	private void initFilter( final FilterConfig filterConfig, ProxyFilter filter, final Properties initParameters ) throws ServletException{
		if( initParameters == null || initParameters.size() <= 0 ){
			filter.init(filterConfig);
		}else{
			filter.init( new FilterConfig(){
				public String getInitParameter(String name) {
					return initParameters.getProperty(name);
				}
				public Enumeration getInitParameterNames() {
					return initParameters.keys();
				}
				public ServletContext getServletContext() {
					return filterConfig.getServletContext();
				}
				public String getFilterName() {
					return "";
				}
			} );
		}
	}

	/**
	 * Same choice for servlets: the container config as is, or a view over the servlet's own
	 * parameters with the container's context and an empty name.
	 */
	private void initServlet( final ServletConfig servletConfig, ProxyServlet servlet, final Properties initParameters ) throws ServletException{
		if( initParameters == null || initParameters.size() <= 0 ){
			servlet.init(servletConfig);
		}else{
			servlet.init( new ServletConfig(){
				public String getInitParameter(String name) {
					return initParameters.getProperty(name);
				}
				public Enumeration getInitParameterNames() {
					return initParameters.keys();
				}
				public ServletContext getServletContext() {
					return servletConfig.getServletContext();
				}
				public String getServletName() {
					return "";
				}
			} );
		}
	}

	/**
	 * Pattern keys and each filter list are copied into arrays, so the loops walk a snapshot
	 * rather than the live FilterMap structures while destroy calls run.
	 */
	public void destroy() {
		//清除所有过滤器
		String[] destroyingFilterKeys = filterMap.getAll().keySet().toArray(new String[filterMap.getAll().size()]);
		if( destroyingFilterKeys != null ){
			for( String key : destroyingFilterKeys ){
				List<ProxyFilter> list = filterMap.getAll().get(key);
				if( list != null ){
					ProxyFilter[] filters = list.toArray(new ProxyFilter[list.size()]);
					if( destroyingFilterKeys != null ){
						for( ProxyFilter filter : filters ){
							// isInitialized is checked before each destroy call; a throwing filter
							// is logged and the loop continues with the next.
							if( filter.isInitialized() ){
								try{
									filter.destroy();
								}catch(Throwable _t){
									logger.error(_t.getMessage(),_t);
								}
							}
						}
					}
				}
			}
		}
		// Filters are destroyed before servlets, and the maps are cleared only after their destroy
		// calls.
		filterMap.clear();
		unInitedFilters.clear();
		//清除所有URL映射的Servlet
		ProxyServlet[] destroyingServlets = mappedServlets.getAll().values().
			toArray(new ProxyServlet[mappedServlets.getAll().values().size()]);
		// Values come from a snapshot array; a servlet mapped under several patterns appears once
		// per pattern there.
		for(ProxyServlet servlet : destroyingServlets){
			if( servlet.isInitialized() ){
				try{
					servlet.destroy();
				}catch(Throwable _t){
					logger.error(_t.getMessage(),_t);
				}
			}
		}
		mappedServlets.clear();
		// 清除所有未URL映射的Servlet
		for(ProxyServlet servlet : unMappedServlets){
			if( servlet.isInitialized() ){
				try{
					servlet.destroy();
				}catch(Throwable _t){
					logger.error(_t.getMessage(),_t);
				}
			}
		}
		unMappedServlets.clear();
		unInitedServlets.clear();
		// Clearing the parameters and nulling both configs returns the container to its pre-init
		// state, where new registrations queue again.
		initParameters.clear();
		filterConfig = null;
		servletConfig = null;
	}

	public void doFilter(ServletRequest request, ServletResponse response,FilterChain chain) throws IOException, ServletException {
		// Assumes an HTTP request. Example: servlet path /app, path info /x and query a=1 give
		// /app/x?a=1; when all three are absent the path becomes /.
		HttpServletRequest httpRequest = (HttpServletRequest)request;
		String path = httpRequest.getServletPath();
		if( null == path ){
			path = "";
		}
		String pathInfo = httpRequest.getPathInfo();
		if( null != pathInfo ){
			path += pathInfo;
		}
		String queryString = httpRequest.getQueryString();
		if( null != queryString ){
			path += "?" + queryString;
		}
		if( null == path || path.length()==0 ){
			path = "/";
		}
		// The configuration report answers requests from this machine alone
		if( "/webcontainer?config".equals(path) && InetAddress.getByName(request.getRemoteAddr()).isLoopbackAddress() ){
			description(httpRequest,(HttpServletResponse)response);
		}else{		
			// The path matched here includes the query string; the filter set comes from filterMap
			// and the dispatcher is null when no mapped servlet matches, and both go with the real
			// chain into VirtualFilterChain.
			SortedSet<ProxyFilter> filterSet = filterMap.findFilter( path );
			RequestDispatcher requestDispatcher = getRequestDispatcher(path);
			VirtualFilterChain virtualFilterChain = new VirtualFilterChain(filterSet, requestDispatcher, chain);
			virtualFilterChain.doFilter(request, response);
		}
	}
	

	
	/**
	 * 配置描述输出方法
	 * @param request（HttpServletRequest）HTTP请求实例对象
	 * @param response（HttpServletResponse）HTTP响应实例对象
	 * @throws IOException
	 */
	public void description( HttpServletRequest request, HttpServletResponse response ) throws IOException {
		// Writes the registry as web.xml-style XML in a fixed order: context params, listeners,
		// filters, filter mappings, unmapped servlets, mapped servlets, servlet mappings. Names
		// carry an @hashCode suffix to tell instances apart.
		response.setContentType( "text/xml; charset=UTF-8" );
		// The buffered writer is flushed at the end to push the output to the response writer; it
		// is not closed.
		Writer writer = new BufferedWriter(response.getWriter());
		writer.append("<web-app>\r\n");
		for( Map.Entry<Object, Object> entry : initParameters.entrySet() ){
			writer.append("  <context-param>\r\n");
			writer.append("    <param-name>").append((String)entry.getKey()).append("</param-name>\r\n");
			writer.append("    <param-value>").append(xmlFilter((String)entry.getValue())).append("</param-value>\r\n");
			writer.append("  </context-param>\r\n");
		}
		
		for( EventListener listener : listeners ){
			writer.append("  <listener>\r\n");
			writer.append("    <listener-class>").append(listener.getClass().getName()).append("@"+String.valueOf(listener.hashCode())).append("</listener-class>\r\n");
			writer.append("  </listener>\r\n");
		}
		
		// One filter may be mapped under several patterns, so outputedFilters keeps each filter's
		// declaration to a single output while its mappings are all listed below.
		List<ProxyFilter> outputedFilters = new LinkedList<ProxyFilter>();
		for( List<ProxyFilter> filters : filterMap.getAll().values() ){
			for( ProxyFilter filter : filters ){
				if( ! outputedFilters.contains(filter) ){
					outputedFilters.add(filter);
					writer.append("  <filter>\r\n");
					writer.append("    <filter-name>").append(filter.getFilterName()).append("@"+String.valueOf(filter.getTarget().hashCode())).append("</filter-name>\r\n");
					writer.append("    <filter-class>").append(filter.getFilterClassName()).append("</filter-class>\r\n");
					if( filter.getInitParameters() != null ){
						for( Map.Entry<Object, Object> entry : filter.getInitParameters().entrySet() ){
							writer.append("    <init-param>\r\n");
							writer.append("      <param-name>").append((String)entry.getKey()).append("</param-name>\r\n");
							writer.append("      <param-value>").append(xmlFilter((String)entry.getValue())).append("</param-value>\r\n");
							writer.append("    </init-param>\r\n");
						}
					}
					writer.append("  </filter>\r\n");
				}
			}
		}
		outputedFilters.clear();
		
		// Mappings are not deduplicated: one entry per filter per pattern.
		for( Map.Entry<String, List<ProxyFilter>> entry : filterMap.getAll().entrySet() ){
			for( ProxyFilter filter : entry.getValue() ){
				writer.append("  <filter-mapping>\r\n");
				writer.append("    <filter-name>").append(filter.getFilterName()).append("@"+String.valueOf(filter.getTarget().hashCode())).append("</filter-name>\r\n");
				writer.append("    <url-pattern>").append(xmlFilter(entry.getKey())).append("</url-pattern>\r\n");
				writer.append("  </filter-mapping>\r\n");
			}
		}
		
		for( ProxyServlet servlet : unMappedServlets ){
			writer.append("  <servlet>\r\n");
			// Unmapped servlets are named from their target's class name, so getTarget must be
			// non-null here.
			writer.append("    <servlet-name>").append(servlet.getTarget().getClass().getName()).append("@"+String.valueOf(servlet.getTarget().hashCode())).append("</servlet-name>\r\n");
			writer.append("    <servlet-class>").append(servlet.getTarget().getClass().getName()).append("</servlet-class>\r\n");
			if( servlet.getInitParameters() != null ){
				for( Map.Entry<Object, Object> entry : servlet.getInitParameters().entrySet() ){
					writer.append("    <init-param>\r\n");
					writer.append("      <param-name>").append((String)entry.getKey()).append("</param-name>\r\n");
					writer.append("      <param-value>").append(xmlFilter((String)entry.getValue())).append("</param-value>\r\n");
					writer.append("    </init-param>\r\n");
				}
			}
			writer.append("  </servlet>\r\n");
		}
		
		// As with filters, a servlet mapped under several patterns is declared once and mapped
		// once per pattern.
		List<ProxyServlet> outputedServlets = new LinkedList<ProxyServlet>();
		for( ProxyServlet servlet : mappedServlets.getAll().values() ){
			if( ! outputedServlets.contains(servlet) ){
				outputedServlets.add(servlet);
				writer.append("  <servlet>\r\n");
				writer.append("    <servlet-name>").append(servlet.getServletName()).append("@"+String.valueOf(servlet.getTarget().hashCode())).append("</servlet-name>\r\n");
				writer.append("    <servlet-class>").append(servlet.getServletClassName()).append("</servlet-class>\r\n");
				if( servlet.getInitParameters() != null ){
					for( Map.Entry<Object, Object> entry : servlet.getInitParameters().entrySet() ){
						writer.append("    <init-param>\r\n");
						writer.append("      <param-name>").append((String)entry.getKey()).append("</param-name>\r\n");
						writer.append("      <param-value>").append(xmlFilter((String)entry.getValue())).append("</param-value>\r\n");
						writer.append("    </init-param>\r\n");
					}
				}
				writer.append("  </servlet>\r\n");
			}
		}
		outputedServlets.clear();
		
		for( Map.Entry<String, ProxyServlet> entry : mappedServlets.getAll().entrySet() ){
			writer.append("  <servlet-mapping>\r\n");
			writer.append("    <servlet-name>").append(entry.getValue().getServletName()).append("@"+String.valueOf(entry.getValue().getTarget().hashCode())).append("</servlet-name>\r\n");
			writer.append("    <url-pattern>").append(xmlFilter(entry.getKey())).append("</url-pattern>\r\n");
			writer.append("  </servlet-mapping>\r\n");
		}
		writer.append("</web-app>\r\n");
		
		writer.flush();
		
	}
	
	/**
	 * XML字符过滤输出方法。
	 * @param input（String）输入字符串
	 * @return（String）输出字符串
	 * @throws IOException
	 */
	private static String xmlFilter( String input ) throws IOException {
		// Escapes the five XML special characters; null or empty input gives an empty string.
		// Example: a<b & 'c' becomes a&lt;b &amp; &apos;c&apos;.
		if( input != null && input.length() > 0 ){
			StringBuffer bf = new StringBuffer(input.length());
			for( int i = 0; i < input.length(); i++ ){
				char c = input.charAt(i);
				if( c == '<' ){
					bf.append("&lt;");
				}else if( c == '>' ){
					bf.append("&gt;");
				}else if( c == '\"' ){
					bf.append("&quot;");
				}else if( c == '&' ){
					bf.append("&amp;");
				}else if( c == '\'' ){
					bf.append("&apos;");
				}else{
					bf.append(c);
				}
			}
			return bf.toString();
		}
		return "";
	}

	/**
	 * These getters return the live lists, so a caller's changes alter the container's typed list
	 * directly without touching the general listeners list.
	 */
	public List<ServletContextListener> getServletContextListeners() {
		return servletContextListeners;
	}

	public List<ServletContextAttributeListener> getServletContextAttributeListeners() {
		return servletContextAttributeListeners;
	}

	public List<HttpSessionListener> getHttpSessionListeners() {
		return httpSessionListeners;
	}

	public List<HttpSessionAttributeListener> getHttpSessionAttributeListeners() {
		return httpSessionAttributeListeners;
	}

	public List<HttpSessionActivationListener> getHttpSessionActivationListeners() {
		return httpSessionActivationListeners;
	}

	public List<HttpSessionBindingListener> getHttpSessionBindingListeners() {
		return httpSessionBindingListeners;
	}

	public List<ServletRequestListener> getServletRequestListeners() {
		return servletRequestListeners;
	}

	public List<ServletRequestAttributeListener> getServletRequestAttributeListeners() {
		return servletRequestAttributeListeners;
	}
	
}
