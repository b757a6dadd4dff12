/*
 * Keeps one shared in-process map from service names to objects, filled through setMapping and
 * read through getBean.
 */
package com.zalneno.spring.ejb;

import java.util.Map;

public class LocalContext {
	private static LocalContext instance;
	private Map<String, Object> mapping;
	private LocalContext() {
		
	}
	
	public static LocalContext getInstance() {
		if(instance == null)
			instance = new LocalContext();
		return instance;
	}
	
	
	public Object getBean(String name) {
		if(mapping != null)
			return mapping.get(name);
		else
			return null;
	}
	
	/**
	 * The first map passed becomes the registry itself; later calls copy their entries into it,
	 * replacing values for repeated keys.
	 */
	public void setMapping(Map<String, Object> mapping) {
		if(this.mapping == null) {
			this.mapping = mapping;
		}
		else {
			this.mapping.putAll(mapping);
		}		
	}
}
