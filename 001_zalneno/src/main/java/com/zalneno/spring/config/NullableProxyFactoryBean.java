/*
 * A ProxyFactoryBean that accepts a null target. setTarget(null) resets the target source, which
 * Spring replaces with its empty target source; getObject and getObjectType then return null
 * instead of building a proxy.
 */
package com.zalneno.spring.config;

import org.springframework.aop.framework.AdvisedSupport;
import org.springframework.aop.framework.ProxyFactoryBean;
import org.springframework.beans.BeansException;

public class NullableProxyFactoryBean extends ProxyFactoryBean {
	public void setTarget(Object target) {
		if (target != null) {
			super.setTarget(target);
		} else {
			this.setTargetSource(null);
		}
	}
	
    public Object getObject() throws BeansException {
    	if (!AdvisedSupport.EMPTY_TARGET_SOURCE.equals(super.getTargetSource())) {
        	return super.getObject();
        } else {
        	return null;
        }
    }

	public Class getObjectType() {
    	if (!AdvisedSupport.EMPTY_TARGET_SOURCE.equals(super.getTargetSource())) {
        	return super.getObjectType();
        } else {
        	return null;
        }
	}
}
