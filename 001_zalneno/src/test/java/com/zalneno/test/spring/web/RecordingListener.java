/*
 * Listens to lifecycle and attribute events of the context, session and request, and appends one
 * string per event to a static list, either "kind" or "kind:name", which tests then search. The
 * list is shared by every instance and lives across tests, so callers clear it before use, as
 * WebModuleTests does in setUp.
 */
package com.zalneno.test.spring.web;

import java.util.List;
import java.util.Vector;

import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRequestAttributeEvent;
import javax.servlet.ServletRequestAttributeListener;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Records the events it gets in {@link #events}.
 */
public class RecordingListener implements ServletContextListener, ServletContextAttributeListener,
		HttpSessionListener, HttpSessionAttributeListener, ServletRequestListener, ServletRequestAttributeListener
{
	/**
	 * The list is a Vector because its methods are synchronized, and container threads may add to
	 * it while a test reads it.
	 */
	public static final List<String> events = new Vector<String>();

	public void contextInitialized(ServletContextEvent event)
	{
		// Records the context's greeting init parameter, for example "contextInitialized:module"
		// in the web module tests.
		events.add("contextInitialized:" + event.getServletContext().getInitParameter("greeting"));
	}

	public void contextDestroyed(ServletContextEvent event)
	{
		events.add("contextDestroyed");
	}

	/**
	 * The three attributeAdded overloads differ only by event type, which picks the context,
	 * session or request prefix; the removed and replaced methods follow the same pattern.
	 */
	public void attributeAdded(ServletContextAttributeEvent event)
	{
		events.add("contextAttributeAdded:" + event.getName());
	}

	public void attributeRemoved(ServletContextAttributeEvent event)
	{
		events.add("contextAttributeRemoved:" + event.getName());
	}

	public void attributeReplaced(ServletContextAttributeEvent event)
	{
		events.add("contextAttributeReplaced:" + event.getName());
	}

	/**
	 * Session creation and destruction record no session id, so two sessions cannot be told apart
	 * in the list.
	 */
	public void sessionCreated(HttpSessionEvent event)
	{
		events.add("sessionCreated");
	}

	public void sessionDestroyed(HttpSessionEvent event)
	{
		events.add("sessionDestroyed");
	}

	public void attributeAdded(HttpSessionBindingEvent event)
	{
		events.add("sessionAttributeAdded:" + event.getName());
	}

	public void attributeRemoved(HttpSessionBindingEvent event)
	{
		events.add("sessionAttributeRemoved:" + event.getName());
	}

	public void attributeReplaced(HttpSessionBindingEvent event)
	{
		events.add("sessionAttributeReplaced:" + event.getName());
	}

	/**
	 * Request lifecycle events carry no name; only attribute events append one.
	 */
	public void requestInitialized(ServletRequestEvent event)
	{
		events.add("requestInitialized");
	}

	public void requestDestroyed(ServletRequestEvent event)
	{
		events.add("requestDestroyed");
	}

	public void attributeAdded(ServletRequestAttributeEvent event)
	{
		events.add("requestAttributeAdded:" + event.getName());
	}

	public void attributeRemoved(ServletRequestAttributeEvent event)
	{
		events.add("requestAttributeRemoved:" + event.getName());
	}

	public void attributeReplaced(ServletRequestAttributeEvent event)
	{
		events.add("requestAttributeReplaced:" + event.getName());
	}
}
