/*
 * Normalizes dot segments in a request path with Spring's cleanPath and copies any query string
 * through unchanged.
 */
package com.zalneno.spring.web.util;

import org.springframework.util.StringUtils;

public class Utils {

	/**
	 * 正规化请求路径：解析路径中的"."和".."，查询串（"?"之后）保持不变。
	 * 例如"/a/./b/../c?x=../y"得到"/a/c?x=../y"。
	 */
	public static String normalizePath(String path) {
		// Without a '?', the whole string counts as the path.
		int indexOfQ = path.indexOf('?');
		if (indexOfQ < 0) {
			return StringUtils.cleanPath(path);
		}
		return StringUtils.cleanPath(path.substring(0, indexOfQ)) + path.substring(indexOfQ);
	}
}
