/*
 * Tests how ConditionFactoryPostProcessor prunes a bean factory by its condition. Each case builds
 * a fresh factory with beans t and f and their aliases, runs the processor once, then checks which
 * definitions and aliases are left. A true condition is expected to drop the false-side names, and
 * a false or unusable one the true-side names.
 */
package com.zalneno.test.spring.config;

import com.zalneno.spring.config.ConditionFactoryPostProcessor;

import java.util.Arrays;

import junit.framework.TestCase;

import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;

/**
 * Properties are set by name, as a Spring XML file sets them.
 */
public class ConditionFactoryPostProcessorBranchTests extends TestCase
{
	/**
	 * names and values are parallel arrays of property names and values, and the condition is
	 * always set first.
	 */
	private DefaultListableBeanFactory process(String condition, String[] names, Object[] values)
	{
		ConditionFactoryPostProcessor processor = new ConditionFactoryPostProcessor();
		BeanWrapperImpl wrapper = new BeanWrapperImpl(processor);
		wrapper.setPropertyValue("condition", condition);
		for (int i = 0; i < names.length; i++)
		{
			wrapper.setPropertyValue(names[i], values[i]);
		}
		DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
		// Each bean gets two aliases, for example t gets ta1 and ta2, so a test can tell removing
		// one alias from removing them all.
		for (String name : new String[] { "t", "f" })
		{
			factory.registerBeanDefinition(name, new RootBeanDefinition(SimpleCalculator.class));
			factory.registerAlias(name, name + "a1");
			factory.registerAlias(name, name + "a2");
		}
		processor.postProcessBeanFactory(factory);
		return factory;
	}

	public void testTrueRemovesFalseListsAndLogsUndefinedNames()
	{
		// Names absent from the factory, such as undefined and undefinedAlias, are listed to check
		// that they do not stop the processor from removing f, fa1 and fa2.
		DefaultListableBeanFactory factory = process("javascript: 1 < 2", new String[] { "trueBeans", "trueAliases",
				"falseBeans", "falseAliases" }, new Object[] { Arrays.asList("t"), Arrays.asList("ta1", "ta2"),
				Arrays.asList("undefined", "f"), Arrays.asList("fa1", "fa2", "undefinedAlias") });
		assertTrue(factory.containsBeanDefinition("t"));
		assertTrue(factory.isAlias("ta1") && factory.isAlias("ta2"));
		assertFalse(factory.containsBeanDefinition("f"));
		assertFalse(factory.isAlias("fa1") || factory.isAlias("fa2"));
	}

	public void testFalseRemovesTrueSingulars()
	{
		DefaultListableBeanFactory factory = process("java: false", new String[] { "trueBean", "trueAlias",
				"falseBean", "falseAlias" }, new Object[] { "t", "ta1", "f", "fa1" });
		assertFalse(factory.containsBeanDefinition("t"));
		assertFalse(factory.isAlias("ta1"));
		// Only the alias named in trueAlias is expected to go. ta2 stays even though the
		// definition of t is removed.
		assertTrue(factory.isAlias("ta2"));
		assertTrue(factory.containsBeanDefinition("f") && factory.isAlias("fa1"));
	}

	public void testUnusableConditionsCountAsFalse()
	{
		// A script that yields a non-boolean, text without a script prefix, and a script that
		// throws are each expected to act like false.
		for (String condition : new String[] { "java: 1", "true", "java: throw new Exception();" })
		{
			DefaultListableBeanFactory factory = process(condition, new String[] { "trueBean", "falseBean" },
					new Object[] { "t", "f" });
			assertFalse(condition, factory.containsBeanDefinition("t"));
			assertTrue(condition, factory.containsBeanDefinition("f"));
		}
	}
}
