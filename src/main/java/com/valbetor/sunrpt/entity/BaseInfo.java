/*
 * Mutable holder for descriptive settings of one report table. Every field is a String that starts
 * as null, and each setter stores its argument as given, with no check or conversion, so callers
 * read back exactly what they set.
 */
package com.valbetor.sunrpt.entity;

/**
 * Title:这里定义报表表格的基础信息描述对象
 */
public class BaseInfo {
	
	private String datasrcid;
	private String  title;//附加标题
	private String  tabtype;//表格类型
	private String  typena;//存储过程名
	private String tabtype_cn;//表格类型
  
    private String  bala_rule;//平衡规则
    private String tab;
    private String datavw;//数据来源视图
    
    //分页信息字段
    private String ispage;//是否使用分页显示
  
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getTabtype() {
		return tabtype;
	}
	public void setTabtype(String tabtype) {
		this.tabtype = tabtype;
	}
	public String getBala_rule() {
		return bala_rule;
	}
	public void setBala_rule(String bala_rule) {
		this.bala_rule = bala_rule;
	}
	public String getTab() {
		return tab;
	}
	public void setTab(String tab) {
		this.tab = tab;
	}
	public String getDatasrcid() {
		return datasrcid;
	}
	public void setDatasrcid(String datasrcid) {
		this.datasrcid = datasrcid;
	}
	public String getDatavw() {
		return datavw;
	}
	public void setDatavw(String datavw) {
		this.datavw = datavw;
	}
	public String getTabtype_cn() {
		return tabtype_cn;
	}
	public void setTabtype_cn(String tabtype_cn) {
		this.tabtype_cn = tabtype_cn;
	}
	public String getTypena() {
		return typena;
	}
	public void setTypena(String typena) {
		this.typena = typena;
	}
	/**
	 * The paging flag is text rather than a boolean, so how its value is read is left to the code
	 * that reads it; null means it was never set.
	 */
	public String getIspage() {
		return ispage;
	}
	public void setIspage(String ispage) {
		this.ispage = ispage;
	}
	

}
