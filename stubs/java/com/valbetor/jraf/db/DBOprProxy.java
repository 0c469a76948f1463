package com.valbetor.jraf.db;

import com.valbetor.jraf.services.JrafSession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * 平台 DBOprProxy 的替身（stand-in）：命名序列的下一个值，序列保存在表 PCMC_SEQUENCE 中，
 * 新序列从 1 开始。
 */
public class DBOprProxy {
	public static long getNextSequenceNumber(String seqName) {
		try {
			Connection conn = JrafSession.getCurrentRootSession().getConnection();
			try {
				PreparedStatement ps = conn.prepareStatement("INSERT INTO PCMC_SEQUENCE (SEQNAME, SEQVAL) VALUES (?, LAST_INSERT_ID(1))"
						+ " ON DUPLICATE KEY UPDATE SEQVAL = LAST_INSERT_ID(SEQVAL + 1)");
				ps.setString(1, seqName);
				ps.executeUpdate();
				ResultSet rs = conn.createStatement().executeQuery("SELECT LAST_INSERT_ID()");
				rs.next();
				return rs.getLong(1);
			} finally {
				conn.close();
			}
		} catch (Exception e) {
			throw new IllegalStateException("取序列 " + seqName + " 失败", e);
		}
	}
}
