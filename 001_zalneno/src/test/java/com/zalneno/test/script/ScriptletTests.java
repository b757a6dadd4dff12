/*
 * Tests Scriptlet.eval, which takes text of the form "language: script" and returns the value the
 * named engine computes. The java and javascript prefixes are each checked on a string, integer
 * sum, comparison and date. The last test covers whitespace around the prefix, text with an
 * unknown prefix, the two-argument form with an unknown language, and a failing script whose
 * BeanShell EvalError comes back as the cause of a RuntimeException.
 */
package com.zalneno.test.script;

import com.zalneno.script.Scriptlet;

import java.text.SimpleDateFormat;
import java.util.Date;

import junit.framework.TestCase;

public class ScriptletTests extends TestCase
{

	public void testJava()
	{
		assertEquals("字符串常量运算", "您好，中国！", Scriptlet.eval("java: \"您好，中国！\""));
		assertEquals("整数运算", new Integer(2), Scriptlet.eval("java: 1+1"));
		assertEquals("布尔运算", Boolean.TRUE, Scriptlet.eval("java: (1==1)"));
		// Both sides format today's date, so a run across midnight can fail.
		assertEquals("日期运算", new SimpleDateFormat("yyyy-MM-dd").format(new Date()), Scriptlet.eval("java: new java.text.SimpleDateFormat(\"yyyy-MM-dd\").format(new Date())"));
	}

	public void testJavascript()
	{
		assertEquals("字符串常量运算", "您好，中国！", Scriptlet.eval("javascript: \"您好，中国！\""));
		// The JavaScript sum is expected as an Integer, just like the java case.
		assertEquals("整数运算", new Integer(2), Scriptlet.eval("javascript: 1+1"));
		assertEquals("布尔运算", Boolean.TRUE, Scriptlet.eval("javascript: (1==1)"));
		// getMonth() is zero-based, hence the +1; "yyyy-M-d" matches the unpadded numbers the
		// script builds.
		assertEquals("日期运算", new SimpleDateFormat("yyyy-M-d").format(new Date()), Scriptlet.eval("javascript: var d = new Date(); var s = d.getFullYear(); s += '-' + (d.getMonth() + 1); s += '-' + d.getDate();"));
	}

	public void testPrefixAndFallbacks() throws Throwable
	{
		assertEquals("语言名称前可有空白", new Integer(3), Scriptlet.eval(" \t java : 1+2"));
		// With the one-argument form, an unrecognised language leaves the whole text as it is.
		assertEquals("没有前缀的文本原样返回", "ruby: 1+1", Scriptlet.eval("ruby: 1+1"));
		try
		{
			// The two-argument form throws instead.
			Scriptlet.eval("ruby", "1+1");
			fail("未知语言应抛出UnsupportedOperationException");
		}
		catch (UnsupportedOperationException e)
		{
		}
		try
		{
			Scriptlet.eval("java: undefinedMethod();");
			fail("脚本错误应抛出RuntimeException");
		}
		catch (RuntimeException e)
		{
			assertTrue(e.getCause() instanceof bsh.EvalError);
		}
	}
}
