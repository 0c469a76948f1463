package com.valbetor.jraf.db;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.services.JrafSession;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionManager;
import org.jdom.Element;

/**
 * 平台 CommonDao 的替身（stand-in）：按 mapper 中的语句名经 MyBatis 访问数据库。
 * 会话为 SqlSessionManager：未开启事务时每次调用自动提交，可供多线程同时使用；
 * beginTransaction 在当前线程开启事务，直到 commitTransaction 或 rollBack。
 */
public class CommonDao {
	private final SqlSessionManager sqlSession;

	public CommonDao(JrafSession session) {
		this.sqlSession = session.getSqlSessionManager();
	}

	public SqlSession getSqlSession() {
		return sqlSession;
	}

	public void beginTransaction() {
		if (!sqlSession.isManagedSessionStarted()) {
			sqlSession.startManagedSession();
		}
	}

	public void commitTransaction() {
		sqlSession.commit();
		sqlSession.close();
	}

	public void rollBack() {
		if (sqlSession.isManagedSessionStarted()) {
			sqlSession.rollback();
			sqlSession.close();
		}
	}

	@SuppressWarnings("rawtypes")
	public List queryByNamedSqlForList(String sqlId, Object param) throws BimisException {
		try {
			return sqlSession.selectList(sqlId, param);
		} catch (RuntimeException e) {
			throw new BimisException(e);
		}
	}

	public int insertByNamedSql(String sqlId, Object param) throws BimisException {
		try {
			return sqlSession.insert(sqlId, param);
		} catch (RuntimeException e) {
			throw new BimisException(e);
		}
	}

	public int deleteByNamedSql(String sqlId, Object param) throws BimisException {
		try {
			return sqlSession.delete(sqlId, param);
		} catch (RuntimeException e) {
			throw new BimisException(e);
		}
	}

	/** 查询结果为 Data 元素，每行一个 Record，子元素名与 SQL 给出的列名相同。 */
	public Element queryByNamedSql(String sqlId, Object param) {
		Element data = new Element("Data");
		for (Object row : sqlSession.selectList(sqlId, param)) {
			data.addContent(PlatformDao.toRecord((Map<?, ?>) row, false));
		}
		return data;
	}

	/**
	 * 分页查询：取 pageInfo 中 PageSize、PageNo 指定的一页，子元素名为小写列名，
	 * 另附 PageInfo（RecordCount、PageSize、PageNo、PageCount）。
	 */
	public Element queryByNamedSqlWithPage(String sqlId, Element pageInfo, Object param) {
		List<Object> rows = sqlSession.selectList(sqlId, param);
		int pageSize = Integer.parseInt(pageInfo.getChildText("PageSize"));
		int pageNo = Integer.parseInt(pageInfo.getChildText("PageNo"));
		int pageCount = (rows.size() + pageSize - 1) / pageSize;
		Element data = new Element("Data");
		for (int i = (pageNo - 1) * pageSize; i < rows.size() && i < pageNo * pageSize; i++) {
			data.addContent(PlatformDao.toRecord((Map<?, ?>) rows.get(i), true));
		}
		Element page = new Element("PageInfo");
		page.addContent(new Element("RecordCount").setText(String.valueOf(rows.size())));
		page.addContent(new Element("PageSize").setText(String.valueOf(pageSize)));
		page.addContent(new Element("PageNo").setText(String.valueOf(pageNo)));
		page.addContent(new Element("PageCount").setText(String.valueOf(pageCount)));
		data.addContent(page);
		return data;
	}
}
