/*
 * Shared names tying client and server: the registry binding name and the default port.
 */
package com.zalneno.spring.rmi;

public class Constants {

	/**
	 * RMI远程服务代理名
	 */
	public final static String PROXY_SERVICE_NAME = "__rmiProxyService__";

	/**
	 * Rmi服务默认端口号
	 */
	public final static String RMI_SERVICE_DEFAULT_PORT = "1099";

}
