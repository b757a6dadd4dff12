/*
 * Removes bean definitions and aliases from a Spring bean factory before beans are created, based
 * on a script condition. postProcessBeanFactory evaluates the condition through Scriptlet. When it
 * is true, the false-side lists are removed; otherwise the true-side lists are removed, so only
 * the names on the matching side stay. Each single-name setter wraps its name in a new list and
 * replaces any list set earlier.
 */
package com.zalneno.spring.config;

import com.zalneno.script.Scriptlet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.core.Ordered;

public class ConditionFactoryPostProcessor implements BeanFactoryPostProcessor, Ordered {
	private static Log log = LogFactory.getLog(ConditionFactoryPostProcessor.class);
	
	/**
	 * Integer.MIN_VALUE makes this post-processor run before other Ordered post-processors that
	 * have a larger order value.
	 */
	private int order = Integer.MIN_VALUE;
	
	/**
	 * 条件表达式，满足该表达式则应用trueBeans、trueAliases属性，否则应用falseBeans、falseAliases属性
	 */
	private String condition;
	
	/**
	 * 当表达式值为true时应用。特别注意，此对象中只是bean名称的列表，实际的bean定义仍然需要配置
	 */
	private List trueBeans;
	
	/**
	 * 当表达式值为true时应用。特别注意，此对象中只是bean名称的列表的别名，实际的bean定义仍然需要配置
	 */
	private List trueAliases;
	
	/**
	 * 当表达式值为false时应用。特别注意，此对象中只是bean名称的列表，实际的bean定义仍然需要配置
	 */
	private List falseBeans;
	
	/**
	 * 当表达式值为false时应用。特别注意，此对象中只是bean名称的列表的别名，实际的bean定义仍然需要配置
	 */
	private List falseAliases;
	
	public void setOrder(int order) {
		this.order = order;
	}

	public int getOrder() {
		return this.order;
	}
	
	public void setCondition(String condition) {
		this.condition = condition;
	}

	public void setTrueBeans(List trueBeans) {
		this.trueBeans = trueBeans;
	}

	public void setTrueBean(String trueBean) {
		List listBeans = new ArrayList();
		listBeans.add(trueBean);
		setTrueBeans(listBeans);
	}

	public void setFalseBeans(List falseBeans) {
		this.falseBeans = falseBeans;
	}

	public void setFalseBean(String falseBean) {
		List listBeans = new ArrayList();
		listBeans.add(falseBean);
		setFalseBeans(listBeans);
	}

	public void setTrueAliases(List trueAliases) {
		this.trueAliases = trueAliases;
	}

	public void setTrueAlias(String trueAlias) {
		List listAliases = new ArrayList();
		listAliases.add(trueAlias);
		setTrueAliases(listAliases);
	}

	public void setFalseAliases(List falseAliases) {
		this.falseAliases = falseAliases;
	}

	public void setFalseAlias(String falseAlias) {
		List listAliases = new ArrayList();
		listAliases.add(falseAlias);
		setFalseAliases(listAliases);
	}

	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
		Iterator iterBeans = null;
		Iterator iterAliases = null;
		// A null condition, a failing script or a non-Boolean result all count as false, which
		// removes the trueBeans and trueAliases.
		if (valBooleanExpress(condition)) {
			if (falseBeans != null) {
				iterBeans = falseBeans.iterator();
			}
			if (falseAliases != null) {
				iterAliases = falseAliases.iterator();
			}
		} else {
			if (trueBeans != null) {
				iterBeans = trueBeans.iterator();
			}
			if (trueAliases != null) {
				iterAliases = trueAliases.iterator();
			}
		}
		
		// 删除Bean
		while (iterBeans != null && iterBeans.hasNext()) {
			String beanName = (String)iterBeans.next();

			// 判断实现BeanDefinitionRegistry接口
            if (beanFactory instanceof BeanDefinitionRegistry) {
            	// A name with no definition is only logged at debug level, so a misspelled entry
            	// leaves its bean in place without any error.
            	if (beanFactory.containsBeanDefinition(beanName)) {
            		((BeanDefinitionRegistry)beanFactory).removeBeanDefinition(beanName);
            	} else {
    				log.debug("删除bean[" + beanName + "]的定义失败。当前上下文中没有发现该bean的定义");
            	}
            } else {
            	log.debug("删除bean[" + beanName + "]的定义失败。当前上下文[" + beanFactory.getClass().getName() + "]不支持删除bean定义功能");
            }
		}
		
		// 删除Bean别名
		while (iterAliases != null && iterAliases.hasNext()) {
			String aliasName = (String)iterAliases.next();

            // Only the alias mapping is removed here; the bean it points to keeps its definition
            // unless that bean is also named in the bean list.
            if (beanFactory instanceof BeanDefinitionRegistry) {
            	// 别名映射
            	if (((BeanDefinitionRegistry)beanFactory).isAlias(aliasName)) {
            		((BeanDefinitionRegistry)beanFactory).removeAlias(aliasName);
            	} else {
    				log.debug("删除别名[" + aliasName + "]的定义失败。当前上下文中没有发现该bean的定义");
            	}
            } else {
            	log.debug("删除别名[" + aliasName + "]的定义失败。当前上下文[" + beanFactory.getClass().getName() + "]不支持删除bean定义功能");
            }
		}
	}

	/**
	 * 计算布尔表达式的值
	 * @param express 表达式
	 * @return 表达式的布尔值，无法计算或不是布尔值时为false
	 */
	private boolean valBooleanExpress(String express) {
		boolean expressValue = false;
		
		// Example: "javascript:1 > 0" gives Boolean true, while "true" with no prefix gives back
		// the String "true" and so counts as false.
		if (express != null) {
			// Catching Throwable stops any script error, including the RuntimeException that wraps
			// a BeanShell EvalError, from failing the bean factory setup.
			try {
				Object objResult = Scriptlet.eval(express);
				if (objResult instanceof Boolean) {
					expressValue = ((Boolean)objResult).booleanValue();
				} else {
					log.debug("表达式[" + express + "]的返回值不是布尔值！表达式值当作false。");
				}
			} catch (Throwable e) {
				log.debug("计算布尔表达式[" + express + "]的异常！表达式值当作false。", e);
			}
		}
		
		return expressValue;
	}
}
