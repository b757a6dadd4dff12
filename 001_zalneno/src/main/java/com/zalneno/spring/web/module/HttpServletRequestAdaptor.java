/*
 * Wraps a request so that dispatcher lookups resolve a leading "./" or "../" against the servlet
 * path and ask the WebContainer singleton before the wrapped request. The wrapper also makes every
 * session it returns report the module ServletContext given to the constructor. Sessions are
 * dynamic proxies built per call. The proxy answers the no-argument getServletContext itself and
 * forwards all other methods to the real session.
 */
package com.zalneno.spring.web.module;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

/**
 * HttpServletRequest适配器
 * <p>解决RequestDispatcher.forward方法，在同一容器管理下，不同WEB模块之间的内部跳转问题.
 * 在这里创建关联到模块ServletContext的、使用InvocationHandler的动态HttpSession对象</p>
 */
public class HttpServletRequestAdaptor extends HttpServletRequestWrapper {

    /**
     * 关联到模块的上下文
     */
    private ServletContext servletContext;

    public HttpServletRequestAdaptor(HttpServletRequest request, ServletContext servletContext) {
        super(request);
        this.servletContext = servletContext;
    }

    /*
     * (non-Javadoc)
     * @see javax.servlet.ServletRequestWrapper#getRequestDispatcher(java.lang.String)
     */
    public RequestDispatcher getRequestDispatcher(String path) {
        // Example: with servlet path "/m/x/page", "./y" becomes "/m/x/y" and "../y" becomes
        // "/m/y". Only one leading "../" is resolved, and it stops at the root: with servlet path
        // "/m" or "" (a "/*" mapping), "../y" becomes "/y".
        String servletPath = getServletPath();
        // With no servlet path, or a path that starts with neither "./" nor "../", the path is
        // used as given.
        if (servletPath != null) {
            int indexLastSlash = Math.max(servletPath.lastIndexOf("/"), 0);
            if (path.startsWith("./")) {
                path = servletPath.substring(0, indexLastSlash) + path.substring(1);
            } else if (path.startsWith("../")) {
                servletPath = servletPath.substring(0, indexLastSlash);
                indexLastSlash = Math.max(servletPath.lastIndexOf("/"), 0);
                path = servletPath.substring(0, indexLastSlash) + path.substring(2);
            }
        }
        // The container lookup comes first; only when it returns null does the wrapped request
        // supply a dispatcher, and it receives the already rewritten path.
        RequestDispatcher rd = WebContainer.getInstance().getRequestDispatcher(path);
        if (rd == null) {
            rd = super.getRequestDispatcher(path);
        }
        return rd;
    }

    /**
     * 创建HTTP会话
     * @param session HTTP会话
     * @return 会话对象，没有会话时为null
     */
    private HttpSession createHttpSessionAdaptor(final HttpSession session) {
        // getSession(false) yields null when no session exists, and null is returned as is rather
        // than wrapped.
        if (session == null) {
            return null;
        }
        InvocationHandler handler = new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // Only the no-argument form is intercepted, so the session reports the module
                // context instead of the container's.
                if ("getServletContext".equals(method.getName()) && (args == null || args.length == 0)) {
                    return servletContext;
                }
                try {
                    return method.invoke(session, args);
                } catch (Throwable ex) {
                    // Any failure of invalidate is swallowed, so invalidating a session the
                    // servlet API already treats as invalid returns silently instead of throwing
                    // IllegalStateException.
                    if ("invalidate".equals(method.getName())) {
                        return null;
                    }
                    // Reflection wraps the session's own exception in InvocationTargetException;
                    // unwrapping it lets callers see the original exception type.
                    throw (ex instanceof InvocationTargetException ? ((InvocationTargetException) ex).getTargetException() : ex);
                }
            }
        };
        // A new proxy object is made on every getSession call, so two calls never return the same
        // reference.
        return (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { HttpSession.class }, handler);
    }

    /*
     * (non-Javadoc)
     * @see javax.servlet.http.HttpServletRequestWrapper#getSession()
     */
    public HttpSession getSession() {
        return createHttpSessionAdaptor(super.getSession());
    }

    /*
     * (non-Javadoc)
     * @see javax.servlet.http.HttpServletRequestWrapper#getSession(boolean)
     */
    public HttpSession getSession(boolean create) {
        return createHttpSessionAdaptor(super.getSession(create));
    }

}
