package com.valbetor.jraf.security;

import com.valbetor.jraf.services.BimisUser;
import com.valbetor.jraf.services.JrafSession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 平台 UserAuthenticator 的替身（stand-in），不是登录服务：不校验密码，signIn 按用户代码
 * 从 PCMC_USER、PCMC_DEPT 读出用户，作为当前线程（当前请求）的登录用户。
 */
public class UserAuthenticator {
	private static final ThreadLocal<UserAuthenticator> CURRENT = new ThreadLocal<UserAuthenticator>();
	private final BimisUser user;

	private UserAuthenticator(BimisUser user) {
		this.user = user;
	}

	public static UserAuthenticator signIn(String usercode) throws SQLException {
		Connection conn = JrafSession.getCurrentRootSession().getConnection();
		try {
			PreparedStatement ps = conn.prepareStatement("SELECT U.USERID, U.USERCODE, U.USERNAME, U.DEPTID, D.DEPTCODE, U.AREA_NO, U.CORPCODE"
					+ " FROM PCMC_USER U INNER JOIN PCMC_DEPT D ON U.DEPTID = D.DEPTID WHERE U.USERCODE = ?");
			ps.setString(1, usercode);
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				throw new SQLException("没有用户 " + usercode);
			}
			UserAuthenticator auth = new UserAuthenticator(new BimisUser(rs.getLong(1), rs.getString(2), rs.getString(3),
					rs.getLong(4), rs.getString(5), rs.getString(6), rs.getString(7)));
			CURRENT.set(auth);
			return auth;
		} finally {
			conn.close();
		}
	}

	public static UserAuthenticator getAuthenticator() {
		return CURRENT.get();
	}

	public static UserAuthenticator currentAuthenticator() {
		return CURRENT.get();
	}

	public BimisUser getUser() {
		return user;
	}
}
