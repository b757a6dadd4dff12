package com.zalneno.test.spring.io;

import com.zalneno.spring.io.ResourceLoader;

import junit.framework.TestCase;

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
}
