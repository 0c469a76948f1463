/*
 * Runs one page of a report export as a task. It pages the report SQL through MyBatis, rewrites
 * each row's values for display, and writes the rows to an .xlsx file whose path and name it
 * returns. call() sets the page number from the constructor's page index, queries with
 * queryDataByRo, and formats with fmtRecordEle or fmtItemRecordEle according to the base info's
 * tab type. It then hands the rows to downloadRpt. The lsum/sum helpers add an in-memory total row
 * and a SQL SUM row, and they change the shared RptSqlObject while doing so.
 */
package com.valbetor.sunrpt.report;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.db.CommonDao;
import com.valbetor.jraf.db.RowBoundsExt;
import com.valbetor.jraf.util.DatetimeUtil;
import com.valbetor.jraf.util.StringUtil;
import com.valbetor.sunrpt.entity.BaseInfo;
import com.valbetor.sunrpt.entity.Head;
import com.valbetor.sunrpt.entity.Property;
import com.valbetor.sunrpt.entity.RptSqlObject;
import com.valbetor.sunrpt.util.SunrptUtil;
import com.valbetor.tags.common.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.jdom.JDOMException;

public class ReportExportCallable implements Callable<Map<String, Object>> {

	/**
	 * Tab type codes that call() compares with BaseInfo.getTabtype(): 1 selects fmtRecordEle and 2
	 * selects fmtItemRecordEle.
	 */
	public String RPT_TABTYPE_DATA = "1";
	public String RPT_TABTYPE_ITEM = "2";

	String sql = null;
	RptSqlObject rptSqlObject = null;
	List<Property> propertyList = null;
	BaseInfo baseInfo = null;
	List<Head> expReportHeaderList = null;

	CommonDao commonDao = null;
	String dataDate = null;
	/**
	 * Page index from the pool: -1 means the export fits in one file; otherwise it is the 1-based
	 * file number, which also becomes the filename suffix.
	 */
	int index = -1;
	int pageSize = -1;

	/**
	 * Set at the start of call(). queryDataByRo needs it to compute the row offset, so queries
	 * must run after call() has begun.
	 */
	int pageNo = -1;
	
	/**
	 * Dictionaries for S-type column formats: the outer key is the parameter after S:, and the
	 * inner map turns a raw value's text into display text.
	 */
	HashMap<String, HashMap<String, String>> knpDict;

	public ReportExportCallable(String dataDate, int pageIndex, CommonDao commonDao, String sql, int pageSize, RptSqlObject rptSqlObject, List<Property> propertyList, BaseInfo baseInfo, List<Head> expReportHeaderList, HashMap<String, HashMap<String, String>> knpDict) {
			this.sql = sql;
			this.rptSqlObject = rptSqlObject;
			this.propertyList = propertyList;
			this.baseInfo = baseInfo;
			this.expReportHeaderList = expReportHeaderList;
			this.commonDao = commonDao;
			this.dataDate = dataDate;
			this.index = pageIndex;
			this.pageSize = pageSize;
			this.knpDict = knpDict;
	}

	@Override
	public Map<String, Object> call() throws Exception {
		// -1 maps to page 1, so a single-file export reads the first pageSize rows; index 3 with
		// pageSize 40000 reads from offset 80000.
		if (-1 == index) {
			this.pageNo = 1;
		} else {
			this.pageNo = index;
		}
		
		System.out.println("线程"+this.index+"查询开始"+DatetimeUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
		List<Map<String, Object>> showDataList = queryDataByRo(rptSqlObject, sql);
		System.out.println("线程"+this.index+"查询结束"+DatetimeUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
		
		// Any tab type other than the two codes leaves the rows exactly as queried.
		if (this.RPT_TABTYPE_DATA.equals(this.baseInfo.getTabtype())) {
			showDataList = fmtRecordEle(propertyList, showDataList, rptSqlObject.getFunctionCols());
		} else if (this.RPT_TABTYPE_ITEM.equals(this.baseInfo.getTabtype())) {
			showDataList = fmtItemRecordEle(propertyList, showDataList);
		}

		System.out.println("线程"+this.index+"开始导出文件"+new Date());
		// 导出列表
		String filenameSuffix = dataDate;
		// Only multi-file exports get a numbered suffix. For example, index 2 turns dataDate into
		// dataDate followed by _2, which keeps part files distinct before they are zipped.
		if (index > -1) {
			filenameSuffix += "_" + index;
		}
		Map<String, Object> fileMap = downloadRpt(filenameSuffix, baseInfo, expReportHeaderList, propertyList, showDataList);
		showDataList = null;
		
		return fileMap;
	}

	/**
	 * 处理展示lsum和sum计算汇总
	 * 
	 * @param showDataList
	 * @param corpcode
	 */
	private void dealLsumAndSum(List<Map<String, Object>> showDataList, String corpcode) throws Exception {
		// 获取sum类型保存到数组
		List<String> lsumList = getSumTypeList(propertyList, "lsum");
		// lsum columns are totalled in memory over the rows already on this page, while sum
		// columns get their totals from a separate SQL query.
		List<String> sumList = getSumTypeList(propertyList, "sum");

		if (!lsumList.isEmpty()) {
			List<Map<String, Object>> lsumDataList = new ArrayList<Map<String, Object>>();
			// The lsum row is appended only after it is formatted the same way as the data rows.
			lsumDataList.add(createLsumElement(showDataList, lsumList, "expLsum"));
			//lsum也需要处理输出格式
			showDataList.addAll(fmtRecordEle(propertyList, lsumDataList, rptSqlObject.getFunctionCols()));
		}

		if (!sumList.isEmpty()) {
			String sumcolumns = this.createSumColumnsForItem(sumList);
			// Rewrites the shared RptSqlObject so the regenerated SQL selects only the SUM
			// columns, with no grouping or ordering; later users of the same object see these
			// changes.
			rptSqlObject.setColumns(sumcolumns.toUpperCase());
			rptSqlObject.setGroupByStr(null);
			rptSqlObject.setOrderlist(null);

			String sumSQL = ReportExport.createRptSql(rptSqlObject).toString();
			// queryDataByRo applies this task's paging to the sum query as well.
			List<Map<String, Object>> sumDataList = queryDataByRo(rptSqlObject, sumSQL);
			sumDataList = fmtRecordEle(propertyList, sumDataList, rptSqlObject.getFunctionCols());

			showDataList.addAll(sumDataList);
		}
	}

	/**
	 * Returns an empty list without querying when the object has no fromdata. Otherwise the SQL is
	 * passed as the script parameter of a generic paged statement with offset (pageNo - 1) *
	 * pageSize and limit pageSize.
	 */
	private List<Map<String, Object>> queryDataByRo(RptSqlObject ro, String sql) throws JDOMException, BimisException {
		List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
		if (!StringUtil.isObjNullOrEmpty(ro.getFromdata())) {

			Map<String, Object> paraMap = ro.getParaMap();
			if (null == paraMap) {
				paraMap = new HashMap<String, Object>();
			}

			// When the RptSqlObject already has a parameter map, the script entry goes into that
			// map and stays there after the call.
			paraMap.put("script", sql);
			RowBoundsExt rb = new RowBoundsExt((this.pageNo - 1) * this.pageSize, this.pageSize);
			resultList = commonDao.getSqlSession().selectList("com.valbetor.sunrpt.mybatis.public.report.query_script_listPage", paraMap, rb);
		}
		return resultList;
	}

	/**
	 * Rewrites each row in place for the data layout and returns the same list. Step one turns
	 * each Property into a column key: KPI fields become k plus the resolved field name, GETNA
	 * fields become func_ plus the first GETNA argument, and others become the trimmed lower-case
	 * fldsna. Step two reads each key upper-cased from the row and stores the display value back.
	 */
	private List<Map<String, Object>> fmtRecordEle(List<Property> propertyList, List<Map<String, Object>> dataList, Map<String, String> functionColMap) {
		// step1.get info
		int colNum = propertyList.size();
		String[] showdata = new String[colNum];
		String[] showdatafmt = new String[colNum];
		for (int z = 0; z < colNum; z++) {
			Property pro = propertyList.get(z);
			String fldsna = pro.getFldsna();
			String fldsnafmt = pro.getColfomat();
			if (StringUtils.contains(fldsna, "KPINA(") || StringUtils.contains(fldsna, "KPICODE(")) {
				String kpicode = pro.getFlysna();
				showdata[z] = "k" + SunrptUtil.getRealFlysNa(kpicode).toLowerCase();
			}else if (StringUtils.contains(fldsna, "GETNA(")) {
				String dictinfo = fldsna.substring(fldsna.indexOf("(") + 1, fldsna.lastIndexOf(")"));
				String[] dicts = dictinfo.split(",");
				showdata[z] = "func_"+dicts[0];	
			}  else {
				showdata[z] = fldsna.trim().toLowerCase();
			}
			showdatafmt[z] = fldsnafmt;
		}
		// step2.handle data fmt
		try {
			for (Map<String, Object> dataMap : dataList) {
				for (int z = 0; z < showdata.length; z++) {
					String eleName = showdata[z].toUpperCase();
					Object showdatatemp = null;
					// A FUNC_ column is a dictionary lookup only when functionColMap holds a GETNA
					// expression for it. With at least four arguments, argument 1 is the table, 2
					// the code column and 3 the name field. The code is read from the row under
					// FUNC_ plus argument 0, and a missing code becomes the text null through
					// string concatenation.
					if (eleName.startsWith("FUNC_") && functionColMap.containsKey(eleName)
							&& StringUtils.contains(functionColMap.get(eleName), "GETNA(")) {
						String funcEleName = functionColMap.get(eleName);
						String dictinfo = funcEleName.substring(
								funcEleName.indexOf("(") + 1,
								funcEleName.lastIndexOf(")"));
						String[] dictinfos = dictinfo.split(",");
						if (dictinfos.length > 3) {
							String tablname = dictinfos[1];
							String column = dictinfos[2];
							String fieldName = dictinfos[3];
							String colValue = dataMap.get("FUNC_"+dictinfos[0].toUpperCase())+""; 
							showdatatemp = queryNameByCode(tablname,fieldName,column,colValue);
						}
						// The result is stored under the key from SunrptUtil.parseGetNa, not under
						// the FUNC_ key. With fewer than four arguments, that key gets the --
						// placeholder.
						eleName = SunrptUtil.parseGetNa(dictinfos[0]);
					} else {
						showdatatemp = dataMap.get(showdata[z].toUpperCase()); // KPI
						// data
					}

					Object newdateE = null;
					String datafmt = showdatafmt[z];
					// Empty values always show as --. Otherwise the colfomat text before the colon
					// picks the rule: D formats a date using the text after the colon as the
					// pattern, S looks the value up in knpDict under that text, and N, M or any
					// other type keep the value.
					if (!StringUtil.isObjNullOrEmpty(showdatatemp)) {
						if (!StringUtil.isObjNullOrEmpty(datafmt) && datafmt.indexOf(":") > -1) {
							String fmttp = datafmt.substring(0, datafmt.indexOf(":"));
							String parastr = datafmt.substring(datafmt.indexOf(":") + 1);
							if ("D".equals(fmttp)) {
								newdateE = Util.formatDate(showdatatemp, "date", parastr);
							} else if ("N".equals(fmttp)) {
								newdateE = showdatatemp;
							}else if ("M".equals(fmttp)) {
								newdateE = showdatatemp;
							}else if ("S".equals(fmttp)) {
								// An S parameter absent from knpDict throws here. The catch below
								// then stops formatting all remaining cells, and rows already
								// processed keep their converted values.
								newdateE = this.knpDict.get(parastr).get(showdatatemp.toString());
							}	else {
								newdateE = showdatatemp;
							}	
						} else {
							newdateE = showdatatemp;
						}	
					} else {
						newdateE = "--";
					}
					dataMap.put(eleName, newdateE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataList;
	}
	/**
	 * Item-layout counterpart of fmtRecordEle. It uses the same KPI mapping, but GETNA expressions
	 * stay in the column key and are parsed per row, and empty values are kept as they are instead
	 * of becoming --.
	 */
	private List<Map<String, Object>> fmtItemRecordEle(List<Property> propertyList, List<Map<String, Object>> dataList) {
		// step1.get info
		int colNum = propertyList.size();
		String[] showdata = new String[colNum];
		String[] showdatafmt = new String[colNum];
		for (int z = 0; z < colNum; z++) {
			Property pro = propertyList.get(z);
			String fldsna = pro.getFldsna();
			String fldsnafmt = pro.getColfomat();
			if (StringUtils.contains(fldsna, "KPINA(") || StringUtils.contains(fldsna, "KPICODE(")) {
				String kpicode = pro.getFlysna();
				showdata[z] = "k" + SunrptUtil.getRealFlysNa(kpicode).toLowerCase();
			} else {
				showdata[z] = fldsna.trim().toLowerCase();
			}
			showdatafmt[z] = fldsnafmt;
		}
		// step2.handle data fmt
		try {
			for (Map<String, Object> dataMap : dataList) {
				for (int z = 0; z < showdata.length; z++) {
					String eleName = showdata[z].toUpperCase();
					Object showdatatemp = null;
					// The key is upper-cased, so the GETNA table, column and name-field arguments
					// reach queryNameByCode upper-cased, while the code is read from the row under
					// argument 0 lower-cased.
					if (StringUtils.contains(eleName, "GETNA(")) {
						String dictinfo = eleName.substring(eleName.indexOf("(") + 1, eleName.lastIndexOf(")"));
						if (dictinfo.split(",").length > 3) {
							String tablname = dictinfo.split(",")[1];
							String column = dictinfo.split(",")[2];
							String fieldName = dictinfo.split(",")[3];
							String code = dictinfo.split(",")[0].toLowerCase();
							String colValue = dataMap.get(code) + "";
							showdatatemp = queryNameByCode(tablname, fieldName, column, colValue);
						}
						eleName = SunrptUtil.parseGetNa(dictinfo.split(",")[0]);
					} else {
						String code = showdata[z].toUpperCase();
						showdatatemp = dataMap.get(code); // KPI data
					}

					Object newdateE = null;
					String datafmt = showdatafmt[z];
					// Values pass through unchanged when they are empty, when there is no format,
					// or when the format has no colon.
					if (StringUtil.isObjNullOrEmpty(showdatatemp) || StringUtil.isObjNullOrEmpty(datafmt) || datafmt.indexOf(":") == -1) {
						newdateE = showdatatemp;
					} else {
						String fmttp = datafmt.substring(0, datafmt.indexOf(":"));
						String parastr = datafmt.substring(datafmt.indexOf(":") + 1);
						if ("D".equals(fmttp)) {// 格式化时间
							newdateE = Util.formatDate(showdatatemp, "date", parastr);
						} else if ("N".equals(fmttp)) {// 格式化数字
							newdateE = showdatatemp;
						} else if ("M".equals(fmttp)) {
							newdateE = showdatatemp;
						}else if ("S".equals(fmttp)) {
							newdateE = this.knpDict.get(parastr).get(showdatatemp.toString());
						} else {
							newdateE = showdatatemp;
						}
					}
					dataMap.put(eleName, newdateE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataList;
	}
	/***
	 * 根据代码值查询名称
	 * 
	 * @param tablname
	 *            维度表名称
	 * @param colValue
	 *            代码值
	 * @return
	 */
	public Object queryNameByCode(String tablname, String fieldName, String column, Object colValue) {
		// Starts from the code, so the code itself is returned if the query throws; a query that
		// finds no row yields null instead.
		Object descname = colValue;
		try {
			Map<String, Object> paramap = new HashMap<String, Object>();
			paramap.put("tablename", tablname);
			paramap.put("fieldName", fieldName);
			paramap.put("colnum", column);
			paramap.put("codeValue", colValue);
			descname = commonDao.getSqlSession().selectOne("com.valbetor.sunrpt.mybatis.public.report.report_queryNameByCode", paramap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return descname;
	}

	/**
	 * 下载文件
	 * 
	 * @param headerList
	 * @param propertyList
	 * @param showDataList
	 */
	private Map<String, Object> downloadRpt(String filenameSuffix, BaseInfo baseInfo, List<Head> headerList, List<Property> propertyList, List<Map<String, Object>> showDataList) throws Exception {
		// Title plus suffix plus .xlsx is both the workbook name passed to RptExcelExport and the
		// fileName returned.
		String filename = baseInfo.getTitle() + filenameSuffix + ".xlsx";
		RptExcelExport rpt = new RptExcelExport();
		String excelfilename = rpt.exportExcel(filename, baseInfo, headerList, propertyList, showDataList);
		// Two passes turn every slash and backslash into the platform separator: first each /
		// becomes a backslash, then each backslash becomes File.separator.
		excelfilename = excelfilename.replace("/", "\\");
		excelfilename = excelfilename.replace("\\", File.separator);
		
		// ReportExportPool reads filePath from this map when it zips several parts, and it returns
		// the map unchanged for a single part.
		Map<String, Object> rstMap = new HashMap<String, Object>();
		rstMap.put("filePath", excelfilename);
		rstMap.put("fileName", filename);
		return rstMap;
	}

	/***
	 * 获取维度列表中配置为sun 的列表列表
	 * 
	 * @param expReportPropertyList
	 * @param counttype
	 * @return
	 */
	private List<String> getSumTypeList(List<Property> expReportPropertyList, String counttype) {
		// Property.sum may hold several tags separated by |, so lsum|sum puts the column in both
		// lists. GETNA columns are named by their first argument and KPI columns by K plus the
		// resolved name, and every name is lower-cased. A tag repeated in one sum string adds the
		// column twice.
		List<String> list = new ArrayList<String>();
		for (Property p : expReportPropertyList) {
			String sumstr = p.getSum();
			if (!StringUtil.isObjNullOrEmpty(sumstr)) {
				String[] sumTypeArr = sumstr.split("\\|");
				for (String tp : sumTypeArr) {
					if (counttype.equals(tp)) {
						String column = p.getFldsna();
						if (column.indexOf("GETNA(") > -1) {
							String dictinfo = column.substring(column.indexOf("(") + 1, column.lastIndexOf(")"));
							column = dictinfo.split(",")[0];
						} else if (StringUtils.contains(column, "KPINA(") || StringUtils.contains(column, "KPICODE(")) {
							String realcol = p.getFlysna();
							column = "K" + SunrptUtil.getRealFlysNa(realcol);
						}
						list.add(column.toLowerCase());
					}
				}
			}
		}
		return list;
	}

	/**
	 * 返回值含有lsum元素
	 * 
	 * @param showDataList
	 *            结果集
	 * @param lsumlist
	 *            lsum元数集合
	 * return
	 */
	private Map<String, Object> createLsumElement(List<Map<String, Object>> showDataList, List<String> lsumlist, String elename) {
		// The first row carrying a key seeds it: lsum keys with numeric text keep that value,
		// non-numeric ones get 0, and other keys get null. Later numeric values are added as
		// doubles and stored back as text, so 3 then 4.5 gives the string 7.5; later non-numeric
		// values are skipped. Keys must match the lsum names exactly, case included.
		Map<String, Object> map = new HashMap<String, Object>();
		for (Map<String, Object> dataMap : showDataList) {
			for (String key : dataMap.keySet()) {
				if (!map.containsKey(key)) {

					if (lsumlist.contains(key)) {
						if (StringUtil.isNumber(dataMap.get(key) + "")) {
							map.put(key, dataMap.get(key));
						} else {
							map.put(key, 0);
						}
					} else {
						map.put(key, null);
					}

				} else {
					if (lsumlist.contains(key)) {
						if (StringUtil.isNumber(dataMap.get(key) + "")) {
							Double vl = Double.parseDouble(dataMap.get(key) + "");
							Double sumval = Double.parseDouble(map.get(key) + "") + vl;
							map.put(key, sumval.toString());
						}
					}
				}
			}
		}
		return map;
	}

	/**
	 * 生成SUM 返回的count集合
	 * 
	 * @param sumList
	 * @return
	 */
	private String createSumColumnsForItem(List<String> sumList) {
		// For [a, b] this builds sum(a) 'a', sum(b) 'b', so each total is aliased to its column
		// name. An empty list gives an empty string.
		StringBuffer sb = new StringBuffer();
		for (String column : sumList) {
			if (sb.length() == 0) {
				sb.append("sum(" + column + ") '" + column + "'");
			} else {
				sb.append(", sum(" + column + ") '" + column + "'");
			}
		}
		return sb.toString();
	}

}
