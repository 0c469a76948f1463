/*
 * Holds one ORDER BY term, whose text comes from toString and whose place in a sorted list comes
 * from ordernum; hide is stored for callers and read by neither method.
 */
package com.valbetor.sunrpt.entity;

/**
 * 报表排序信息：排序列、排序序号、排序方式（ASC/DESC），隐藏排序的列不加表名前缀。
 * 按排序序号排序，toString 为 ORDER BY 的一项。
 */
public class RptOrderInfo implements Comparable<RptOrderInfo> {
	private String ordercol;
	private int ordernum;
	private String ordertype;
	private boolean hide;

	public String getOrdercol() {
		return ordercol;
	}

	public void setOrdercol(String ordercol) {
		this.ordercol = ordercol;
	}

	public int getOrdernum() {
		return ordernum;
	}

	public void setOrdernum(int ordernum) {
		this.ordernum = ordernum;
	}

	public String getOrdertype() {
		return ordertype;
	}

	public void setOrdertype(String ordertype) {
		this.ordertype = ordertype;
	}

	public boolean isHide() {
		return hide;
	}

	public void setHide(boolean hide) {
		this.hide = hide;
	}

	public int compareTo(RptOrderInfo o) {
		// Sorts ascending by ordernum: terms numbered 2 and 1 sort as 1, 2, and equal numbers
		// compare as equal.
		return ordernum - o.ordernum;
	}

	public String toString() {
		return ordercol + " " + ordertype;
	}
}
