package com.valbetor.jraf.services;

import com.valbetor.jraf.db.PlatformDao;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.session.SqlSessionManager;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;

/**
 * 平台 JrafSession 的替身（stand-in）：持有数据库（MariaDB）的连接池与 MyBatis 会话，
 * 加载本模块的 mapper。连接设置取系统属性 sunrpt.db.host/port/name/user/password，
 * 或环境变量 SUNRPT_DB_HOST/PORT/NAME/USER/PASSWORD，默认 127.0.0.1:3306/sunrpt。
 */
public class JrafSession {
	private static JrafSession rootSession;
	private final PooledDataSource dataSource;
	private final SqlSessionManager sqlSessionManager;

	private JrafSession() {
		String url = "jdbc:mariadb://" + setting("host", "127.0.0.1") + ":" + setting("port", "3306") + "/"
				+ setting("name", "sunrpt");
		dataSource = new PooledDataSource("org.mariadb.jdbc.Driver", url, setting("user", "sunrpt"),
				setting("password", "sunrpt"));
		Configuration configuration = new Configuration(new Environment("sunrpt", new JdbcTransactionFactory(), dataSource));
		configuration.setCallSettersOnNulls(true);
		configuration.setReturnInstanceForEmptyRow(true);
		InputStream mapper = JrafSession.class.getClassLoader().getResourceAsStream("sunrpt-report-mapper.xml");
		new XMLMapperBuilder(mapper, configuration, "sunrpt-report-mapper.xml", configuration.getSqlFragments()).parse();
		sqlSessionManager = SqlSessionManager.newInstance(new SqlSessionFactoryBuilder().build(configuration));
	}

	private static String setting(String name, String defaultValue) {
		String value = System.getProperty("sunrpt.db." + name);
		if (value == null) {
			value = System.getenv("SUNRPT_DB_" + name.toUpperCase());
		}
		return value == null ? defaultValue : value;
	}

	public static synchronized JrafSession getCurrentRootSession() {
		if (rootSession == null) {
			rootSession = new JrafSession();
		}
		return rootSession;
	}

	/** 子会话与根会话共用同一个数据库。 */
	public JrafSession getSubSession(String name) {
		return this;
	}

	public PlatformDao getPdao() {
		return new PlatformDao(this);
	}

	public SqlSessionManager getSqlSessionManager() {
		return sqlSessionManager;
	}

	public Connection getConnection() throws SQLException {
		return dataSource.getConnection();
	}
}
