/*
 * Publishes a configured set of named objects into a map bound under one JNDI name, and later
 * takes them out again. init opens a context from environment and reuses the map already bound at
 * jndiName, or binds a new empty HashMap if none is there. It then adds each mapping entry and
 * rebinds the map after each one. destroy removes the same keys from the bound map and rebinds it.
 * Both do nothing unless environment, jndiName and mapping are all set.
 */
package com.zalneno.spring.ejb;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * 功能说明：将bean注册到JNDI环境
 * 
 */
public class JndiRegister {
	private Properties environment;
	private String jndiName;
	private Map<String, Object> mapping;
	
	@SuppressWarnings({"unused","unchecked"})
	public void init() {
		
		if(environment == null || jndiName == null || mapping == null) 
			return;
		
		Context context = null;
		try {
			context = new InitialContext(environment);
		} catch (NamingException e) {
			
			return;
		}
		
		Map<String, Object> map=null;
		
		try {
			map = (Map<String, Object>) context.lookup(jndiName);
		} catch (NamingException e) {
			map = null;
		}
		
		// A failed lookup is treated like an absent map, so an empty HashMap is bound first; if
		// that bind fails, nothing is registered.
		if(map == null) {
			map =new HashMap<String, Object>();
			try {
				context.bind(jndiName, map);
			} catch (NamingException ex) {
				
				ex.printStackTrace();
				return;
			}
		}
		
		Iterator<Map.Entry<String, Object>> itr = mapping.entrySet().iterator();
		Map.Entry<String, Object> entry;
		String key;
		while(itr.hasNext()) {
			entry = itr.next();
			
			key = entry.getKey();
			map.put(key, entry.getValue());
			try {
				// Rebinding after each put lets one rejected entry be undone on its own: the catch
				// removes just that key and rebinds, so earlier entries stay registered. If that
				// second rebind also fails, the remaining entries are skipped.
				context.rebind(jndiName, map);
			} catch (NamingException ex) {
				System.out.println(key);
				ex.printStackTrace();
				
				//简单的容错机制，如果出现异常，移除该项后重新绑定
				map.remove(key);
				try {
					context.rebind(jndiName, map);
				} catch (NamingException ex1) {
					ex1.printStackTrace();
					return;
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public void destroy() {
		if(environment == null || jndiName == null || mapping == null) 
			return;
		
		Context context = null;
		try {
			context = new InitialContext(environment);
		} catch (NamingException e) {
			
			return;
		}
		
		Map<String, Object> map=null;
		
		try {
			map = (Map<String, Object>) context.lookup(jndiName);
		} catch (NamingException e) {
			map = null;
		}
		
		if(map != null) {
			Iterator<String> itr = mapping.keySet().iterator();
			String key;
			while(itr.hasNext()) {
				key = itr.next();
				map.remove(key);
			}
			
			try {
				context.rebind(jndiName, map);
			} catch (NamingException e) {
				return;
			}
		}
		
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

	public Map<String, Object> getMapping() {
		return mapping;
	}

	public void setMapping(Map<String, Object> mapping) {
		this.mapping = mapping;
	}

}
