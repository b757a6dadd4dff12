/*
 * Spring bean that adds its configured properties to the WebContainer singleton's init parameters
 * once Spring has set them, and removes the same properties when the bean is destroyed. A null or
 * empty property set does nothing in either phase.
 */
package com.zalneno.spring.web.module;

import java.util.Properties;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * WEB容器初始化参数注入
 * <p>通过SPRING机制，为WEB容器增加初始化参数</p>
 *
 */
public class ContextParamsProxy implements InitializingBean, DisposableBean {

    private Properties initParameters;

    public void setInitParameters(Properties initParameters) {
        this.initParameters = initParameters;
    }

    public Properties getInitParameters() {
        return initParameters;
    }

    /**
     * Spring calls this after injection, so parameters passed through setInitParameters are
     * registered here, not at set time.
     */
    public void afterPropertiesSet() throws Exception {
        if (initParameters != null && initParameters.size() > 0) {
            WebContainer.getInstance().addInitParameters(initParameters);
        }
    }

    public void destroy() {
        if (initParameters != null && initParameters.size() > 0) {
            WebContainer.getInstance().removeInitParameters(initParameters);
        }
    }

}
