/*
 * Loads the context from EJBProxyFactoryBeanTests.xml next to this class and checks that the
 * calculator bean returns 5 for add(2, 3).
 */
package com.zalneno.test.spring.config;

import junit.framework.TestCase;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The call runs through EJBSessionBean deployed in OpenEJB embedded.
 */
public class EJBProxyFactoryBeanTests extends TestCase
{
	public void testCallThroughSessionBean()
	{
		ApplicationContext ctx = new ClassPathXmlApplicationContext("EJBProxyFactoryBeanTests.xml", this.getClass());
		assertEquals(5, ((Calculator) ctx.getBean("calculator")).add(2, 3));
	}
}
