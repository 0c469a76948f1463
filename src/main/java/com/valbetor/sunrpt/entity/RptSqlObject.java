/*
 * Holds the parts of a report query as separate values: column list, from clause, filters, left
 * and inner join strings, group-by string and query table. It also holds parameters as both a list
 * and a map, an order list, a column-to-table map, function columns and a JDOM page-info element.
 * Only functionCols starts non-null, as an empty HashMap; every other field is null until its
 * setter runs. Getters hand back the held references, not copies, so changing a returned list or
 * map changes this object's state.
 */
package com.valbetor.sunrpt.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class RptSqlObject {
    private String ispage;
    private String columns;
    private String fromdata;
    private String filters;
    /**
     * Typed as ArrayList<?>, so readers get its elements as Object, and nothing but null can be
     * added through this reference.
     */
    private ArrayList<?> paralist;
    private Map<String,Object> paraMap;
    private List<RptOrderInfo> orderlist;
    private Element pageInfo;
    private String datavw;
    private String groupByStr;
    private String leftjoinStr;
    private String innerjoinStr;
    private String querytab;
    private Map<String,String> colTabMap;
    /**
     * Initialized here so getFunctionCols returns a usable empty map by default; setFunctionCols
     * can still replace it, including with null.
     */
    private Map<String, String> functionCols = new HashMap<String, String>();
    
	public String getIspage() {
		return ispage;
	}
	public void setIspage(String ispage) {
		this.ispage = ispage;
	}
	public String getColumns() {
		return columns;
	}
	public void setColumns(String columns) {
		this.columns = columns;
	}
	public String getFromdata() {
		return fromdata;
	}
	public void setFromdata(String fromdata) {
		this.fromdata = fromdata;
	}
	public String getFilters() {
		return filters;
	}
	public void setFilters(String filters) {
		this.filters = filters;
	}
	public List<RptOrderInfo> getOrderlist() {
		return orderlist;
	}
	public void setOrderlist(List<RptOrderInfo> orderlist) {
		this.orderlist = orderlist;
	}
	public Element getPageInfo() {
		return pageInfo;
	}
	public void setPageInfo(Element pageInfo) {
		this.pageInfo = pageInfo;
	}
	public ArrayList<?> getParalist() {
		return paralist;
	}
	public void setParalist(ArrayList<?> paralist) {
		this.paralist = paralist;
	}
	public void setDatavw(String datavw) {
		this.datavw = datavw;
	}
	public String getDatavw() {
		return datavw;
	}
	public String getGroupByStr() {
		return groupByStr;
	}
	public void setGroupByStr(String groupByStr) {
		this.groupByStr = groupByStr;
	}
	public String getLeftjoinStr() {
		return leftjoinStr;
	}
	public void setLeftjoinStr(String leftjoinStr) {
		this.leftjoinStr = leftjoinStr;
	}
	public void setQuerytab(String querytab) {
		this.querytab = querytab;
	}
	public String getQuerytab() {
		return querytab;
	}
	public String getInnerjoinStr() {
		return innerjoinStr;
	}
	public void setInnerjoinStr(String innerjoinStr) {
		this.innerjoinStr = innerjoinStr;
	}
	public Map<String, String> getColTabMap() {
		return colTabMap;
	}
	public void setColTabMap(Map<String, String> colTabMap) {
		this.colTabMap = colTabMap;
	}
	public Map<String, String> getFunctionCols() {
		return functionCols;
	}
	public void setFunctionCols(Map<String, String> functionCols) {
		this.functionCols = functionCols;
	}
	public Map<String, Object> getParaMap() {
		return paraMap;
	}
	public void setParaMap(Map<String, Object> paraMap) {
		this.paraMap = paraMap;
	}
	
   
}
