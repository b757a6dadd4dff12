/*
 * Checks that calculatorService, built from NullableProxyFactoryBeanTests.xml, is registered
 * whatever calculator.enable holds, but has a working calculator only when the property is true.
 * When it is false, the service still exists and getCalculator returns null.
 */
package com.zalneno.test.spring.config;

import java.util.Arrays;

import junit.framework.TestCase;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class NullableProxyFactoryBeanTests extends TestCase
{

	public void testNotNullBean()
	{
		System.setProperty("calculator.enable", true + "");
		ApplicationContext ctx = new ClassPathXmlApplicationContext("NullableProxyFactoryBeanTests.xml", this.getClass());
		assertTrue(Arrays.asList(ctx.getBeanNamesForType(CalculatorService.class)).contains("calculatorService"));

		CalculatorService calc = (CalculatorService) ctx.getBean("calculatorService");
		assertNotNull("取非空Bean失败", calc.getCalculator());
		// Calling add proves the non-null calculator really works: 1 + 1 must give 2.
		assertEquals(2, calc.getCalculator().add(1, 1));

	}

	public void testNullBean()
	{
		System.setProperty("calculator.enable", false + "");
		ApplicationContext ctx = new ClassPathXmlApplicationContext("NullableProxyFactoryBeanTests.xml", this.getClass());
		// The service bean must exist even though its calculator is absent.
		assertTrue(Arrays.asList(ctx.getBeanNamesForType(CalculatorService.class)).contains("calculatorService"));

		CalculatorService calc = (CalculatorService) ctx.getBean("calculatorService");
		assertNull("取空Bean失败", calc.getCalculator());
	}
}
