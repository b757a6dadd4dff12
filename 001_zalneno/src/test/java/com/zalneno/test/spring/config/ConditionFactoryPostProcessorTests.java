/*
 * Checks that the context built from ConditionFactoryPostProcessorTests.xml keeps only the bean
 * matching the calculator.enable system property. When it is true, calculator_true stays; when it
 * is false, calculator_false stays. The property is set before the context is built, so it is in
 * place while the bean definitions load.
 */
package com.zalneno.test.spring.config;

import junit.framework.TestCase;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ConditionFactoryPostProcessorTests extends TestCase
{
	public void testTrueCondition()
	{
		// The property is JVM-wide and stays set afterwards, so each test sets its own value
		// instead of relying on test order.
		System.setProperty("calculator.enable", true + "");
		ApplicationContext ctx = new ClassPathXmlApplicationContext("ConditionFactoryPostProcessorTests.xml", this.getClass());
		assertTrue("条件真值分支的Bean应该保留", ctx.containsBean("calculator_true"));
		assertFalse("条件假值分支的Bean应该删除", ctx.containsBean("calculator_false"));
	}

	public void testFalseCondition()
	{
		System.setProperty("calculator.enable", false + "");
		ApplicationContext ctx = new ClassPathXmlApplicationContext("ConditionFactoryPostProcessorTests.xml", this.getClass());
		assertFalse("条件真值分支的Bean应该删除", ctx.containsBean("calculator_true"));
		assertTrue("条件假值分支的Bean应该保留", ctx.containsBean("calculator_false"));
	}
}
