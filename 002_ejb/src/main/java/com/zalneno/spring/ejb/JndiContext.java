/*
 * Holds one shared JNDI context and reads named objects out of a map bound under a configured JNDI
 * name. Callers set environment and jndiName, then call init to build the context; init returns
 * quietly if either is unset. getBean looks up the bound map and returns the entry for the given
 * key. It returns null when init never built a context, when the lookup fails, or when the key is
 * absent.
 */
package com.zalneno.spring.ejb;

import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * 功能说明：从JNDI上下文获取Bean
 * 
 */
public class JndiContext {
	private static JndiContext instance;
	private Properties environment;
	private String jndiName;
	private Context context;
	
	private JndiContext() {
		
	}
	
	public static JndiContext getInstance() {
		if(instance == null)
			instance = new JndiContext();
		return instance;
	}
	
	public void init() {
		if(environment == null || jndiName == null) 
			return;
		try {
			context = new InitialContext(environment);
		} catch (NamingException e) {
			throw new IllegalStateException("创建JNDI上下文失败, jndiName:" + jndiName, e);
		}
	}
	
	@SuppressWarnings("unchecked")
	public Object getBean(String name) {
		if(context == null)
			return null;
		Map<String, Object> map=null;
		try {
			// The lookup runs on every call, so a map rebound under jndiName is seen without
			// calling init again.
			map = (Map<String, Object>) context.lookup(jndiName);
		} catch (NamingException e) {
			return null;
		}
		if(map != null)
			return map.get(name);
		return null;
	}

	public Properties getEnvironment() {
		return environment;
	}
	public void setEnvironment(Properties environment) {
		this.environment = environment;
	}
	public String getJndiName() {
		return jndiName;
	}
	public void setJndiName(String jndiName) {
		this.jndiName = jndiName;
	}

}
