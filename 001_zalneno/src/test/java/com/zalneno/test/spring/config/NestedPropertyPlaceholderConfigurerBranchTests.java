/*
 * Runs NestedPropertyPlaceholderConfigurer over a one-bean factory and checks what a placeholder
 * resolves to under different locations. JUnit 3 makes a new instance per test method, so each
 * test starts with a fresh configurer.
 */
package com.zalneno.test.spring.config;

import com.zalneno.spring.config.NestedPropertyPlaceholderConfigurer;

import junit.framework.TestCase;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.core.io.ClassPathResource;
import org.springframework.mock.web.MockServletContext;

public class NestedPropertyPlaceholderConfigurerBranchTests extends TestCase
{
	private static final String SIMPLE = SimpleCalculator.class.getName();

	private NestedPropertyPlaceholderConfigurer configurer = new NestedPropertyPlaceholderConfigurer();

	private String resolve(String value)
	{
		DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
		RootBeanDefinition definition = new RootBeanDefinition(String.class);
		definition.getConstructorArgumentValues().addGenericArgumentValue(value);
		factory.registerBeanDefinition("value", definition);
		configurer.postProcessBeanFactory(factory);
		return (String) factory.getBean("value");
	}

	private void setPreLocation()
	{
		configurer.setPreLocation(new ClassPathResource("com/zalneno/test/spring/config/pre.properties"));
	}

	public void testScriptPlaceholders()
	{
		// ${javascript:1+2} is expected to yield 3 and the java script to yield "A", joined by the
		// literal dash into "3-A".
		assertEquals("3-A", resolve("${javascript:1+2}-${java:\"a\".toUpperCase()}"));
	}

	public void testWebAppLocationPath()
	{
		setPreLocation();
		// The leading '/' of the location path is resolved against the mock context's base, which
		// here is the classpath root.
		configurer.setServletContext(new MockServletContext("classpath:"));
		configurer.setLocationPath("/${calculator.dir}/calculator-2.1.properties");
		assertEquals(SIMPLE, resolve("${calculator.class}"));
	}

	public void testLocationPathsNeedPreLocations()
	{
		configurer.setLocationPath("classpath:com/zalneno/test/spring/config/calculator-2.1.properties");
		configurer.setIgnoreUnresolvablePlaceholders(true);
		// Without a pre-location, the location path is expected not to load, so the placeholder
		// stays as written.
		assertEquals("${calculator.class}", resolve("${calculator.class}"));
	}

	public void testUnloadablePathIsSkipped()
	{
		setPreLocation();
		// The first path has an undefined placeholder and is expected to be skipped, not to stop
		// the second path from loading.
		configurer.setLocationPaths(new String[] { "classpath:${undefined}.properties",
				"classpath:${calculator.dir}/calculator-2.1.properties" });
		assertEquals(SIMPLE, resolve("${calculator.class}"));
	}
}
