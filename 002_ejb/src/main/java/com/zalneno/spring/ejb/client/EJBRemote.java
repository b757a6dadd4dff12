/*
 * Remote call that runs a method, chosen by name and parameter types, on a named service.
 */
package com.zalneno.spring.ejb.client;

import javax.ejb.EJBObject;

public interface EJBRemote extends EJBObject {
	public Object invoke(String serviceName, String methodName, Object[] params, Class[] clazzes) throws Exception;
}
