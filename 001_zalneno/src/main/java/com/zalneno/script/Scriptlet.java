/*
 * Evaluates text as Java through a BeanShell interpreter or as JavaScript through Rhino, picking
 * the language from a leading "java:" or "javascript:" prefix. Each static eval builds a throwaway
 * instance whose constructor splits off the language, and the instance eval then dispatches on it;
 * text with no recognised prefix comes back unchanged.
 */
package com.zalneno.script;

import bsh.EvalError;
import bsh.Interpreter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/* **********************************************************************************
 * 此类用于动态执行Java/JavaScript代码
 *  
 * 语法
 * 1. ${LANGUAGE:SCRIPT}
 * 
 * 说明：
 * LANGUAGE 		脚本语言名称。当前支持：javascript、java
 * SCRIPT 			需要执行的脚本代码。
 * 
 * 示例：
 * ${javascript:1+2+3}
 * ${java:String path = "/web/WEB-INF/web.xml";path.substring(0,path.lastIndexOf('/'));}
 * 
 * 代码：
 * Object objResult = Scriptlet.eval("javascript:1+2+3");
 * 
 * **********************************************************************************
 */
public class Scriptlet {
	public static String JAVA = "java";
	public static String JAVASCRIPT = "javascript";
	
	public static String[] LANGUAGES = {JAVA, JAVASCRIPT};
	
	private String language;
	private String script;

	private Scriptlet(String language, String script) {
		this.language = language;
		this.script = script;
	}
	
	private Scriptlet(String scriptLet) {
		String language = null;
		String script = scriptLet;
		
		// Blanks may come before the name and before the colon; "java" is tried first, and for
		// "javascript:" the colon test fails, so the match falls back to the longer name.
		Pattern pattern = Pattern.compile("\\A\\s*(" + JAVA + "|" + JAVASCRIPT + ")\\s*:");
		Matcher matcher = pattern.matcher(scriptLet);
		if (matcher.find()) {
			// Example: "  javascript : 1+2" matches "  javascript :", leaving the script " 1+2"
			// and, after the two trims below, the language "javascript".
			language = matcher.group();
			// 匹配结果已包含冒号，其后即为脚本
			script = scriptLet.substring(language.length());
			// 去掉脚本语言名称前面的空格
			language = language.replaceAll("\\A\\s+", "");
			// 去掉脚本语言名称后面的冒号和空格
			language = language.replaceAll("\\s*:\\z", "");
		}
		
		this.language = language;
		this.script = script;
	}
	
	public Object eval() {
		if (language == null) {
			return script;
		} else if (JAVA.equals(language)) {
			Interpreter interpreter = new Interpreter();
			try {
				return interpreter.eval(script);
			} catch (EvalError e) {
				throw new RuntimeException(e);
			}
		} else if (JAVASCRIPT.equals(language)) {
			// 创建上下文
			Context cx = Context.enter();
			try {  
		        // 初始化标准对象  
		        Scriptable scope = cx.initStandardObjects(null);  
		        return cx.evaluateString(scope, script, "Scriptlet", 1, null); 
			} finally {
		        // 退出context  
		        Context.exit();  
		    }
		} else {
			throw new UnsupportedOperationException("系统暂不支持脚本语言[" + language + "]！");
		}
	}
	
	public static Object eval(String scriptLet) {
		return new Scriptlet(scriptLet).eval();
	}
	
	/**
	 * The language is not checked here: null returns the script unchanged, and any name other than
	 * the two constants ends in UnsupportedOperationException.
	 */
	public static Object eval(String language, String script) throws Throwable {
		return new Scriptlet(language, script).eval();
	}
}
