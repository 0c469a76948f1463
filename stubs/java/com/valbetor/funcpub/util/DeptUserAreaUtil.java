package com.valbetor.funcpub.util;

import com.valbetor.jraf.services.JrafSession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 平台 funcpub DeptUserAreaUtil 的替身（stand-in）：从机构表 PCMC_DEPT 取一个字段，
 * 条件为 param 中的各字段（如 deptcode）。
 */
public class DeptUserAreaUtil {
	public static String getDeptInfo(String field, Map<String, Object> param) {
		StringBuffer sql = new StringBuffer("SELECT " + field + " FROM PCMC_DEPT WHERE 1 = 1");
		List<Object> values = new ArrayList<Object>();
		for (Map.Entry<String, Object> e : param.entrySet()) {
			sql.append(" AND " + e.getKey() + " = ?");
			values.add(e.getValue());
		}
		try {
			Connection conn = JrafSession.getCurrentRootSession().getConnection();
			try {
				PreparedStatement ps = conn.prepareStatement(sql.toString());
				for (int i = 0; i < values.size(); i++) {
					ps.setObject(i + 1, values.get(i));
				}
				ResultSet rs = ps.executeQuery();
				return rs.next() ? rs.getString(1) : null;
			} finally {
				conn.close();
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
