/*
 * A Spring FactoryBean that produces an EJB client proxy. getObject passes the JNDI environment,
 * JNDI name, proxy interfaces, service name and the default class loader to
 * EJBProxyFactory.getProxy. Because isSingleton is true, Spring calls getObject once and reuses
 * the proxy, so every setter must be applied first.
 */
package com.zalneno.spring.config;

import com.zalneno.spring.ejb.client.proxy.EJBProxyFactory;

import java.util.Properties;

import javax.naming.Context;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.util.ClassUtils;

/**
 * EJB代理工厂
 */
public class EJBProxyFactoryBean implements FactoryBean {
	private Properties environment;
	private String jndiName;
	private Class<?> proxyInterfaces[];
	private String serviceName;
	public EJBProxyFactoryBean() {
	}

	public Object getObject() throws Exception {
		// 通过ClassUtils.getDefaultClassLoader获得类加载器
		ClassLoader classLoader = ClassUtils.getDefaultClassLoader();
		// ClassUtils.getDefaultClassLoader prefers the thread context class loader and falls back
		// to the loader that loaded ClassUtils.
		return EJBProxyFactory.getProxy(environment, jndiName, classLoader, proxyInterfaces, serviceName);
	}

	public Class<?> getObjectType() {
		return null;
	}

	public boolean isSingleton() {
		return true;
	}

	public Properties getEnvironment() {
		return environment;
	}

	public void setEnvironment(Properties environment) {
		// The passed Properties object is changed in place: a principal or credentials entry whose
		// value is null or empty is removed before the object is stored.
		if (environment!=null) {
			// 如果security principal、credentials属性为空值，去掉。
			if (environment.containsKey(Context.SECURITY_PRINCIPAL)) {
				String val = environment.getProperty(Context.SECURITY_PRINCIPAL);
				if (val==null || val.equals("")) {
					environment.remove(Context.SECURITY_PRINCIPAL);
				}
			}

			if (environment.containsKey(Context.SECURITY_CREDENTIALS)) {
				String val = environment.getProperty(Context.SECURITY_CREDENTIALS);
				if (val==null || val.equals("")) {
					environment.remove(Context.SECURITY_CREDENTIALS);
				}
			}
		}
		
		this.environment = environment;
	}

	public String getJndiName() {
		return jndiName;
	}

	public void setJndiName(String jndiName) {
		this.jndiName = jndiName;
	}

	public Class<?>[] getProxyInterfaces() {
		return proxyInterfaces;
	}

	public void setProxyInterfaces(Class<?>[] proxyInterfaces) {
		this.proxyInterfaces = proxyInterfaces;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
}
