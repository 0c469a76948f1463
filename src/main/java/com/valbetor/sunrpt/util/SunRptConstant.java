/*
 * Holds the string constants shared by the report-definition parser: Chinese labels as they appear
 * in uploaded sheets, each paired with the code it is converted to, plus section keys and flag
 * values. RptExcelParse matches cells against these labels with equals, so a label must match
 * exactly to get its code.
 */
package com.valbetor.sunrpt.util;

public class SunRptConstant {
	//上传文档的合法性常量：
	public static final String RPT_TITLE = "TITLE";
	public static final String RPT_TABTYPE = "TABTYPE";
	public static final String RPT_HEAD = "HEAD";
	public static final String RPT_HEAD_START = "HEAD_START";
	public static final String RPT_DATA_DESC = "DATA_DESC";
	public static final String RPT_QUERYCOND = "QUERYCOND";
	public static final String RPT_LISTFORMAT = "LISTFORMAT";
	public static final String RPT_SUM = "SUM";
	public static final String RPT_ORDER = "ORDER";
	public static final String RPT_AHERF_INFO = "AHERF_INFO";
	public static final String RPT_QUAL_RULE = "QUAL_RULE";
	public static final String RPT_BALA_RULE = "BALA_RULE";
	public static final String RPT_DATA = "DATA";
	public static final String RPT_TAB = "TAB";
	public static final String RPT_GROUP = "GROUP";
	public static final String RPT_DATAVW = "DATAVW";

	/**
	 * Marks an empty default value in a query condition; parseColcondDefaultVal turns it into
	 * "##".
	 */
	public static final String RPT_NULL = "无";
	/**
	 * A jump flag cell equal to this gives AHREF_YES; any other text gives AHREF_NO.
	 */
	public static final String RPT_IS_YES = "是";
	public static final String RPT_IS_NO = "否";
	//查询条件类型
	public static final String QUERYCOND_TYPE_TEXT_CN = "输入框";
	public static final String QUERYCOND_TYPE_BWTX_CN = "区间输入框";
	public static final String QUERYCOND_TYPE_DIALOG_CN = "弹出框";
	public static final String QUERYCOND_TYPE_DT_CN = "日期控件";
	public static final String QUERYCOND_TYPE_BWDT_CN = "区间日期控件";
	public static final String QUERYCOND_TYPE_SELECT_CN = "下拉框";
	public static final String QUERYCOND_TYPE_CHECKBOX_CN = "复选框";

	//弹出框类型
	public static final String QUERYCOND_FMT_DIA_BRCHNO_CN = "机构";
	public static final String QUERYCOND_FMT_DIA_USER_CN = "人员";

	//是否必填
	public static final String QUERYCOND_NOREQ_CN = "非必填";
	public static final String QUERYCOND_ISREQ_CN = "必填";

	//状语条件条件运算符
	public static final String COND_DIMETP_LESS_CN = "小于";
	public static final String COND_DIMETP_LESSEQ_CN = "小于等于";
	public static final String COND_DIMETP_NOTEQ_CN = "不等于";
	public static final String COND_DIMETP_EQ_CN = "等于";
	public static final String COND_DIMETP_GREAT_CN = "大于";
	public static final String COND_DIMETP_GREATEQ_CN = "大于等于";
	public static final String COND_DIMETP_LIKE_CN = "模糊匹配";
	public static final String COND_DIMETP_NOTLIKE_CN = "模糊不匹配";

	public static final String COND_DIMETP_LESS = "<";
	public static final String COND_DIMETP_LESSEQ = "<=";
	public static final String COND_DIMETP_NOTEQ = "<>";
	/**
	 * "=" is also the operator used when the label is unknown, absent or missing from a four-part
	 * condition.
	 */
	public static final String COND_DIMETP_EQ = "=";
	public static final String COND_DIMETP_GREAT = ">";
	public static final String COND_DIMETP_GREATEQ = ">=";
	public static final String COND_DIMETP_LIKE = "LIKE";
	public static final String COND_DIMETP_NOTLIKE = "NOT LIKE";
	//求和类型
	public static final String SUM_TYPE_SUM_CN = "所有合计";
	public static final String SUM_TYPE_LSUM_CN = "单页小计";
	//列表数据格式
	public static final String LISTFORMAT_D = "D";
	public static final String LISTFORMAT_S = "S";
	public static final String LISTFORMAT_M = "M";
	public static final String LISTFORMAT_N = "N";
	public static final String LISTFORMAT_P = "P";
	//表类型
	public static final String TABLE_TYPE_DATA = "1";
	public static final String TABLE_TYPE_ITEM = "2";
	//查询条件类型
	public static final String QUERYCOND_TYPE_TEXT = "text";
	public static final String QUERYCOND_TYPE_SELECT = "select";
	public static final String QUERYCOND_TYPE_CHECKBOX = "checkbox";
	public static final String QUERYCOND_TYPE_DIALOG = "dialog";
	public static final String QUERYCOND_TYPE_DT = "dt";
	public static final String QUERYCOND_TYPE_BWDT = "bwdt";
	public static final String QUERYCOND_TYPE_BWTX = "bwtx";

	//弹出框类型
	public static final String QUERYCOND_FMT_NULL = "0";
	public static final String QUERYCOND_FMT_DIA_BRCHNO = "brchno";
	public static final String QUERYCOND_FMT_DIA_ITEM = "item";
	public static final String QUERYCOND_FMT_DIA_USER = "user";

	//是否必填
	public static final String QUERYCOND_NOREQ = "0";
	public static final String QUERYCOND_ISREQ = "1";

	//格式
	public static final String LISTDATA_FMT_MONEY = "M";
	public static final String LISTDATA_FMT_SELECT = "S";
	public static final String LISTDATA_FMT_DATE = "D";
	public static final String LISTDATA_FMT_PERCENT = "P";
	//求和标识
	public static final String SUM_NO = "0";
	public static final String SUM_YES = "1";
	//求和类型
	public static final String SUM_TYPE_NULL = "0";
	public static final String SUM_TYPE_SUM = "sum";
	public static final String SUM_TYPE_LSUM = "lsum";
	//跳转报表
	public static final String AHREF_NO = "0";
	public static final String AHREF_YES = "1";

	//跳转参数
	public static final String AHREF_PARA_NO = "0";

}
