/*
 * Loads NestedPropertyPlaceholderConfigurerTests.xml under two values of the calculator.version
 * system property and checks that a CalculatorService bean named calculatorService exists for
 * both. When its calculator is non-null, add(1, 1) must return 2. Under version 1.0, an
 * UnsupportedOperationException from that call is also accepted.
 */
package com.zalneno.test.spring.config;

import bsh.TargetError;

import java.util.Arrays;

import junit.framework.TestCase;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class NestedPropertyPlaceholderConfigurerTests extends TestCase
{

	public void testVersion1_0()
	{
		System.setProperty("calculator.version", "1.0");
		ApplicationContext ctx = new ClassPathXmlApplicationContext("NestedPropertyPlaceholderConfigurerTests.xml", this.getClass());
		assertTrue(Arrays.asList(ctx.getBeanNamesForType(CalculatorService.class)).contains("calculatorService"));

		CalculatorService calc = (CalculatorService) ctx.getBean("calculatorService");
		// A null calculator passes without any arithmetic check.
		if (calc.getCalculator() != null)
		{
			try
			{
				assertEquals(2, calc.getCalculator().add(1, 1));
			}
			catch (RuntimeException e)
			{
				// The exception may arrive directly, as the cause, or inside a BeanShell
				// TargetError whose target is the UnsupportedOperationException; any other runtime
				// exception fails the test.
				assertTrue("未预见的异常", e instanceof UnsupportedOperationException
						|| (e.getCause() != null && e.getCause() instanceof UnsupportedOperationException)
						|| (e.getCause() instanceof TargetError && ((TargetError) e.getCause()).getTarget() instanceof UnsupportedOperationException));

			}
		}

	}

	public void testVersion2_1()
	{
		System.setProperty("calculator.version", "2.1");
		ApplicationContext ctx = new ClassPathXmlApplicationContext("NestedPropertyPlaceholderConfigurerTests.xml", this.getClass());
		assertTrue(Arrays.asList(ctx.getBeanNamesForType(CalculatorService.class)).contains("calculatorService"));

		CalculatorService calc = (CalculatorService) ctx.getBean("calculatorService");
		if (calc.getCalculator() != null)
		{
			// Unlike version 1.0, any exception here fails the test.
			assertEquals(2, calc.getCalculator().add(1, 1));
		}
	}
}
