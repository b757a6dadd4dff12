/*
 * Starts an RMI server context on a free port before each test. It checks which beans the server
 * exports, through a separate client context and through the static RmiProxyFactoryBean.getBean,
 * and how the factory bean builds its service URL.
 */
package com.zalneno.test.spring.rmi;

import com.zalneno.spring.rmi.client.RmiProxyFactoryBean;

import java.net.ServerSocket;

import junit.framework.TestCase;

import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Server and client are separate application contexts, joined over the JDK's RMI on a free port.
 */
public class RmiTests extends TestCase
{
	private String port;
	private ClassPathXmlApplicationContext server;

	@Override
	protected void setUp() throws Exception
	{
		// A socket on port 0 finds a free port; the socket is closed before the server context
		// binds that port.
		ServerSocket socket = new ServerSocket(0);
		port = String.valueOf(socket.getLocalPort());
		socket.close();
		// The property is set before the server context is created, so the port is known when the
		// context loads.
		System.setProperty("rmi.port", port);
		server = new ClassPathXmlApplicationContext("RmiServer.xml", getClass());
	}

	@Override
	protected void tearDown()
	{
		server.close();
	}

	public void testBeansByName()
	{
		ClassPathXmlApplicationContext client = new ClassPathXmlApplicationContext("RmiClient.xml", getClass());
		assertEquals("Hello, rmi", ((Greeter) client.getBean("greeter")).greet("rmi"));
		assertEquals("按类型取bean", "Hello, type", client.getBean(Greeter.class).greet("type"));
		try
		{
			client.getBean("hidden");
			// A bean outside serviceList is expected to fail creation with
			// NoSuchBeanDefinitionException as the cause, while the static getBean returns null
			// for the same name.
			fail("serviceList之外的bean");
		}
		catch (BeanCreationException e)
		{
			assertTrue(e.getCause() instanceof NoSuchBeanDefinitionException);
		}
		client.close();

		assertEquals("Hello, static", ((Greeter) RmiProxyFactoryBean.getBean("localhost", port, "greeter")).greet("static"));
		assertNull(RmiProxyFactoryBean.getBean("localhost", port, "hidden"));
	}

	public void testUrlAndDefaultPort()
	{
		RmiProxyFactoryBean bean = new RmiProxyFactoryBean();
		try
		{
			bean.afterPropertiesSet();
			fail("缺少url");
		}
		catch (IllegalArgumentException e)
		{
		}
		bean.setUrl("localhost");
		// With no stub lookup at startup, afterPropertiesSet finishes without a running registry.
		// The URL then defaults to port 1099 and the service name __rmiProxyService__.
		bean.setLookupStubOnStartup(false);
		bean.afterPropertiesSet();
		assertEquals("rmi://localhost:1099/__rmiProxyService__", bean.getServiceUrl());
	}
}
