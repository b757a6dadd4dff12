/*
 * Turns calls on a dynamic proxy into remote calls. Each method invoked on the proxy is sent to a
 * new EJBRemote created from an EJBHome, together with the service name, method name, arguments
 * and parameter types. The home is either passed in directly, or looked up once through JNDI from
 * environment and jndiName and then cached in the home field.
 */
package com.zalneno.spring.ejb.client.proxy;

import com.zalneno.spring.ejb.client.EJBHome;
import com.zalneno.spring.ejb.client.EJBRemote;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * 功能说明：EJB方法代理器
 */
public class EJBInvocationHandler implements InvocationHandler {

	private EJBHome home;
	private String serviceName;
	
	private Properties environment;
	private String jndiName;
	
	public EJBInvocationHandler(EJBHome home, String serviceName) {
		this.home = home;
		this.serviceName = serviceName;
	}
	
	public EJBInvocationHandler(Properties environment, String jndiName, String serviceName) {
		this.environment = environment;
		this.jndiName = jndiName;
		this.serviceName = serviceName;
	}
	
	/**
	 * 代理回调
	 * @param   代理类实例
	 * @param   代理方法对应的Method对象
	 * @param   代理方法的参数数组
	 * @return  代理方法的返回值
	 */
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// equals, hashCode and toString stay local: a proxy equals only itself
		if (method.getDeclaringClass() == Object.class)
			return "equals".equals(method.getName()) ? proxy == args[0] : method.invoke(this, args);

		// A fresh remote object is created for every proxied call.
		EJBRemote remote = getEjbHome().create();
		
		try {
			// When the remote side wraps the real failure, its cause is rethrown, so the proxy
			// caller sees the original exception rather than the wrapper.
			return remote.invoke(serviceName, method.getName(), args, method.getParameterTypes());
		} catch (Exception e) {
			if(e.getCause() != null) {
				throw e.getCause();
			} else {
				throw e;
			}
		}
	}
	
	private EJBHome getEjbHome(){
		if(this.home == null) {
			if(environment == null)
				throw new IllegalArgumentException("environment cannot be null.");
			if(jndiName == null)
				throw new IllegalArgumentException("jndiUrl cannot be null.");
			if(serviceName == null)
				throw new IllegalArgumentException("serviceName cannot be null.");		
			
			Object obj = null;
			
			try {
				Context context = new InitialContext(environment);
				obj = context.lookup(jndiName);
				context.close();

			} catch (NamingException e) {
				e.printStackTrace();
				throw new RuntimeException("创建EJBHome失败 ,serviceName:"+serviceName,e);
			}
			// narrow converts the looked-up reference, which may be an RMI-IIOP stub, to the
			// EJBHome type, where a plain cast alone may fail.
			home = (EJBHome) PortableRemoteObject.narrow(obj, EJBHome.class);
		}
		return home;
	}
	
}
