/*
 * Runs a request through proxy filters in two groups around an optional dispatcher, falling back
 * to the container's own filter chain. The constructor splits the sorted filter set by order into
 * a negative group and a non-negative group, keeping set order within each group. Each doFilter
 * call advances one step. Filters re-enter the chain by passing this object on, so the iterators
 * hold the position and one instance serves a single pass.
 */
package com.zalneno.spring.web.module;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedSet;

import javax.servlet.FilterChain;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class VirtualFilterChain implements FilterChain {

	private Iterator<ProxyFilter> beforeFilterIterator = null;
	private Iterator<ProxyFilter> afterFilterIterator = null;
	private RequestDispatcher requestDispatcher;
	private FilterChain filterChain;

	public VirtualFilterChain(SortedSet<ProxyFilter> filterSet, RequestDispatcher requestDispatcher, FilterChain filterChain) {
		if (filterSet != null && !filterSet.isEmpty()) {
			int size = filterSet.size();
			ArrayList<ProxyFilter> beforeFilters = new ArrayList<ProxyFilter>(size);
			ArrayList<ProxyFilter> afterFilters = new ArrayList<ProxyFilter>(size);
			Iterator<ProxyFilter> itr = filterSet.iterator();
			while (itr.hasNext()) {
				ProxyFilter filter = itr.next();
				if (filter.getOrder() < 0) {
					beforeFilters.add(filter);
				} else {
					afterFilters.add(filter);
				}
			}
			beforeFilterIterator = beforeFilters.iterator();
			afterFilterIterator = afterFilters.iterator();
		}
		
		this.requestDispatcher = requestDispatcher;
		// filterChain is required, because it ends every pass that has no dispatcher.
		if (filterChain == null) {
			throw new IllegalArgumentException("filterChain is null.");
		}
		this.filterChain = filterChain;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
		if ((beforeFilterIterator != null) && beforeFilterIterator.hasNext()) {
			beforeFilterIterator.next().doFilter(request, response, this);
		} 
		else if (requestDispatcher != null) {
			requestDispatcher.forward(request, response);
		} 
		else if ((afterFilterIterator != null) && afterFilterIterator.hasNext()) {
			afterFilterIterator.next().doFilter(request, response, this);
		} 
		else {
			filterChain.doFilter(request, response);
		}
	}
}
