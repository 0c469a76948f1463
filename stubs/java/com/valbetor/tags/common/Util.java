package com.valbetor.tags.common;

import com.valbetor.jraf.services.JrafSession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 平台标签库 Util 的替身（stand-in）：字典的代码与名称、日期格式化。
 */
public class Util {
	/** "knp" 字典 "SUBSCD,PARATP" 的代码 -> 名称，取自字典表 KNP_PARA。 */
	public static Map<String, String> getParamDetails(String type, String key) {
		Map<String, String> options = new HashMap<String, String>();
		String[] keys = key.split(",");
		try {
			Connection conn = JrafSession.getCurrentRootSession().getConnection();
			try {
				PreparedStatement ps = conn.prepareStatement("SELECT PARACD, PARANA FROM KNP_PARA WHERE SUBSCD = ? AND PARATP = ?");
				ps.setString(1, keys[0].trim());
				ps.setString(2, keys[1].trim());
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					options.put(rs.getString(1), rs.getString(2));
				}
			} finally {
				conn.close();
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return options;
	}

	/** 日期（Date，或 yyyy-MM-dd[ HH:mm:ss]、yyyyMMdd 的文本）按 pattern 格式化；不是日期时原样返回。 */
	public static String formatDate(Object value, String type, String pattern) {
		Date date = null;
		if (value instanceof Date) {
			date = (Date) value;
		} else {
			String text = value.toString().trim();
			for (String p : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyyMMdd" }) {
				try {
					date = new SimpleDateFormat(p).parse(text);
					break;
				} catch (ParseException e) {
					// 试下一种格式
				}
			}
		}
		return date == null ? value.toString() : new SimpleDateFormat(pattern).format(date);
	}
}
