/*
 * Holds one header cell of a report table: an id string plus level, sequence, span, sort and
 * parent fields, each set and read on its own through plain accessors. The int fields start at 0
 * and the String fields at null until set. Nothing here links the parent id to the parent name or
 * checks the span values.
 */
package com.valbetor.sunrpt.entity;

/**
 * Title: 此类用来定义报表表头单元格
 */
public class Head {
	private String prtuId;//由表格id和位置id组合的唯一id 如"t1_12_2"表示表格t1的位于12行第2列
	private int thLevel;
	private String thSeq;
	private String thName;//表头显示文本
	private int thColspan;
	private int thRowspan;
	/**
	 * Kept as an int beside the String thSeq; they are separate values, and setting one leaves the
	 * other unchanged.
	 */
	private int thSortId;
	private int thId;
	private int thParentId;
	private String thParentName;
	
	
	public String getPrtuId() {
		return prtuId;
	}
	public void setPrtuId(String prtuId) {
		this.prtuId = prtuId;
	}	
	
	public int getThLevel() {
		return thLevel;
	}
	public void setThLevel(int thLevel) {
		this.thLevel = thLevel;
	}
	public String getThSeq() {
		return thSeq;
	}
	public void setThSeq(String thSeq) {
		this.thSeq = thSeq;
	}
	public String getThName() {
		return thName;
	}
	public void setThName(String thName) {
		this.thName = thName;
	}
	public int getThColspan() {
		return thColspan;
	}
	public void setThColspan(int thColspan) {
		this.thColspan = thColspan;
	}
	public int getThRowspan() {
		return thRowspan;
	}
	public void setThRowspan(int thRowspan) {
		this.thRowspan = thRowspan;
	}

	public int getThSortId() {
		return thSortId;
	}
	public void setThSortId(int thSortId) {
		this.thSortId = thSortId;
	}
	public int getThId() {
		return thId;
	}
	public void setThId(int thId) {
		this.thId = thId;
	}
	public int getThParentId() {
		return thParentId;
	}
	public void setThParentId(int thParentId) {
		this.thParentId = thParentId;
	}
	public String getThParentName() {
		return thParentName;
	}
	public void setThParentName(String thParentName) {
		this.thParentName = thParentName;
	}
	
	
	
}
