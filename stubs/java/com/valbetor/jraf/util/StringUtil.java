package com.valbetor.jraf.util;

import java.util.Collection;
import java.util.Map;

/**
 * 平台 StringUtil 的替身（stand-in）。
 */
public class StringUtil {
	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** null、空串、空集合或空 Map。 */
	public static boolean isObjNullOrEmpty(Object o) {
		if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		} else if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		return o == null || o.toString().length() == 0;
	}

	/** 能否转为数值。 */
	public static boolean isNumber(String s) {
		try {
			Double.parseDouble(s);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}
}
