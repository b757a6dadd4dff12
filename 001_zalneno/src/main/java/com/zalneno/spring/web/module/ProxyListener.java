/*
 * Registers an injected EventListener with the WebContainer singleton once the bean's properties
 * are set, and removes that same instance on destroy; with no target both steps do nothing.
 */
package com.zalneno.spring.web.module;

import java.util.EventListener;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * 代理WebListener接口的实现类。
 */
public class ProxyListener implements InitializingBean, DisposableBean {
	/**
	 * 实际的WebListener接口实现类。
	 */
	private EventListener target;

	/**
	 * 设置WebListener接口的实现对象。
	 * 
	 * @param target 实现对象
	 */
	public void setTarget(EventListener target) {
		// Must be set before afterPropertiesSet, which is when registration happens.
		this.target = target;
	}

	/**
	 * 获得WebListener接口的实现对象。
	 * 
	 * @return 实现对象
	 */
	public EventListener getTarget() {
		return target;
	}

	/**
	 * 属性设置完成后向Web容器登记监听器。
	 */
	public void afterPropertiesSet() throws Exception {
		if (target != null) {
			WebContainer.getInstance().addListener(target);
		}
	}

	/**
	 * Web容器调用对象对于销毁方法的调用串。
	 */
	public void destroy() {
		if (target != null) {
			WebContainer.getInstance().removeListener(target);
		}
	}
}
