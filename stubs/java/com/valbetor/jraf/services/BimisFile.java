package com.valbetor.jraf.services;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 平台 BimisFile 的替身（stand-in）：上传的文件，保存在平台的上传表 PCMC_UPFILE 中。
 */
public class BimisFile {
	private final byte[] data;

	private BimisFile(byte[] data) {
		this.data = data;
	}

	public static BimisFile getInfo(JrafSession session, long fileid) throws SQLException {
		Connection conn = session.getConnection();
		try {
			PreparedStatement ps = conn.prepareStatement("SELECT FILEDATA FROM PCMC_UPFILE WHERE FILEID = ?");
			ps.setLong(1, fileid);
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				throw new SQLException("没有上传文件 " + fileid);
			}
			return new BimisFile(rs.getBytes(1));
		} finally {
			conn.close();
		}
	}

	public InputStream getFileDataAsStream() {
		return new ByteArrayInputStream(data);
	}
}
