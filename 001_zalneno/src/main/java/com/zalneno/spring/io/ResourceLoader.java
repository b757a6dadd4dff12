/*
 * Static helpers that resolve system-property placeholders in a string and turn a location pattern
 * into Spring resources, choosing the resolver by whether a servlet context is given.
 */
package com.zalneno.spring.io;

import java.io.IOException;

import javax.servlet.ServletContext;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.util.SystemPropertyUtils;
import org.springframework.web.context.support.ServletContextResourcePatternResolver;

/**
 * 资源加载工具
 */
public class ResourceLoader {

	/**
	 * 用系统属性（System.getProperties()）替换表达式中的${name}，无法解析的占位符保持原样。
	 */
	public static String resolveExpressFromSystemProperties(String express) {
		return SystemPropertyUtils.resolvePlaceholders(express, true);
	}

	/**
	 * 按路径模式加载资源。给出ServletContext时，无前缀的路径相对于WEB应用；
	 * 否则支持classpath:、classpath*:、file:等路径。
	 */
	public static Resource[] getResources(String path, ServletContext servletContext) throws IOException {
		// A new resolver is built on each call. For a path without wildcards, one Resource comes
		// back whether or not it exists, so callers check exists().
		ResourcePatternResolver resolver = (servletContext != null ? new ServletContextResourcePatternResolver(
				servletContext) : new PathMatchingResourcePatternResolver());
		return resolver.getResources(path);
	}
}
