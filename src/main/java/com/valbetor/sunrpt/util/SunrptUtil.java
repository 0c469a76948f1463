/*
 * Turns a report's query-condition properties and the request's values into an SQL filter string,
 * and provides helpers for field names, sort settings, number and date text, and Excel format
 * patterns. Two builders do the filter work. createQueryFilter writes positional ? markers and a
 * bind list kept in the same order. createQueryFilterParaMap writes named #{key} markers and fills
 * a map. Both first call checkReqIsNull. Then, for each property, getRealNa resolves the field
 * name, the colcond text is split into a type, format, required flag and operator, and getTabCol
 * qualifies the column.
 */
package com.valbetor.sunrpt.util;

import com.valbetor.jraf.util.PkgUtil;
import com.valbetor.jraf.util.StringUtil;
import com.valbetor.sunrpt.entity.BaseInfo;
import com.valbetor.sunrpt.entity.Property;
import com.valbetor.sunrpt.entity.RptOrderInfo;
import com.valbetor.sunrpt.entity.RptSqlObject;

import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jdom.Element;
import org.jdom.JDOMException;

public class SunrptUtil {
	public static final String RPT_FUNCTION_GETNA = "GETNA(";
	public static final String RPT_FUNCTION_KPINA = "KPINA(";
	public static final String RPT_FUNCTION_KPICODE = "KPICODE(";

	/**
	 * 创建查询条件
	 *
	 * @param preq
	 *            请求数据
	 * @param colcondlist
	 *            含查询条件的字段列表
	 * @param colTabMap
	 *            字段与表的对应关系
	 * @return 含过滤条件及绑定参数的对象
	 */
	public static RptSqlObject createQueryFilter(PkgUtil preq,
			List<Property> colcondlist, Map<String, String> colTabMap) {
		// The result carries the filter text plus the values the caller must bind, in the same
		// order as the ? markers.
		RptSqlObject rof = new RptSqlObject();
		StringBuffer filters = new StringBuffer();
		ArrayList<Object> bindlist = new ArrayList<Object>();
		try {

			// The value is true when every required condition has input. Otherwise one missing
			// field switches the whole report to an always-false filter instead of an unfiltered
			// query.
			boolean isReqNotNull = checkReqIsNull(preq, colcondlist);
			if (!isReqNotNull) { // 查询条件有必输项未输入，过滤条件为1=2(过滤掉所有记录)
				rof.setFilters(" 1 = 2 ");
				return rof;
			}

			boolean isFirst =true; // 首次条件未用 AND
			for (Property p : colcondlist) {
				String fldsna = getRealNa(p);
				String colcond = p.getColcond();
				// This drops the first two characters and the last one. The rest is split on
				// "_@_". For example, an inner part of "dt_@_yyyy-MM-dd" gives
				// ["dt","yyyy-MM-dd"]: index 0 is the input type, 1 its format or size, 2 the
				// required flag and 4 the operator.
				colcond = colcond.substring(2, colcond.length() - 1);
				String[] paraArr = colcond.split("_@_");

				// The operator defaults to "=" and is taken from the fifth part only when exactly
				// five parts exist.
				String dimetp = "=";
				if (paraArr.length == 5) {
					dimetp = paraArr[4];
				}

				// Because && binds tighter than ||, this matches a field that has a plain value,
				// or a bwdt/bwtx range where either the _1 or the _2 end has one.
				if (!StringUtil.isObjNullOrEmpty(preq.getReqDataStr(fldsna))
						|| ("bwdt".equalsIgnoreCase(paraArr[0]) || "bwtx"
								.equalsIgnoreCase(paraArr[0]))
						&& (!StringUtil.isObjNullOrEmpty(preq
								.getReqDataStr(fldsna + "_1")) || !StringUtil
								.isObjNullOrEmpty(preq.getReqDataStr(fldsna
										+ "_2")))) { // 如果录入查询条件
					// isFirst goes false only after a condition is written, so fields without
					// input never add a leading AND.
					if (!isFirst) {
						filters.append(" AND ");
					}
					String column = getTabCol(fldsna, colTabMap);
					// The date is parsed with the configured pattern and bound as a java.sql.Date,
					// so the driver compares it as a date rather than text.
					if ("dt".equals(paraArr[0])) { // 日期
						String fldsvl = preq.getReqDataStr(fldsna);
						String filterValue = String.format(" %s %s ? ",
								column, dimetp);
						filters.append(filterValue);
						SimpleDateFormat sdf = new SimpleDateFormat(paraArr[1]);
						// A parse failure jumps to the catch at the end, which throws it to the caller.
						Date paradt = new java.sql.Date(sdf.parse(fldsvl)
								.getTime());
						bindlist.add(paradt);
					} else if ("text".equalsIgnoreCase(paraArr[0])) {
						// texttype="dt_@_yyyy" 日期
						// texttype="text_@_20" 文本框
						String fldsvl = preq.getReqDataStr(fldsna);
						if ("LIKE".equalsIgnoreCase(dimetp)
								|| "NOT LIKE".equalsIgnoreCase(dimetp)) {
							// For a LIKE operator the value is wrapped for a contains-match, e.g.
							// "abc" becomes "%abc%".
							fldsvl = "%" + fldsvl + "%";
						}
						String filterValue = String.format(" %s %s ? ",
								column, dimetp);
						filters.append(filterValue);
						bindlist.add(fldsvl);
					} else if ("select".equalsIgnoreCase(paraArr[0])) {
						String fldsvl = preq.getReqDataStr(fldsna);
						String filterValue = String.format(" %s %s ? ",
								column, dimetp);
						filters.append(filterValue);
						bindlist.add(fldsvl);
					} else if ("bwtx".equalsIgnoreCase(paraArr[0])) {
						// texttype="bwtx_@_20" 起止文本
						String t1 = preq.getReqDataStr(fldsna + "_1");
						String t2 = preq.getReqDataStr(fldsna + "_2");
						SimpleDateFormat sdf = new SimpleDateFormat(paraArr[1]);
						boolean flag = false; // 是否已拼接过 起始值
						if (!StringUtil.isObjNullOrEmpty(t1)) {
							String filterValue = String.format(
									" %s >= ? ", column);
							filters.append(filterValue);
							// Range bounds are bound as floats. A non-numeric bound throws and
							// surfaces as IllegalArgumentException.
							bindlist.add(Float.parseFloat(t1));
							flag = true;
						}

						if (!StringUtil.isObjNullOrEmpty(t2)) {
							// Either end may be absent, e.g. only _2 set gives just "col <= ?".
							// AND joins the two ends only when both are present.
							if (flag) {
								filters.append(" AND ");
							}
							String filterValue = String.format(
									" %s <= ? ", column);
							filters.append(filterValue);
							bindlist.add(Float.parseFloat(t2));
						}
					} else if ("checkbox".equalsIgnoreCase(paraArr[0])) {
						// texttype="checkbox_@_n_@_选项A_@_选项B_@_选项c" (复选框：n个checkbox名称)
						List<String> list = preq.getReqDataTexts(fldsna);
						// Each checked value gets its own marker, e.g. ["A","B"] yields "?,?" and
						// appends A and B to the bind list.
						String lastvl = bindPlaceholders(list, bindlist);
						filters.append(column + " in ( " + lastvl + " ) ");
					} else if ("dialog".equalsIgnoreCase(paraArr[0])) {
						// 弹出框，可多选，值以逗号分隔
						String diastr = preq.getReqDataStr(fldsna); 
						// The dialog value is a comma-separated list, e.g. "01,02" becomes two
						// placeholders bound as "01" and "02".
						String[] strArr = diastr.split(",");
						String fldsvl = bindPlaceholders(Arrays.asList(strArr), bindlist);
						filters.append(column + " in ( " + fldsvl + " ) ");
					} else if ("bwdt".equalsIgnoreCase(paraArr[0])) { // 起止日期
						String dt1 = preq.getReqDataStr(fldsna + "_1");
						String dt2 = preq.getReqDataStr(fldsna + "_2");
						SimpleDateFormat sdf = new SimpleDateFormat(paraArr[1]);
						boolean flag = false; // 是否已拼接过 起始日期
						if (!StringUtil.isObjNullOrEmpty(dt1)) {
							String filterValue = String.format(
									" %s >= ? ", column);
							filters.append(filterValue);
							// Each date end is parsed with the same pattern from paraArr[1] before
							// binding.
							Date paradt1 = new java.sql.Date(sdf.parse(dt1)
									.getTime());
							bindlist.add(paradt1);
							flag = true;
						}

						if (!StringUtil.isObjNullOrEmpty(dt2)) {
							if (flag) {
								filters.append(" AND ");
							}
							String filterValue = String.format(
									" %s <= ? ", column);
							filters.append(filterValue);
							Date paradt2 = new java.sql.Date(sdf.parse(dt2)
									.getTime());
							bindlist.add(paradt2);
						}
					}
					isFirst = false; // 首次筛选条件过滤搞完了
				}
			}

		} catch (Exception e) {
			// Any parse or format failure in the loop is rethrown unchecked with the original as
			// cause, so no partial filter is returned.
			throw new IllegalArgumentException(e);
		}

		// The bind list order matches the ? order, because each branch appends its marker text and
		// adds its value in the same step.
		rof.setParalist(bindlist);
		rof.setFilters(filters.toString());

		return rof;
	}

	/**
	 * Builds the same filter as createQueryFilter but with named markers. Keys are the field name,
	 * the field name plus _1/_2 for range ends, and the field name plus _0, _1… for multi-value
	 * lists. Two properties with the same field name write to the same key, so the later value
	 * wins.
	 */
	public static RptSqlObject createQueryFilterParaMap(PkgUtil preq,
			List<Property> colcondlist, Map<String, String> colTabMap, BaseInfo baseInfo) {
		RptSqlObject rof = new RptSqlObject();
		StringBuffer filters = new StringBuffer();
		Map<String, Object> paraMap = new HashMap<String, Object>();
		try {

			boolean isReqNotNull = checkReqIsNull(preq, colcondlist);
			if (!isReqNotNull) { // 查询条件有必输项未输入，过滤条件为1=2(过滤掉所有记录)
				rof.setFilters(" 1 = 2 ");
				// The early exit still sets an empty map, so callers always receive a non-null
				// parameter map from this method.
				rof.setParaMap(paraMap);
				return rof;
			}

			boolean isFirst =true; // 首次条件未用 AND
			for (Property p : colcondlist) {
				String fldsna = getRealNa(p);
				//表类型为2时，不将DATA_DATE当做过滤条件拼接
				if(SunRptConstant.TABLE_TYPE_ITEM.equals(baseInfo.getTabtype()) && fldsna.equalsIgnoreCase("DATA_DATE")){
					continue;
				}
				String colcond = p.getColcond();
				colcond = colcond.substring(2, colcond.length() - 1);
				String[] paraArr = colcond.split("_@_");

				String dimetp = "=";
				if (paraArr.length == 5) {
					dimetp = paraArr[4];
				}

				if (!StringUtil.isObjNullOrEmpty(preq.getReqDataStr(fldsna))
						|| ("bwdt".equalsIgnoreCase(paraArr[0]) || "bwtx"
								.equalsIgnoreCase(paraArr[0]))
						&& (!StringUtil.isObjNullOrEmpty(preq
								.getReqDataStr(fldsna + "_1")) || !StringUtil
								.isObjNullOrEmpty(preq.getReqDataStr(fldsna
										+ "_2")))) { // 如果录入查询条件
					if (!isFirst) {
						filters.append(" AND ");
					}
					String column = getTabCol(fldsna, colTabMap);
					if ("dt".equals(paraArr[0])) { // 日期
						String fldsvl = preq.getReqDataStr(fldsna);
						// No space is inserted before the marker, e.g. column T.DT and operator
						// ">=" give "T.DT >=#{DT}".
						filters.append(column + " " + dimetp + "#{" + fldsna +"}");
						SimpleDateFormat sdf = new SimpleDateFormat(paraArr[1]);
						Date paradt = new java.sql.Date(sdf.parse(fldsvl)
								.getTime());
						paraMap.put(fldsna, paradt);
						
					} else if ("text".equalsIgnoreCase(paraArr[0])) {
						// texttype="dt_@_yyyy" 日期
						// texttype="text_@_20" 文本框
						String fldsvl = preq.getReqDataStr(fldsna);
						// Text values are URL-decoded as UTF-8 before any % wrapping, so "%25" in
						// the request becomes a literal "%".
						fldsvl = URLDecoder.decode(fldsvl, "UTF-8");
						filters.append(column + " " + dimetp + "#{" + fldsna +"}");
						if ("LIKE".equalsIgnoreCase(dimetp)
								|| "NOT LIKE".equalsIgnoreCase(dimetp)) {
							fldsvl = "%" + fldsvl + "%";
						}
						paraMap.put(fldsna, fldsvl);
					} else if ("select".equalsIgnoreCase(paraArr[0])) {
						String fldsvl = preq.getReqDataStr(fldsna);
						// select conditions here always use "=", ignoring any configured operator.
						filters.append(column + " = #{" + fldsna +"}");
						paraMap.put(fldsna, fldsvl);
					} else if ("bwtx".equalsIgnoreCase(paraArr[0])) {
						// texttype="bwtx_@_20" 起止文本
						String t1 = preq.getReqDataStr(fldsna + "_1");
						String t2 = preq.getReqDataStr(fldsna + "_2");
						SimpleDateFormat sdf = new SimpleDateFormat(paraArr[1]);
						boolean flag = false; // 是否已拼接过 起始值
						if (!StringUtil.isObjNullOrEmpty(t1)) {
							filters.append(column + " >=   #{" + fldsna + "_1}");
							// Range ends are stored under separate keys, e.g. AMT_1 and AMT_2, so
							// both bounds can be bound at once.
							paraMap.put(fldsna + "_1", Float.parseFloat(t1));
							flag = true;
						}

						if (!StringUtil.isObjNullOrEmpty(t2)) {
							if (flag) {
								filters.append(" AND ");
							}
							filters.append(column + " <=  #{" + fldsna + "_2}");
							paraMap.put(fldsna + "_2", Float.parseFloat(t2));
						}
					} else if ("checkbox".equalsIgnoreCase(paraArr[0])) {
						// texttype="checkbox_@_n_@_选项A_@_选项B_@_选项c" (复选框：n个checkbox名称)
						List<String> list = preq.getReqDataTexts(fldsna);
						String lastvl = bindParaNames(fldsna, list, paraMap);
						filters.append(column + " in ( " + lastvl + " ) ");
					} else if ("dialog".equalsIgnoreCase(paraArr[0])) {
						// 弹出框，可多选，值以逗号分隔
						String diastr = preq.getReqDataStr(fldsna); 
						String[] strArr = diastr.split(",");
						String fldsvl = bindParaNames(fldsna, Arrays.asList(strArr), paraMap);
						filters.append(column + " in ( " + fldsvl + " ) ");
					} else if ("bwdt".equalsIgnoreCase(paraArr[0])) { // 起止日期
						String dt1 = preq.getReqDataStr(fldsna + "_1");
						String dt2 = preq.getReqDataStr(fldsna + "_2");
						SimpleDateFormat sdf = new SimpleDateFormat(paraArr[1]);
						boolean flag = false; // 是否已拼接过 起始日期
						if (!StringUtil.isObjNullOrEmpty(dt1)) {
							filters.append(column  + " >=  #{" + fldsna + "_1}");
							Date paradt1 = new java.sql.Date(sdf.parse(dt1)
									.getTime());
							paraMap.put(fldsna + "_1", paradt1);
							flag = true;
						}

						if (!StringUtil.isObjNullOrEmpty(dt2)) {
							if (flag) {
								filters.append(" AND ");
							}
							filters.append(column  + " <=  #{" + fldsna + "_2}");
							Date paradt2 = new java.sql.Date(sdf.parse(dt2)
									.getTime());
							paraMap.put(fldsna + "_2", paradt2);
						}
					}
					isFirst = false; // 首次筛选条件过滤搞完了
				}
			}

		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}

		rof.setParaMap(paraMap);
		rof.setFilters(filters.toString());

		return rof;
	}	
	
	/**
	 * Qualifies a field with its table: with {"AMT":"t2","mainTable":"t1"}, AMT gives "t2.AMT" and
	 * NAME gives "t1.NAME". With an empty map, or no mainTable entry, the bare name is returned.
	 */
	private static String getTabCol(String fldsna, Map<String, String> colTabMap) {
		if (!StringUtil.isObjNullOrEmpty(colTabMap)) {
			if (colTabMap.containsKey(fldsna)) {
				return colTabMap.get(fldsna) + "." + fldsna;
			} else {
				String mainTable = colTabMap.get("mainTable");
				if (!StringUtil.isNullOrEmpty(mainTable)) {
					return mainTable + "." + fldsna;
				}
			}

		}
		return fldsna;
	}

	/**
	 * Returns true unless a required condition lacks input, stopping at the first missing one. A
	 * condition counts as required only when it has at least four parts and part 2 equals
	 * QUERYCOND_ISREQ.
	 */
	private static boolean checkReqIsNull(PkgUtil preq,
			List<Property> colcondlist) {
		boolean isReqNotNull = true;
		try {
			for (Property p : colcondlist) {
				String colcond = p.getColcond();
				colcond = colcond.substring(2, colcond.length() - 1);
				if (!StringUtil.isNullOrEmpty(colcond)) {
					String[] paraArr = colcond.split("_@_");
					String fldsna = getRealNa(p);
					// xml中 如果regulation=“1”(必输项)
					if (paraArr.length > 3 && SunRptConstant.QUERYCOND_ISREQ.equals(paraArr[2])) {
						if ("bwdt".equalsIgnoreCase(paraArr[0])
								|| "bwtx".equalsIgnoreCase(paraArr[0])) {
							// For range types either end satisfies the requirement. Only both ends
							// empty fails.
							if (StringUtil.isObjNullOrEmpty(preq
									.getReqDataStr(fldsna + "_1"))
									&& StringUtil.isObjNullOrEmpty(preq
											.getReqDataStr(fldsna + "_2"))) {
								isReqNotNull = false;
								break;
							}
						} else {
							if (StringUtil.isObjNullOrEmpty(preq
									.getReqDataStr(fldsna))) {
								isReqNotNull = false;
								break;
							}
						}
					}
				}
			}

		} catch (JDOMException e) {
			// After the exception is printed, the flag keeps whatever value it had reached, so the
			// check passes if nothing was missing up to that point.
			e.printStackTrace();
		}
		return isReqNotNull;
	}
	
	/**
	 * Resolves the name used for request keys and columns. For "GETNA(ORG_NO,)", the cut ends one
	 * character before the last ")", giving "ORG_NO" before the comma split. For KPINA(/KPICODE(
	 * it uses the flysna code, e.g. "KPICODE(kpi_zhmc)" becomes "KKPI_ZHMC". These contains checks
	 * are case-sensitive.
	 */
	private static String getRealNa(Property p) {
		String fldsna = p.getFldsna();
		if (StringUtils.contains(fldsna, RPT_FUNCTION_GETNA)) { //FUNCTION(xxxx,)
			//如果字段名为FUNCTION(xxxx,)形式,真正字段名应为xxxx
			fldsna = fldsna.substring(fldsna.indexOf("(")+1, fldsna.lastIndexOf(")") -1);
			fldsna = fldsna.split(",")[0];
		}
		if (StringUtils.contains(fldsna, RPT_FUNCTION_KPINA) || StringUtils.contains(fldsna, RPT_FUNCTION_KPICODE)) { //FUNCTION(xxxx)
			//如果字段名为FUNCTION(xxxx)形式,真正字段名应为K + xxxx(大写)
			//如KPI_ZHMC --> KKPI_ZHMC
			String flysna = p.getFlysna();
			fldsna = "K" +  getRealFlysNa(flysna).toUpperCase();
		}
		return fldsna;
	}
	
	/**
	 * Returns the text inside KPICODE(...), or the input unchanged when that marker is absent.
	 * StringUtils.contains is null-safe, so null passes through.
	 */
	public static String getRealFlysNa(String flysna) {
		/*
		 * flysna字段中KPICODE转换
		 */
		if (StringUtils.contains(flysna, RPT_FUNCTION_KPICODE)) { //FUNCTION(xxxx)
			//如果字段名为FUNCTION(xxxx)形式,真正字段名应为xxxx
			flysna = flysna.substring(flysna.indexOf("(")+1, flysna.lastIndexOf(")"));
		}
		return flysna;
	}

	/*
	 * 日期加减，输出格式化结果
	 */
	public static String addDayFmt(Date dt, int addDay) {
		Calendar cd = Calendar.getInstance();
		cd.setTime(dt);
		// Adding to DAY_OF_YEAR rolls over month and year boundaries, and a negative addDay
		// subtracts. The result uses the default time zone.
		cd.add(Calendar.DAY_OF_YEAR, addDay);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date enddt = cd.getTime();
		return sdf.format(enddt);
	}

	/**
	 * Reports whether the value holds any of six $…$ variable tokens. A null value throws
	 * NullPointerException.
	 */
	public static boolean isContainVariable(String fldsvl) {
		if (fldsvl.contains("$AREA_NO$")
				|| fldsvl.contains("$CURRENT_USER$")
				|| fldsvl.contains("$CURRENT_DEPT$")
				|| fldsvl.contains("$SYS_DATE$")				
				|| fldsvl.contains("$DATA_DATE$")
				|| fldsvl.contains("$DATA_DATE_ORG$")) {
			return true;
		} else {
			return false;
		}
	}

	/*
	 * 将list转换成字符串
	 */
	public static String list2String(List<String> list) {
		String str = "";
		if (list != null && !list.isEmpty()) {
			for (String s : list) {
				// Each value is quoted with inner single quotes doubled, e.g. ["a","O'K"] becomes
				// "'a','O''K'". A null element is written as 'null'.
				str = str + "\'" + escapeSql(s) + "\',";
			}
			// This drops the trailing comma. A null or empty list skips the loop and returns "".
			str = str.substring(0, str.length() - 1);
		}
		return str;
	}

	/*
	 * 转义SQL字符串字面量中的单引号
	 */
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/*
	 * 为列表中的每个值生成 ? 占位符，并按顺序加入绑定参数
	 */
	private static String bindPlaceholders(List<String> list, List<Object> bindlist) {
		StringBuffer sb = new StringBuffer();
		if (list != null) {
			for (String s : list) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append("?");
				bindlist.add(s);
			}
		}
		return sb.toString();
	}

	/*
	 * 为列表中的每个值生成 #{name_i} 参数，并放入参数Map
	 */
	private static String bindParaNames(String name, List<String> list, Map<String, Object> paraMap) {
		StringBuffer sb = new StringBuffer();
		if (list != null) {
			int i = 0;
			for (String s : list) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				String key = name + "_" + i;
				sb.append("#{" + key + "}");
				paraMap.put(key, s);
				i++;
			}
		}
		return sb.toString();
	}

	/**
	 * Copies the text of the four paging children into a new PageInfo element in a fixed order:
	 * RecordCount, PageSize, PageNo, PageCount.
	 */
	public static Element createPageInfoElement(Element pageInfo) {
		Element pageE=new Element("PageInfo");
		Element RecordCountE=new Element("RecordCount");
		RecordCountE.setText(pageInfo.getChildText("RecordCount"));
		Element PageSizeE=new Element("PageSize");
		PageSizeE.setText(pageInfo.getChildText("PageSize"));
		Element PageNoE=new Element("PageNo");
		PageNoE.setText(pageInfo.getChildText("PageNo"));
		Element PageCountE=new Element("PageCount");
		PageCountE.setText(pageInfo.getChildText("PageCount"));
		pageE.addContent(RecordCountE);
		pageE.addContent(PageSizeE);
		pageE.addContent(PageNoE);
		pageE.addContent(PageCountE);
		return pageE;
	}
	
	/*
	 * 金额：千分位，保留 len 位小数
	 */
	public static String formatMoney(String s,int len){
		if (s !=null) {
			if (s.length()>=1 && !s.equals("null")) {
				// Builds a grouping pattern with len decimal zeros, e.g. "1234.5" with len 2 gives
				// "1,234.50". With len 0, DecimalFormat's default half-even rounding gives
				// "1,234". Null, empty or "null" input gives "". Non-numeric input throws.
				String formatStr = "#,##0";  
				double num = Double.parseDouble(s);   
				if ( len > 0) {
					StringBuffer buff = new StringBuffer();
					for (int i = 0; i < len; i++) {
						buff.append("0");
					}
					formatStr = formatStr +"."+buff.toString();
				}
				NumberFormat formater = new DecimalFormat(formatStr);  
				return formater.format(num);					
			}else{
				return "";
			}
		}else{
			return "";
		}
	}
	
	/**
	 * 按保留小数位数格式化数值
	 * 
	 * @param parastr
	 *            保留的小数位数
	 * @return 格式化结果
	 */
	public static String rptformatNum(String parastr, String showdatatemp) {
		if (showdatatemp != null && !showdatatemp.equals("")&& !showdatatemp.equals("null")) {
			int len = Integer.parseInt(parastr);
			if (len >= 0) {
				StringBuffer bf = new StringBuffer();
				// The pattern has len decimals: 0 gives "0", 1 gives "0.0", 3 gives "0.000". So
				// ("2","3.14159") returns "3.14". A negative count returns the value unformatted.
				if (len == 0) {
					bf.append("0");
				} else {
					for (int n = 0; n < len; n++) {
						if (n == 0) {
							bf.append("0.0");
						} else {
							bf.append("0");

						}
					}
				}
				DecimalFormat df = new DecimalFormat(bf.toString());
				showdatatemp = df.format(Double.parseDouble(showdatatemp));
			}
			return showdatatemp;
		} else {
			return "";
		}
	}
	
	/**
	 * Any "(" in the name yields the marker "GETNA_ERROR". Otherwise "_GETNA" is appended, e.g.
	 * ORG_NO becomes ORG_NO_GETNA.
	 */
	public static String parseGetNa(String paraname){
		if(paraname.indexOf("(")>-1){
			return "GETNA_ERROR";
		}else{
			return paraname+"_GETNA";
		}
	}
	
	public static List<RptOrderInfo> createOrderInfo(List<Property> orderlist) {
		List<RptOrderInfo> odiflist = new ArrayList<RptOrderInfo>();
		for (Property p : orderlist) {
			RptOrderInfo roi = new RptOrderInfo();
			String orderInfo = p.getOrder_info();
			
			// The comma-separated text between the first "(" and first ")" holds the order number,
			// the order type and, for HIDE_ORDER, a sort column. For example,
			// "HIDE_ORDER(2,DESC,SORT_COL)" gives number 2, type DESC, column SORT_COL, hidden.
			orderInfo = orderInfo.substring(orderInfo.indexOf("(") + 1, orderInfo.indexOf(")"));
			String[] infoArr = orderInfo.split(",");

			String colcd = p.getFldsna().toUpperCase();
			// colcd is upper-cased first, so lower-case function names also match. The KPI branch
			// takes the code inside flysna's KPICODE(...) as "K" + its upper case, the column's name.
			if (StringUtils.contains(colcd, RPT_FUNCTION_KPINA) || StringUtils.contains(colcd, RPT_FUNCTION_KPICODE)) {
				colcd = p.getFlysna();
				colcd = colcd.substring(colcd.indexOf("(")+1, colcd.lastIndexOf(")"));
				colcd = "K" + colcd.toUpperCase();
			}
			
			if (StringUtils.contains(colcd, RPT_FUNCTION_GETNA)) {
				// GETNA is resolved on the upper-cased name, so the resulting column is upper case
				// as well.
				colcd = colcd.substring(colcd.indexOf("(")+1, colcd.lastIndexOf(")") -1);
				colcd = colcd.split(",")[0];
			}

			//判断	order_info为 “HIDE_ORDER(排序列编号,排序字段A,排序字段B)”类型
			if (p.getOrder_info().startsWith("HIDE_ORDER") && infoArr.length == 3) {
				roi.setOrdercol(infoArr[2]);
				roi.setHide(true);
			} else {
				roi.setOrdercol(colcd); 
				roi.setHide(false);
			}
			
			roi.setOrdernum(Integer.parseInt(infoArr[0]));
			roi.setOrdertype(infoArr[1]);

			odiflist.add(roi);
		}
		// The list is sorted by RptOrderInfo's natural ordering before it is returned.
		Collections.sort(odiflist);
		return odiflist;
	}

	/**
	 * Maps an operator to a parenthesised label, e.g. ">=" gives "(大于等于)". Matching is exact and
	 * case-sensitive, so "=" and unknown operators return "" without parentheses.
	 */
	public static String getDimetpDictName(String dimetp) {
		String dimena = "";
		if ("<".equals(dimetp)) {
			dimena = "小于";
		} else if ("<=".equals(dimetp)) {
			dimena = "小于等于";
		} else if ("<>".equals(dimetp)) {
			dimena = "不等于";
		} else if (">".equals(dimetp)) {
			dimena = "大于";
		} else if (">=".equals(dimetp)) {
			dimena = "大于等于";
		} else if ("LIKE".equals(dimetp)) {
			dimena = "模糊匹配";
		} else if ("NOT LIKE".equals(dimetp)) {
			dimena = "模糊不匹配";
		}
		if (!StringUtil.isNullOrEmpty(dimena)) {
			dimena = "(" + dimena + ")";
		}
		return dimena;
	}
	
	public static String getExcelPercentFormat( String colformat){
		
		String format = "0.00%";
		if(StringUtil.isObjNullOrEmpty(colformat)){
			return format;
		}
		// The digit count follows a colon: "P:2" gives "0.00%", "P:0" gives "0%". No colon, a
		// count that isn't a number, or more than two parts keep "0.00%".
		if(colformat.indexOf(":")>-1){
			String[] strArray = colformat.split(":");
			if( strArray.length == 2){
				try {
					int num = Integer.parseInt(strArray[1]);
					String str0 = "";
					for(int i = 0 ; i < num ; i ++){
						str0 = str0 + "0";
					}
					if(num == 0){
						format = "0%";
					}else{
						format =  "0."+str0 + "%";
					}
					return format;
				} catch (Exception e) {
					return format;
				}
			}else{
				return format;
			}	
		}else{
			return format;
		}
	}
	
	/**
	 * "M:3" gives "#,##0.000" and "M:0" gives "#,##0". A missing or non-numeric count keeps the default.
	 */
	public static String getExcelMoneyFormat( String colformat){
		
		String format = "#,##0.00";
		if(StringUtil.isObjNullOrEmpty(colformat)){
			return format;
		}
		if(colformat.indexOf(":")>-1){
			// "M:3:1" splits into three parts and so keeps the default.
			String[] strArray = colformat.split(":");
			if( strArray.length == 2){
				try {
					int num = Integer.parseInt(strArray[1]);
					String str0 = "";
					for(int i = 0 ; i < num ; i ++){
						str0 = str0 + "0";
					}
					if(num == 0){
						format =  "#,##0";
					}else{
						format =  "#,##0."+str0;
					}
					return format;
				} catch (Exception e) {
					return format;
				}
			}else{
				return format;
			}	
		}else{
			return format;
		}
	}
	
	/**
	 * Returns the integer after the colon, e.g. "P:2" gives 2. "P:" splits into one part because
	 * trailing empty strings are dropped, so it returns null, as does any non-numeric count.
	 */
	public static Integer getFormatNumber( String colformat){
		if(StringUtil.isObjNullOrEmpty(colformat)){
			return null;
		}
		if(colformat.indexOf(":")>-1){
			String[] strArray = colformat.split(":");
			if( strArray.length == 2){
				try {
					int num = Integer.parseInt(strArray[1]);
					return num;
				} catch (Exception e) {
					return null;
				}
			}else{
				return null;
			}	
		}else{
			return null;
		}
	}
	
	/**
	 * Prints "0.00%", the pattern for two percent decimals.
	 */
	public static void main(String[] args){
		String s = "P:2";
		String str = getExcelPercentFormat(s);
		System.out.println(str);
		
		
		
	}
}
