/*
 * Builds a java.lang.reflect.Proxy that implements the given interfaces and forwards every call
 * through an EJBInvocationHandler bound to one remote service.
 */
package com.zalneno.spring.ejb.client.proxy;

import java.lang.reflect.Proxy;
import java.util.Properties;

/**
 * 功能说明：生成EJB方法代理器
 * 
 */
public class EJBProxyFactory {

	/**
	 * 生成EJB方法代理器
	 * @param environment
	 * @param jndiName
	 * @param classLoader
	 * @param interfaces
	 * @param serviceName
	 * @return Object
	 */
	public static Object getProxy(Properties environment, String jndiName, ClassLoader classLoader, Class<?>[] interfaces, String serviceName) throws ClassNotFoundException{
		// All arguments are checked here, so a missing value fails at creation time; the JNDI
		// lookup itself waits until the first proxied call.
		if(environment == null)
			throw new IllegalArgumentException("environment cannot be null.");
		if(jndiName == null)
			throw new IllegalArgumentException("jndiUrl cannot be null.");
		if(classLoader == null)
			throw new IllegalArgumentException("classLoader cannot be null.");
		if(interfaces == null)
			throw new IllegalArgumentException("interfaces cannot be null.");
		if(serviceName == null)
			throw new IllegalArgumentException("serviceName cannot be null.");				
		
		EJBInvocationHandler handler = new EJBInvocationHandler(environment, jndiName, serviceName);
		return Proxy.newProxyInstance(classLoader, interfaces, handler);
	}
	
}
