/*
 * Keeps servlet URL patterns in lookup tables and resolves a request URI to one servlet, splitting
 * out the servlet path, path info and query string. put and remove file each pattern under the
 * whole-pattern map plus one exact, prefix or extension table chosen by the pattern's shape, so
 * both must derive keys the same way. findServlet tries an exact match, then the longest prefix,
 * then an extension. At each stage a servlet whose isExcluding accepts the URI counts as no match.
 */
package com.zalneno.spring.web.module;

import com.zalneno.spring.web.util.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class ServletMap
{
	/**
	 * Every registered pattern, keyed by the string as given; remove takes its return value from
	 * here.
	 */
	private HashMap<String, ProxyServlet> allServlet = new HashMap<String, ProxyServlet>();
	
	private TreeMap<String, ProxyServlet> exactMatchServlets = new TreeMap<String, ProxyServlet>();
	
	private TreeMap<String, ProxyServlet> pathMatchServlets = new TreeMap<String, ProxyServlet>();

	/**
	 * Extension patterns keyed by the text after '*', e.g. ".jsp" for "*.jsp".
	 */
	private HashMap<String, ProxyServlet> extensionMatchServlets = new HashMap<String, ProxyServlet>();
	
	public void clear()
	{
		allServlet.clear();
		exactMatchServlets.clear();
		pathMatchServlets.clear();
		extensionMatchServlets.clear();
	}
	
	/**
	 * Returns the internal map itself, so changes made through it do not reach the three lookup
	 * tables.
	 */
	public Map<String, ProxyServlet> getAll()
	{
		return allServlet;
	}
	
	/**
	 * Caution! Sync invoking on the object!
	 */
	public void put(String pattern, ProxyServlet servlet)
	{
		allServlet.put(pattern, servlet);
		
		if (pattern.startsWith("*")) {
			extensionMatchServlets.put(pattern.substring(1), servlet);
		} else if(pattern.endsWith("/*")) {
			pathMatchServlets.put(pattern.substring(0, pattern.length() - 1), servlet);
			exactMatchServlets.put(pattern.substring(0, pattern.length() - 2), servlet);
		} else {
			exactMatchServlets.put(pattern, servlet);
		}
	}
	
	/**
	 * Caution! Sync invoking on the object!
	 */
	public ProxyServlet remove(String pattern)
	{
		// Keys are derived exactly as in put; any other derivation would leave stale entries in
		// the lookup tables.
		if (pattern.startsWith("*")) {
			extensionMatchServlets.remove(pattern.substring(1));
		} else if(pattern.endsWith("/*")) {
			pathMatchServlets.remove(pattern.substring(0, pattern.length() - 1));
			exactMatchServlets.remove(pattern.substring(0, pattern.length() - 2));
		} else {
			exactMatchServlets.remove(pattern);
		}
		
		return allServlet.remove(pattern);
	}
	
	public SearchResult findServlet(String suri)
	{
		SearchResult searchResult = new SearchResult();
		
		if (!suri.startsWith("/")) {
			suri = "/" + suri;
		}
		
		suri = Utils.normalizePath(suri);
		
		String rqiWithoutQueryString = suri;
		int indexOfQ = rqiWithoutQueryString.indexOf('?');
		// The query is cut before the path parameters, so "/a;jsessionid=x?q=1" is matched as "/a",
		// and "/a;x=1/b" as "/a/b".
		if (indexOfQ >= 0) {
			rqiWithoutQueryString = rqiWithoutQueryString.substring(0, indexOfQ);
		}

		int indexOfS = rqiWithoutQueryString.indexOf(";");
		if (indexOfS >= 0) {
			rqiWithoutQueryString = rqiWithoutQueryString.replaceAll(";[^/]*", "");
		}
		
		// 1. look for the servlets by exact URI match
		searchResult.servletProxy = exactMatchServlets.get(rqiWithoutQueryString);
		searchResult.pattern = rqiWithoutQueryString;
		searchResult.matchedPattern = rqiWithoutQueryString;
		
		// 2. look for the servlets by mapping URL
		if (searchResult.servletProxy == null || searchResult.servletProxy.isExcluding(rqiWithoutQueryString)) {
			searchResult.servletProxy = null;
			searchResult.pattern = null;
			searchResult.matchedPattern = null;
			
			String fromKey = pathMatchServlets.size() > 0 ? pathMatchServlets.firstKey() : null;
			
			// the last key below the URI is the longest candidate prefix
			String toKey = rqiWithoutQueryString + '\0';
			
			// Appending '\0' to the URI makes the exclusive bound still admit the URI itself, e.g.
			// key "/app/" for URI "/app/". If the first key sorts above that bound, the range is
			// skipped, since TreeMap.subMap throws when fromKey is greater than toKey.
			if((fromKey != null) && (fromKey.compareTo(toKey) <= 0)) {
				SortedMap<String, ProxyServlet> pathMap = pathMatchServlets.subMap(fromKey, toKey);
				// Keys that are no prefix, such as "/a/b/" for "/a/c", are passed over down to the
				// longest prefix.
				while ((pathMap != null) && pathMap.size() > 0) {
					String pattern = pathMap.lastKey();
					if (rqiWithoutQueryString.startsWith(pattern)) {
						searchResult.servletProxy = pathMap.get(pattern);
						searchResult.pattern = pattern + "*";
						searchResult.matchedPattern = pattern;
						break;
					}
					pathMap = pathMap.headMap(pattern);
				}
			}
		}
		
		// 3. look for the servlets by matching extension
		if (searchResult.servletProxy == null || searchResult.servletProxy.isExcluding(rqiWithoutQueryString)) {
			searchResult.servletProxy = null;
			searchResult.pattern = null;
			searchResult.matchedPattern = null;
			
			// HashMap order decides which of several matching extensions is tried first. An
			// excluding match stays set until a later entry matches without excluding; the final
			// check below clears it if none does.
			for(Map.Entry<String, ProxyServlet> pairEntry : extensionMatchServlets.entrySet())
			{
				String pattern = pairEntry.getKey();
				if (rqiWithoutQueryString.endsWith(pattern)) {
					searchResult.servletProxy = pairEntry.getValue();
					searchResult.pattern = "*" + pattern;
					searchResult.matchedPattern = pattern;
				}
				
				if (searchResult.servletProxy != null && !searchResult.servletProxy.isExcluding(rqiWithoutQueryString)) {
					break;
				}
			}
		}
		
		if (searchResult.servletProxy == null || searchResult.servletProxy.isExcluding(rqiWithoutQueryString)) {
			searchResult.servletProxy = null;
			searchResult.pattern = null;
			searchResult.matchedPattern = null;
		} 
		else {
			// The paths are taken from the normalized suri, not the stripped copy, so the query
			// and path parameters are split off again here.
			searchResult.servletPath = suri;
			searchResult.queryString = null;
			
			int indexQueryString = searchResult.servletPath.indexOf("?");
			if (indexQueryString >= 0) {
				searchResult.queryString = searchResult.servletPath.substring(indexQueryString + 1);
				searchResult.servletPath = searchResult.servletPath.substring(0, indexQueryString);
			}
			
			int indexOfSemicolon = searchResult.servletPath.indexOf(";");
			if (indexOfSemicolon >= 0) {
				searchResult.servletPath = searchResult.servletPath.replaceAll(";[^/]*", "");
			}
			
			searchResult.pathInfo = null;
			
			if(searchResult.pattern.contains("*")) {
				// Extension matches keep the whole path as servletPath with no path info, e.g.
				// "/a/b.jsp".
				if(searchResult.matchedPattern.startsWith(".")) {
					searchResult.pathInfo = null;
				}
				else {
					// For a prefix match, matchedPattern is e.g. "/app/", so the length is 5 - 1 =
					// 4. URI "/app/x/y" gives servletPath "/app" and pathInfo "/x/y", while
					// "/app/" gives pathInfo "/".
					int servletPathLength = searchResult.matchedPattern.length() - 1;
					searchResult.pathInfo = searchResult.servletPath.substring(servletPathLength);
					if(searchResult.pathInfo.length() == 0) {
						searchResult.pathInfo = null;
					}
					searchResult.servletPath = searchResult.matchedPattern.substring(0, servletPathLength);
				}
			}
			else
			{
				searchResult.pathInfo = null;
			}
		}

		return searchResult;
	}

	/**
	 * Outcome of findServlet; when no servlet matches, every field stays null.
	 */
	public static class SearchResult
	{
		public ProxyServlet servletProxy = null;
		public String pattern = null;
		public String matchedPattern = null;
		
		public String servletPath = null;
		public String pathInfo = null;
		public String queryString = null;
	}
}
