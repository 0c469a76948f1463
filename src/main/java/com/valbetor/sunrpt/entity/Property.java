/*
 * Describes one value shown in a report: where it comes from (table name, field name and alias),
 * and how it is labelled, formatted, checked, summed, linked, ordered and grouped, plus its money
 * type. Several settings come in pairs of a code field and a matching _cn field. Each setter
 * writes only its own field, so a caller changing one half of a pair must also set the other to
 * keep them in step. Only dspsort is numeric.
 */
package com.valbetor.sunrpt.entity;

/**
 * Description：报表通用属性定义对象
 */
public class Property {
	private String  rptuId;      //表格内唯一标识ID(表格id+行+列)
	private int dspsort;      //展示顺序
	private String  tablna;        //值所在表名
	private String  fldsna;        //值所在字段名称
	private String  flysna;        //值字段别名
	private String  fldchn;        //值的中文描述
	private String  flddpn;        //显示值的中文列别名
	private String  colfomat;     //值格式化方法
	private String  colfomat_cn;     //值格式化方法描述
	private String  prodesc;       //关键字关联描述
	private String  colcond;       //条件告警设定
	private String  colcond_cn;       //条件告警设定
	/**
	 * Held as text; this class does no summing itself.
	 */
	private String  sum;    //数据合计设定
	private String  sum_cn;    //数据合计设定
	private String  qual_rule;    //内置校验规则
	private String aherf_info;    //导航描述
	private String aherf_info_cn;    //导航描述
	private String order_info;    //排序描述
	private String order_info_cn;    //排序描述
	private String group_info;    //分组描述
	private String money_type;    //金额类型
	
	/**
	 * Explicit no-argument constructor that sets nothing, so dspsort starts at 0 and every String
	 * field at null.
	 */
	public Property() {		
		
	}
	
	public String getRptuId() {
		return rptuId;
	}
	
	public void setRptuId(String rptuId) {
		this.rptuId = rptuId;
	}
	
	/**
	 * Returns 0 for a property whose order was never set, and that cannot be told apart from an
	 * explicit order of 0.
	 */
	public int getDspsort() {
		return dspsort;
	}
	
	/**
	 * Any int is accepted, including negatives, and this class does not check that display orders
	 * are unique across properties.
	 */
	public void setDspsort(int dspsort) {
		this.dspsort = dspsort;
	}
	
	public String getTablna() {
		return tablna;
	}
	
	public void setTablna(String tablna) {
		this.tablna = tablna;
	}
	
	public String getFldsna() {
		return fldsna;
	}
	
	public void setFldsna(String fldsna) {
		this.fldsna = fldsna;
	}
	
	public String getFlysna() {
		return flysna;
	}
	
	public void setFlysna(String flysna) {
		this.flysna = flysna;
	}
	
	public String getFldchn() {
		return fldchn;
	}
	
	public void setFldchn(String fldchn) {
		this.fldchn = fldchn;
	}
	
	public String getFlddpn() {
		return flddpn;
	}
	
	public void setFlddpn(String flddpn) {
		this.flddpn = flddpn;
	}
	
	public String getProdesc() {
		return prodesc;
	}
	
	public void setProdesc(String prodesc) {
		this.prodesc = prodesc;
	}
	
	public String getColcond() {
		return colcond;
	}
	
	public void setColcond(String colcond) {
		this.colcond = colcond;
	}
	
	/**
	 * Unlike the format, condition, sum, link and order settings, qual_rule has no _cn partner.
	 */
	public String getQual_rule() {
		return qual_rule;
	}
	
	public void setQual_rule(String qual_rule) {
		this.qual_rule = qual_rule;
	}
	
	public String getColfomat() {
		return colfomat;
	}
	
	public void setColfomat(String colfomat) {
		this.colfomat = colfomat;
	}
	
	public String getSum() {
		return sum;
	}
	
	public void setSum(String sum) {
		this.sum = sum;
	}

	public String getAherf_info() {
		return aherf_info;
	}

	public void setAherf_info(String aherf_info) {
		this.aherf_info = aherf_info;
	}

	public String getColfomat_cn() {
		return colfomat_cn;
	}

	public void setColfomat_cn(String colfomat_cn) {
		this.colfomat_cn = colfomat_cn;
	}

	public String getColcond_cn() {
		return colcond_cn;
	}

	public void setColcond_cn(String colcond_cn) {
		this.colcond_cn = colcond_cn;
	}

	public String getSum_cn() {
		return sum_cn;
	}

	public void setSum_cn(String sum_cn) {
		this.sum_cn = sum_cn;
	}

	public String getAherf_info_cn() {
		return aherf_info_cn;
	}

	public void setAherf_info_cn(String aherf_info_cn) {
		this.aherf_info_cn = aherf_info_cn;
	}

	public String getOrder_info() {
		return order_info;
	}

	public void setOrder_info(String order_info) {
		this.order_info = order_info;
	}

	public String getOrder_info_cn() {
		return order_info_cn;
	}

	public void setOrder_info_cn(String order_info_cn) {
		this.order_info_cn = order_info_cn;
	}

	public String getGroup_info() {
		return group_info;
	}

	public void setGroup_info(String group_info) {
		this.group_info = group_info;
	}

	/**
	 * The money type is stored as free text, and no set of allowed values is enforced here.
	 */
	public String getMoney_type() {
		return money_type;
	}

	public void setMoney_type(String money_type) {
		this.money_type = money_type;
	}	
}
