package com.valbetor.jraf.db;

import com.valbetor.jraf.services.JrafSession;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * 平台 PlatformDao 的替身（stand-in）：用 JDBC 执行一条 SQL，? 按位置绑定，
 * 结果为 Data 元素，每行一个 Record，子元素以小写列名命名。
 */
public class PlatformDao {
	private final JrafSession session;
	private String sql;
	private List<?> bindValues;

	public PlatformDao(JrafSession session) {
		this.session = session;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public void setBindValues(List<?> bindValues) {
		this.bindValues = bindValues;
	}

	/** pageSize、pageNo 为 -1 时取全部行。 */
	public Element executeQuerySql(int pageSize, int pageNo) throws SQLException {
		Element data = new Element("Data");
		Connection conn = session.getConnection();
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			if (bindValues != null) {
				for (int i = 0; i < bindValues.size(); i++) {
					ps.setObject(i + 1, bindValues.get(i));
				}
			}
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			int skip = pageSize > 0 && pageNo > 0 ? (pageNo - 1) * pageSize : 0;
			while (rs.next()) {
				if (skip-- > 0) {
					continue;
				}
				Element record = new Element("Record");
				for (int c = 1; c <= md.getColumnCount(); c++) {
					record.addContent(new Element(md.getColumnLabel(c).toLowerCase()).setText(text(rs.getObject(c))));
				}
				data.addContent(record);
				if (pageSize > 0 && data.getChildren().size() == pageSize) {
					break;
				}
			}
		} finally {
			conn.close();
		}
		return data;
	}

	/** 一行数据转为 Record，列名 lowerCase 时转小写。 */
	static Element toRecord(Map<?, ?> row, boolean lowerCase) {
		Element record = new Element("Record");
		for (Map.Entry<?, ?> col : row.entrySet()) {
			String name = col.getKey().toString();
			record.addContent(new Element(lowerCase ? name.toLowerCase() : name).setText(text(col.getValue())));
		}
		return record;
	}

	/** 数据库值的文本：日期为 yyyy-MM-dd（时间戳带时分秒），空值为空串。 */
	static String text(Object value) {
		if (value == null) {
			return "";
		} else if (value instanceof java.sql.Timestamp) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value);
		} else if (value instanceof java.util.Date) {
			return new SimpleDateFormat("yyyy-MM-dd").format(value);
		} else if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		} else if (value instanceof byte[]) {
			return new String((byte[]) value);
		}
		return value.toString();
	}
}
