/*
 * Implements eight servlet listener interfaces and fans each event out to the matching listener
 * list held by the WebContainer singleton. Each callback fetches its list anew from the singleton,
 * so listeners added there later receive later events. Listeners are called in list order with the
 * same event. Only contextInitialized alters the event, by possibly substituting a proxied servlet
 * context. A listener that throws stops the rest of its list from running, and the exception
 * propagates to the caller. The lists must be non-null, since size() is called on each.
 */
package com.zalneno.spring.web.module;

import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRequestAttributeEvent;
import javax.servlet.ServletRequestAttributeListener;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class DelegatingListener implements ServletContextListener, ServletContextAttributeListener,
        HttpSessionListener, HttpSessionAttributeListener, HttpSessionActivationListener,
        HttpSessionBindingListener, ServletRequestListener, ServletRequestAttributeListener {

    /**
     * The context passes through WebContainer.createServletContextProxy before any listener sees
     * it, and only when at least one listener exists.
     */
    public void contextInitialized(ServletContextEvent event) {
        List<ServletContextListener> listeners = WebContainer.getInstance().getServletContextListeners();
        if (listeners.size() > 0) {
            ServletContext servletContext = WebContainer.getInstance().createServletContextProxy(
                    event.getServletContext());
            // Identity comparison: when the proxy is the container's own context, the original
            // event is reused; otherwise a new event carrying the proxy is built, so every
            // listener receives the proxy.
            if (servletContext != event.getServletContext()) {
                event = new ServletContextEvent(servletContext);
            }
            for (ServletContextListener listener : listeners) {
                listener.contextInitialized(event);
            }
        }
    }

    /**
     * Unlike contextInitialized, the container's own event and context go to the listeners without
     * any proxy.
     */
    public void contextDestroyed(ServletContextEvent event) {
        List<ServletContextListener> listeners = WebContainer.getInstance().getServletContextListeners();
        if (listeners.size() > 0) {
            for (ServletContextListener listener : listeners) {
                listener.contextDestroyed(event);
            }
        }
    }

    /**
     * The three servlet context attribute callbacks share the getServletContextAttributeListeners
     * list and differ only in the method they call on each listener.
     */
    public void attributeAdded(ServletContextAttributeEvent event) {
        List<ServletContextAttributeListener> listeners = WebContainer.getInstance()
                .getServletContextAttributeListeners();
        if (listeners.size() > 0) {
            for (ServletContextAttributeListener listener : listeners) {
                listener.attributeAdded(event);
            }
        }
    }

    public void attributeRemoved(ServletContextAttributeEvent event) {
        List<ServletContextAttributeListener> listeners = WebContainer.getInstance()
                .getServletContextAttributeListeners();
        if (listeners.size() > 0) {
            for (ServletContextAttributeListener listener : listeners) {
                listener.attributeRemoved(event);
            }
        }
    }

    public void attributeReplaced(ServletContextAttributeEvent event) {
        List<ServletContextAttributeListener> listeners = WebContainer.getInstance()
                .getServletContextAttributeListeners();
        if (listeners.size() > 0) {
            for (ServletContextAttributeListener listener : listeners) {
                listener.attributeReplaced(event);
            }
        }
    }

    /**
     * Session lifecycle events go to the HttpSessionListener list, which sessionDestroyed below
     * also uses.
     */
    public void sessionCreated(HttpSessionEvent event) {
        List<HttpSessionListener> listeners = WebContainer.getInstance().getHttpSessionListeners();
        if (listeners.size() > 0) {
            for (HttpSessionListener listener : listeners) {
                listener.sessionCreated(event);
            }
        }
    }

    public void sessionDestroyed(HttpSessionEvent event) {
        List<HttpSessionListener> listeners = WebContainer.getInstance().getHttpSessionListeners();
        if (listeners.size() > 0) {
            for (HttpSessionListener listener : listeners) {
                listener.sessionDestroyed(event);
            }
        }
    }

    /**
     * Session attribute events arrive as HttpSessionBindingEvent, the same type valueBound and
     * valueUnbound receive. They go to the attribute listener list, not the binding list.
     */
    public void attributeAdded(HttpSessionBindingEvent event) {
        List<HttpSessionAttributeListener> listeners = WebContainer.getInstance().getHttpSessionAttributeListeners();
        if (listeners.size() > 0) {
            for (HttpSessionAttributeListener listener : listeners) {
                listener.attributeAdded(event);
            }
        }
    }

    public void attributeRemoved(HttpSessionBindingEvent event) {
        List<HttpSessionAttributeListener> listeners = WebContainer.getInstance().getHttpSessionAttributeListeners();
        if (listeners.size() > 0) {
            for (HttpSessionAttributeListener listener : listeners) {
                listener.attributeRemoved(event);
            }
        }
    }

    public void attributeReplaced(HttpSessionBindingEvent event) {
        List<HttpSessionAttributeListener> listeners = WebContainer.getInstance().getHttpSessionAttributeListeners();
        if (listeners.size() > 0) {
            for (HttpSessionAttributeListener listener : listeners) {
                listener.attributeReplaced(event);
            }
        }
    }

    /**
     * The container calls activation callbacks only for session attributes that implement
     * HttpSessionActivationListener. So these two methods run only when this object is itself
     * stored in a session that is being passivated or activated.
     */
    public void sessionDidActivate(HttpSessionEvent event) {
        List<HttpSessionActivationListener> listeners = WebContainer.getInstance()
                .getHttpSessionActivationListeners();
        if (listeners.size() > 0) {
            for (HttpSessionActivationListener listener : listeners) {
                listener.sessionDidActivate(event);
            }
        }
    }

    public void sessionWillPassivate(HttpSessionEvent event) {
        List<HttpSessionActivationListener> listeners = WebContainer.getInstance()
                .getHttpSessionActivationListeners();
        if (listeners.size() > 0) {
            for (HttpSessionActivationListener listener : listeners) {
                listener.sessionWillPassivate(event);
            }
        }
    }

    /**
     * Likewise, valueBound and valueUnbound run only when this object is bound into or unbound
     * from a session as an attribute value. The event is then handed unchanged to the binding
     * listener list.
     */
    public void valueBound(HttpSessionBindingEvent event) {
        List<HttpSessionBindingListener> listeners = WebContainer.getInstance().getHttpSessionBindingListeners();
        if (listeners.size() > 0) {
            for (HttpSessionBindingListener listener : listeners) {
                listener.valueBound(event);
            }
        }
    }

    public void valueUnbound(HttpSessionBindingEvent event) {
        List<HttpSessionBindingListener> listeners = WebContainer.getInstance().getHttpSessionBindingListeners();
        if (listeners.size() > 0) {
            for (HttpSessionBindingListener listener : listeners) {
                listener.valueUnbound(event);
            }
        }
    }

    /**
     * Both request lifecycle callbacks read getServletRequestListeners and do not wrap the
     * request, so listeners see the container's request object.
     */
    public void requestDestroyed(ServletRequestEvent event) {
        List<ServletRequestListener> listeners = WebContainer.getInstance().getServletRequestListeners();
        if (listeners.size() > 0) {
            for (ServletRequestListener listener : listeners) {
                listener.requestDestroyed(event);
            }
        }
    }

    public void requestInitialized(ServletRequestEvent event) {
        List<ServletRequestListener> listeners = WebContainer.getInstance().getServletRequestListeners();
        if (listeners.size() > 0) {
            for (ServletRequestListener listener : listeners) {
                listener.requestInitialized(event);
            }
        }
    }

    /**
     * Request attribute changes go to the getServletRequestAttributeListeners list with the event
     * passed through as it is.
     */
    public void attributeAdded(ServletRequestAttributeEvent event) {
        List<ServletRequestAttributeListener> listeners = WebContainer.getInstance()
                .getServletRequestAttributeListeners();
        if (listeners.size() > 0) {
            for (ServletRequestAttributeListener listener : listeners) {
                listener.attributeAdded(event);
            }
        }
    }

    public void attributeRemoved(ServletRequestAttributeEvent event) {
        List<ServletRequestAttributeListener> listeners = WebContainer.getInstance()
                .getServletRequestAttributeListeners();
        if (listeners.size() > 0) {
            for (ServletRequestAttributeListener listener : listeners) {
                listener.attributeRemoved(event);
            }
        }
    }

    /**
     * For a replacement, the servlet API gives the event the attribute's previous value, and
     * listeners here receive that same event.
     */
    public void attributeReplaced(ServletRequestAttributeEvent event) {
        List<ServletRequestAttributeListener> listeners = WebContainer.getInstance()
                .getServletRequestAttributeListeners();
        if (listeners.size() > 0) {
            for (ServletRequestAttributeListener listener : listeners) {
                listener.attributeReplaced(event);
            }
        }
    }
}
