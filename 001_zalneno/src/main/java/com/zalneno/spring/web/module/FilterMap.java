/*
 * Indexes proxy filters by URL pattern and, for a request URI, collects those whose patterns match
 * into a sorted set. put files each pattern under allFilter and under one or two of the exact,
 * directory and extension indexes. remove derives the same keys to undo this. findFilter cleans
 * the URI, then consults the exact, directory and extension indexes in that order, skipping
 * filters whose isExcluding accepts the path. The result's order comes from ProxyFilter's natural
 * ordering, not from the order of matching.
 */
package com.zalneno.spring.web.module;

import com.zalneno.spring.web.util.Utils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * 过滤器或安全过虑器根据请求URL匹配过滤映射器
 * <pre>
 * 在{@link FilterMap}中，根据过滤URL表达式可分为
 * 以下3种：
 * {@link #extensionMatchFilters FilterMap.extensionMatchFilters}扩展规则：以"*"开头，匹配URL末尾的扩展名。
 * {@link #pathMatchFilters FilterMap.pathMatchFilters}路径规则：以"/*"结尾，匹配目录
 * {@link #exactMatchFilters FilterMap.exactMatchFilters}精确规则：完全匹配
 * </pre>
 * @see {@link ProxyFilter#compareTo(ProxyFilter)}
 */
public class FilterMap {

    /**
     * 全部过滤器映射
     */
    private HashMap<String, List<ProxyFilter>> allFilter = new HashMap<String, List<ProxyFilter>>();

    /**
     * 精确过滤器映射
     */
    private TreeMap<String, List<ProxyFilter>> exactMatchFilters = new TreeMap<String, List<ProxyFilter>>();

    /**
     * 目录过滤器映射
     */
    private TreeMap<String, List<ProxyFilter>> pathMatchFilters = new TreeMap<String, List<ProxyFilter>>();

    /**
     * 扩展过滤器映射
     */
    private HashMap<String, List<ProxyFilter>> extensionMatchFilters = new HashMap<String, List<ProxyFilter>>();

    /**
     * 清除过滤器映射
     */
    public void clear() {
        allFilter.clear();
        exactMatchFilters.clear();
        pathMatchFilters.clear();
        extensionMatchFilters.clear();
    }

    /**
     * 获取全部过滤器映射
     * @return {@link #allFilter FilterMap.allFilter}
     */
    public Map<String, List<ProxyFilter>> getAll() {
        // Returns the live map itself, so changes a caller makes to it change this index.
        return allFilter;
    }

    /**
     * 添加过滤器映射
     * @param map 映射器
     * @param pattern 过滤路径模式
     * @param filter 代理过滤器
     */
    private static void put(Map<String, List<ProxyFilter>> map, String pattern, ProxyFilter filter) {
        // Lists are created lazily per key. Adding the same filter twice under one key stores it
        // twice.
        List<ProxyFilter> list = map.get(pattern);
        if (list != null) {
            list.add(filter);
        } else {
            list = new LinkedList<ProxyFilter>();
            list.add(filter);
            map.put(pattern, list);
        }
    }

    /**
     * 删除过滤器映射
     * @param map 映射器
     * @param pattern 过滤路径模式
     * @param filter 代理过滤器
     */
    private static void remove(Map<String, List<ProxyFilter>> map, String pattern, ProxyFilter filter) {
        List<ProxyFilter> list = map.get(pattern);
        if (list != null) {
            // List.remove(Object) drops only the first element equal to the filter.
            list.remove(filter);
            if (list.isEmpty()) {
                // Emptied keys are removed, so the size checks and firstKey in findFilter only see
                // patterns that still have filters.
                map.remove(pattern);
            }
        }
    }

    /**
     * 添加过滤器映射
     * @param pattern 过滤路径模式
     * @param filter 代理过滤器
     */
    public void put(String pattern, ProxyFilter filter) {
        //全部过滤器映射
        put(allFilter, pattern, filter);
        // Example: "*.jsp" is stored under ".jsp" and later matched with endsWith. A bare "*"
        // gives the key "", which matches every URI.
        if (pattern.startsWith("*")) {//扩展规则：匹配URL末尾的扩展名
            put(extensionMatchFilters, pattern.substring(1), filter);
        } else if (pattern.endsWith("/*")) {//目录规则：以"/*"结尾匹配目录
            put(pathMatchFilters, pattern.substring(0, pattern.length() - 1), filter);
            put(exactMatchFilters, pattern.substring(0, pattern.length() - 2), filter);
        } else {//精确规则：完全匹配
            put(exactMatchFilters, pattern, filter);
        }
    }

    /**
     * 删除过滤器映射
     * @param pattern 过滤路径模式
     * @param filter 代理过滤器
     */
    public void remove(String pattern, ProxyFilter filter) {
        // Key derivation must stay identical to put, or entries added there are not found here.
        if (pattern.startsWith("*")) {//扩展规则：匹配URL末尾的扩展名
            remove(extensionMatchFilters, pattern.substring(1), filter);
        } else if (pattern.endsWith("/*")) {//目录规则：以"/*"结尾匹配目录
            remove(pathMatchFilters, pattern.substring(0, pattern.length() - 1), filter);
            remove(exactMatchFilters, pattern.substring(0, pattern.length() - 2), filter);
        } else {//精确规则：完全匹配
            remove(exactMatchFilters, pattern, filter);
        }
        remove(allFilter, pattern, filter);
    }

    /**
     * 根据请求uri找到过滤器集合
     * @param requestURI 请求uri
     * @return 过滤器集合
     */
    public SortedSet<ProxyFilter> findFilter(String requestURI) {
        //有序单例集合(不重复)
        SortedSet<ProxyFilter> filterSet = new TreeSet<ProxyFilter>();
        if (!requestURI.startsWith("/")) {//补全"/"
            requestURI = '/' + requestURI;
        }
        requestURI = Utils.normalizePath(requestURI);//正规化路径
        //去除";"或"?"
        String rqiWithoutQueryString = requestURI;
        // The query is cut first, then the ";" parameters of each segment. Example: "/a;x=1?y=2"
        // becomes "/a", and "/a;x=1/b" becomes "/a/b".
        int indexOfQ = rqiWithoutQueryString.indexOf('?');
        if (indexOfQ >= 0) {
            rqiWithoutQueryString = rqiWithoutQueryString.substring(0, indexOfQ);
        }
        int indexOfS = rqiWithoutQueryString.indexOf(";");
        if (indexOfS >= 0) {
            // Strips every ";" segment parameter up to the next "/", not only the first one found.
            rqiWithoutQueryString = rqiWithoutQueryString.replaceAll(";[^/]*", "");
        }
        // The lookup uses the cleaned path, so "/a?x" and "/a;p" both match the exact key "/a".
        if (exactMatchFilters.size() > 0) {//如果有精确规则
            List<ProxyFilter> filters = exactMatchFilters.get(rqiWithoutQueryString);
            //增加到请求匹配的过滤链
            if (filters != null) {
                for (ProxyFilter filter : filters) {
                    //不被剔除
                    if (filter != null && !filter.isExcluding(rqiWithoutQueryString)) {
                        filterSet.add(filter);//添加过滤器到过滤链尾
                    }
                }
            }
        }
        if (pathMatchFilters.size() > 0) {//如果包含目录规则
            //从完整路径开始，一层层向上做目录匹配
            //eg:requestURI=/a/b/c --> /a/b/c,/a/b/,/a/,/
            String url = rqiWithoutQueryString;
            // The outer loop climbs one directory at a time because the inner scan stops at the
            // first key that is not a prefix. Example: with keys "/a/" and "/a/b/c/", the request
            // "/a/b/d" first meets "/a/b/c/" and breaks. On the next pass, url "/a/b/" gives toKey
            // "/a/b/\0", which excludes "/a/b/c/", so "/a/" is reached. The url sequence for
            // "/a/b/d" is "/a/b/d", "/a/b/", "/a/", "/", then "".
            while (url.length() > 0) {//直到所有上层目录都处理完
                String fromKey = pathMatchFilters.firstKey();//找到最小的一个路径
                String toKey = url + "\0";//加"\0"保证url本身也在范围内
                if (fromKey != null && fromKey.compareTo(toKey) <= 0) {//最小的路径不超过当前路径
                    SortedMap<String, List<ProxyFilter>> mapHeader;
                    //从不超过当前路径的规则中由大到小逐个检查
                    for (mapHeader = pathMatchFilters.subMap(fromKey, toKey); mapHeader.size() > 0; //
                            mapHeader = mapHeader.headMap(mapHeader.lastKey())) {
                        String pattern = mapHeader.lastKey();//路径规则的最后一个规则
                        if (!rqiWithoutQueryString.startsWith(pattern)) {//规则不是请求路径的前缀
                            break;//停止，进入上一层目录
                        }
                        List<ProxyFilter> filters = mapHeader.get(pattern);//当前规则的过滤器集合
                        if (filters != null) {
                            for (ProxyFilter filter : filters) {
                                if (!filter.isExcluding(rqiWithoutQueryString)) {//不被剔除
                                    // A directory key matched on several passes adds the same
                                    // filter again, but the set keeps it once.
                                    filterSet.add(filter);
                                }
                            }
                        }
                    }
                }
                if (url.endsWith("/")) {//以"/"结尾时先去掉末尾的"/"
                    url = url.substring(0, url.length() - 1);
                }
                if (url.length() > 1) {//长度大于1则是一次删除末尾一部分
                    int index = url.lastIndexOf("/");
                    if (index >= 0) {
                        url = url.substring(0, index + 1);
                    } else {
                        url = "";//只剩下根路径归零
                    }
                } else {
                    url = "";//否则根目录归零
                }
            }
        }
        //最后匹配扩展名
        for (Map.Entry<String, List<ProxyFilter>> entry : extensionMatchFilters.entrySet()) {
            String pattern = entry.getKey();
            if (rqiWithoutQueryString.endsWith(pattern)) {
                List<ProxyFilter> filters = entry.getValue();
                if (filters != null) {
                    for (ProxyFilter filter : filters) {
                        //当前路径不被剔除
                        if (!filter.isExcluding(rqiWithoutQueryString)) {
                            filterSet.add(filter);//添加过滤器到过滤链尾
                        }
                    }
                }
            }
        }

        // Filters whose compareTo returns 0 collapse into one entry, so two distinct filters that
        // compare equal would appear only once.
        return filterSet;
    }

}
