package com.zalneno.spring.rmi.client;

import com.zalneno.spring.rmi.Constants;
import com.zalneno.spring.rmi.server.RmiService;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;

public class RmiProxyFactoryBean extends org.springframework.remoting.rmi.RmiProxyFactoryBean {

	// Rmi服务地址
	private String url;

	// Rmi服务端口
	private String port;

	/**
	 * 服务端所需要调用的bean名称
	 */
	private String beanName;

	private static final String RMI_PROTOCOL_PREFIX = "rmi://";

	/**
	 * 获取Rmi服务代理实例
	 * 
	 * @param serviceUrl
	 *            Rmi服务地址
	 * @param serviceInterface
	 *            Rmi服务接口
	 * @return
	 */
	public static Object getRmiServiceBean(String serviceUrl, Class<?> serviceInterface) {
		org.springframework.remoting.rmi.RmiProxyFactoryBean rmiProxyFactoryBean = new org.springframework.remoting.rmi.RmiProxyFactoryBean();
		rmiProxyFactoryBean.setServiceUrl(serviceUrl);
		rmiProxyFactoryBean.setServiceInterface(serviceInterface);
		// afterPropertiesSet has to run before getObject, since it prepares the proxy from the URL
		// and interface set just above.
		rmiProxyFactoryBean.afterPropertiesSet();
		return rmiProxyFactoryBean.getObject();
	}

	/**
	 * 根据rmi服务地址,端口和bean名称获取远程实例
	 * 
	 * @param url
	 * @param port
	 * @param beanName
	 * @return
	 */
	public static Object getBean(String url, String port, String beanName) {
		StringBuffer serviceUrl = new StringBuffer();
		serviceUrl.append(RMI_PROTOCOL_PREFIX).append(url).append(":");
		serviceUrl.append(port).append("/").append(Constants.PROXY_SERVICE_NAME);
		RmiService rmiService = (RmiService) getRmiServiceBean(serviceUrl.toString(), RmiService.class);
		return rmiService.getBean(beanName);
	}

	@Override
	public void afterPropertiesSet() {
		if (this.getUrl() == null) {
			throw new IllegalArgumentException("属性 'url'不能为空值!");
		}

		// A missing port falls back to the default, so only url is mandatory.
		if (getPort() == null) {
			this.setPort(Constants.RMI_SERVICE_DEFAULT_PORT);
		}

		// 组装Rmi服务地址
		StringBuffer serviceUrl = new StringBuffer();
		serviceUrl.append(RMI_PROTOCOL_PREFIX).append(this.getUrl()).append(":").append(this.getPort())
				.append("/").append(Constants.PROXY_SERVICE_NAME);
		this.setServiceUrl(serviceUrl.toString());
		// The parent proxy is always typed as RmiService; the bean name is applied later, in
		// getObject.
		this.setServiceInterface(RmiService.class);
		super.afterPropertiesSet();
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getBeanName() {
		return beanName;
	}

	public void setBeanName(String beanName) {
		this.beanName = beanName;
	}

	@Override
	public Object getObject() {
		RmiService rmiService = (RmiService) super.getObject();
		// 根据bean名称获取实例
		Object bean = rmiService.getBean(this.getBeanName());
		// The server returns null for names absent from its serviceList, so that case is reported
		// as a missing bean definition.
		if (bean == null) {
			throw new NoSuchBeanDefinitionException(this.getBeanName(), "未找到bean '" + this.getBeanName()
					+ "' 定义,请检查服务端RMI代理中serviceList配置");
		}
		return bean;
	}

	@Override
	public Class<?> getObjectType() {
		// The type of the bean that getObject hands out: null while the stub is not there yet, or
		// for a name the server does not list.
		RmiService rmiService = (RmiService) super.getObject();
		Object bean = (rmiService == null ? null : rmiService.getBean(this.getBeanName()));
		return (bean == null ? null : bean.getClass());
	}
}
