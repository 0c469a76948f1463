package com.valbetor.jraf.db;

import org.apache.ibatis.session.RowBounds;

/**
 * 平台 RowBoundsExt 的替身（stand-in）：按起始行与行数取一页，由 MyBatis 的 RowBounds 完成。
 */
public class RowBoundsExt extends RowBounds {
	public RowBoundsExt(int offset, int limit) {
		super(offset, limit);
	}
}
