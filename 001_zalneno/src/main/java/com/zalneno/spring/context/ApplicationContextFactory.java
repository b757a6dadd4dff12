/*
 * Spring calls the setter when this class is declared as a bean, and the context lands in one
 * static field that every caller shares. Until then the getter returns null, and a second bean
 * declared from this class replaces the first context.
 */
package com.zalneno.spring.context;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 持有声明它为bean的应用上下文，供静态调用者（如RmiServiceImpl）取用。
 */
public class ApplicationContextFactory implements ApplicationContextAware {
	private static ApplicationContext applicationContext;

	public void setApplicationContext(ApplicationContext applicationContext) {
		ApplicationContextFactory.applicationContext = applicationContext;
	}

	public static ApplicationContext getApplicationContext() {
		return applicationContext;
	}
}
