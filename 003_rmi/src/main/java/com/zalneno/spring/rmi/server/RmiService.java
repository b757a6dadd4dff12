/*
 * Remote lookup contract: fetch a bean, or test for one, by its name.
 */
package com.zalneno.spring.rmi.server;

public interface RmiService {
	
	public Object getBean(String name);

	public boolean containsBean(String name);
}
