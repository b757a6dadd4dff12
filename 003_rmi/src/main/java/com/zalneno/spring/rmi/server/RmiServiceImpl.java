/*
 * Server-side lookup that hands out beans from the application context only when their name
 * appears in serviceList.
 */
package com.zalneno.spring.rmi.server;

import com.zalneno.spring.context.ApplicationContextFactory;

import java.io.Serializable;
import java.util.List;

public class RmiServiceImpl implements RmiService, Serializable {

	private List serviceList;

	public List getServiceList() {
		return serviceList;
	}

	public void setServiceList(List serviceList) {
		this.serviceList = serviceList;
	}

	/**
	 * 根据bean名称,获取bean实例(大多情况下为:接口实现类^_^!)
	 */
	public Object getBean(String name) {
		Object bean = null;
		// Names outside the list, or any name when the list is null, yield null rather than a
		// context lookup.
		if (serviceList != null && serviceList.contains(name)) {
			bean = ApplicationContextFactory.getApplicationContext().getBean(name);
		}
		return bean;
	}

	/**
	 * 根据bean名称, 验证服务器是否含有该bean定义
	 */
	public boolean containsBean(String name) {
		if (serviceList != null && serviceList.contains(name)) {
			return true;
		}
		return false;
	}
}
