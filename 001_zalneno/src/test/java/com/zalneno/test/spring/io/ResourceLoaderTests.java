/*
 * Tests ResourceLoader's static helpers: expanding ${name} placeholders from system properties,
 * and resolving locations either through a classpath* wildcard or through a ServletContext.
 */
package com.zalneno.test.spring.io;

import com.zalneno.spring.io.ResourceLoader;

import junit.framework.TestCase;

import org.springframework.core.io.Resource;
import org.springframework.mock.web.MockServletContext;

public class ResourceLoaderTests extends TestCase
{
	public void testResolveExpressFromSystemProperties()
	{
		String titleName = "titleName";
		String titleValue = "hello";
		System.setProperty(titleName, titleValue);

		String userName = "userName";
		String userValue = "world";
		System.setProperty(userName, userValue);
		// Each ${name} becomes System.getProperty(name), so "${titleName}, ${userName}" yields
		// "hello, world".
		assertEquals("根据系统属性（System.getProperties()）解析表达式中的参数", ResourceLoader.resolveExpressFromSystemProperties("${titleName}, ${userName}"), titleValue
				+ ", " + userValue);
	}

	public void testGetResources() throws Exception
	{
		String dir = "com/zalneno/test/spring/config/";
		// The wildcard matches every calculator-*.properties on the classpath; two are expected,
		// and no ServletContext is needed.
		assertEquals("模式匹配多个文件", 2, ResourceLoader.getResources("classpath*:" + dir + "calculator-*.properties", null).length);
		// MockServletContext with base "classpath:" resolves the web path against the classpath.
		Resource[] resources = ResourceLoader.getResources("/" + dir + "pre.properties", new MockServletContext("classpath:"));
		assertEquals(1, resources.length);
		assertTrue("WEB应用路径经ServletContext加载", resources[0].exists());
	}
}
