/*
 * Binds mappings under one JNDI name with two JndiRegister instances and reads them through
 * JndiContext.getInstance(). It checks that the registrations merge and that destroy removes only
 * the register's own beans.
 */
package com.zalneno.test.spring.ejb;

import com.zalneno.spring.ejb.JndiContext;
import com.zalneno.spring.ejb.JndiRegister;

import java.util.Collections;
import java.util.HashMap;

import junit.framework.TestCase;

/**
 * JndiRegister and JndiContext on OpenEJB's naming context.
 */
public class JndiTests extends TestCase
{
	private static final String JNDI_NAME = "zalnenoBeans";

	private JndiRegister register(String name, Object bean)
	{
		JndiRegister register = new JndiRegister();
		register.setEnvironment(EJBProxyFactoryTests.ENVIRONMENT);
		register.setJndiName(JNDI_NAME);
		// The one-entry map is copied into a HashMap, so the register gets a mutable mapping.
		register.setMapping(new HashMap<String, Object>(Collections.singletonMap(name, bean)));
		register.init();
		return register;
	}

	public void testRegisterAndLookUp()
	{
		JndiRegister first = register("a", "1");
		JndiRegister second = register("b", "2");
		JndiContext context = JndiContext.getInstance();
		context.setEnvironment(EJBProxyFactoryTests.ENVIRONMENT);
		context.setJndiName(JNDI_NAME);
		context.init();
		assertEquals("1", context.getBean("a"));
		assertEquals("第二个登记加入同一个映射", "2", context.getBean("b"));
		// A name that no register added comes back as null, not as an exception.
		assertNull(context.getBean("x"));

		first.destroy();
		assertNull(context.getBean("a"));
		assertEquals("2", context.getBean("b"));
		second.destroy();
	}
}
