/*
 * Builds proxies for the Echo interface through EJBProxyFactory and checks how calls, checked and
 * unchecked exceptions, bad service names and null arguments come back. Before any test runs, the
 * static block names OpenEJB's local context factory and maps the service name "echo" to an
 * EchoService.
 */
package com.zalneno.test.spring.ejb;

import com.zalneno.spring.ejb.LocalContext;
import com.zalneno.spring.ejb.client.proxy.EJBProxyFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import junit.framework.TestCase;

/**
 * Calls go through OpenEJB embedded: the first InitialContext boots it and deploys the
 * EJBSessionBean of META-INF/ejb-jar.xml.
 */
public class EJBProxyFactoryTests extends TestCase
{
	public static interface Echo
	{
		String echo(String text, int times) throws IOException;
	}

	/**
	 * Each branch serves a test: a negative count throws a checked IOException, zero throws an
	 * unchecked IllegalStateException, and otherwise the text repeats, for example ("ab", 2) gives
	 * "abab".
	 */
	public static class EchoService implements Echo
	{
		public String echo(String text, int times) throws IOException
		{
			if (times < 0)
				throw new IOException("negative");
			if (times == 0)
				throw new IllegalStateException("zero");
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < times; i++)
				sb.append(text);
			return sb.toString();
		}
	}

	/**
	 * Package-visible, so JndiTests reuses the same naming environment.
	 */
	static final Properties ENVIRONMENT = new Properties();

	static
	{
		ENVIRONMENT.put("java.naming.factory.initial", "org.apache.openejb.core.LocalInitialContextFactory");
		Map<String, Object> mapping = new HashMap<String, Object>();
		mapping.put("echo", new EchoService());
		LocalContext.getInstance().setMapping(mapping);
	}

	private Echo proxy(String serviceName) throws Exception
	{
		// Every proxy uses the home name EJBSessionBeanRemoteHome and only the Echo interface;
		// serviceName picks the target.
		return (Echo) EJBProxyFactory.getProxy(ENVIRONMENT, "EJBSessionBeanRemoteHome", getClass().getClassLoader(),
				new Class[] { Echo.class }, serviceName);
	}

	public void testServiceCall() throws Exception
	{
		assertEquals("abab", proxy("echo").echo("ab", 2));
	}

	public void testServiceExceptionsReachCaller() throws Exception
	{
		try
		{
			// Both exceptions are expected with their own type and message, not wrapped in another
			// exception.
			proxy("echo").echo("a", -1);
			fail();
		}
		catch (IOException e)
		{
			assertEquals("negative", e.getMessage());
		}
		try
		{
			proxy("echo").echo("a", 0);
			fail();
		}
		catch (IllegalStateException e)
		{
			assertEquals("zero", e.getMessage());
		}
	}

	public void testServiceNames() throws Exception
	{
		try
		{
			proxy("").echo("a", 1);
			fail("空服务名");
		}
		catch (IllegalArgumentException e)
		{
		}
		try
		{
			proxy("unknown").echo("a", 1);
			fail("未知服务");
		}
		catch (RuntimeException e)
		{
			// An unknown name is expected to fail as a RuntimeException whose message begins with
			// that name.
			assertTrue(e.getMessage(), e.getMessage().startsWith("unknown"));
		}
	}

	public void testGetProxyRefusesNulls() throws Exception
	{
		// Each row nulls exactly one of the five arguments in turn.
		Object[][] cases = { { null, "n", getClass().getClassLoader(), new Class[0], "s" },
				{ ENVIRONMENT, null, getClass().getClassLoader(), new Class[0], "s" },
				{ ENVIRONMENT, "n", null, new Class[0], "s" },
				{ ENVIRONMENT, "n", getClass().getClassLoader(), null, "s" },
				{ ENVIRONMENT, "n", getClass().getClassLoader(), new Class[0], null } };
		for (Object[] c : cases)
		{
			try
			{
				EJBProxyFactory.getProxy((Properties) c[0], (String) c[1], (ClassLoader) c[2], (Class[]) c[3],
						(String) c[4]);
				fail();
			}
			catch (IllegalArgumentException e)
			{
			}
		}
	}
}
