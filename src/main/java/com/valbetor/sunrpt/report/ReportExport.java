/*
 * Builds a report's SQL from its stored column settings and the incoming request, then passes that
 * SQL to an Excel exporter. queryRptNew drives the flow. It loads the report's column properties
 * and resolves the default values of its condition columns. It then picks the detail or item
 * builder by the report's table type, renders the statement with createRptSql and hands it, with
 * its bound parameters and the header captions, to ReportExcelUtil. Detail reports select from one
 * table, while item reports join one LEFT JOIN subquery per KPI column onto a manager or
 * department table. The request and the normalized DATA_DATE held on the instance are read
 * throughout, and several helpers read the logged-in user from UserAuthenticator.
 */
package com.valbetor.sunrpt.report;

import com.valbetor.funcpub.util.DeptUserAreaUtil;
import com.valbetor.jraf.db.CommonDao;
import com.valbetor.jraf.security.UserAuthenticator;
import com.valbetor.jraf.services.BimisUser;
import com.valbetor.jraf.services.JrafSession;
import com.valbetor.jraf.util.DatetimeUtil;
import com.valbetor.jraf.util.PkgUtil;
import com.valbetor.jraf.util.StringUtil;
import com.valbetor.sunrpt.entity.BaseInfo;
import com.valbetor.sunrpt.entity.Head;
import com.valbetor.sunrpt.entity.Property;
import com.valbetor.sunrpt.entity.RptOrderInfo;
import com.valbetor.sunrpt.entity.RptSqlObject;
import com.valbetor.sunrpt.util.KnpParamUtil;
import com.valbetor.sunrpt.util.ReportExcelUtil;
import com.valbetor.sunrpt.util.RptExcelParse;
import com.valbetor.sunrpt.util.SunrptUtil;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jdom.Element;
import org.jdom.JDOMException;

public class ReportExport {
	/**
	 * DAO used for every named query and handed on to the exporter.
	 */
	CommonDao commonDao = null;
	/**
	 * Request wrapper that supplies the corp code, user id, paging info and filter values.
	 */
	PkgUtil req = null;
	/**
	 * Business date in yyyy-MM-dd form, set once by the constructor and checked by checkDateStr
	 * before it is put into item-report SQL.
	 */
	String dataDate=null;
	/**
	 * Compared against the report's paging flag; downloads always get ISPAGE_NO.
	 */
	public final static String ISPAGE_YES = "1";
	public final static String ISPAGE_NO = "0";
	/**
	 * Table-type values from BaseInfo.getTabtype that select the detail builder (1) or the item
	 * builder (2).
	 */
	public final static String RPT_TABTYPE_DATA = "1";
	public final static String RPT_TABTYPE_ITEM = "2";
	public ReportExport(CommonDao commonDao, PkgUtil req) throws Exception {
		this.commonDao = commonDao;
		this.req = req;
		// An empty DATA_DATE falls back to today, and slashes become dashes, so a slash-separated
		// year-month-day value also passes the strict yyyy-MM-dd check in checkDateStr later.
		dataDate= req.getReqDataStr("DATA_DATE");
		if(StringUtil.isNullOrEmpty(dataDate)){
			dataDate=DatetimeUtil.formatDate(new Date(), "yyyy-MM-dd");
		}
		if(dataDate.contains("/")){
			dataDate = dataDate.replaceAll("/", "-");
		}
	}

	/**
	 * 按报表配置查询数据并导出Excel
	 * 
	 * @param baseInfo
	 * @param rptuid
	 * @return
	 */
	public Map<String, String> queryRptNew(BaseInfo baseInfo, String rptuid) {
		// Any exception in the steps below is printed and the method returns null, the same result
		// as when baseInfo is null.
		Map<String, String> fileMap = null;
		try {
			if (baseInfo == null) {
				return null;
			}
			//查询标题列名
			List<Property> propertyList = queryPropertyListByRptuid(rptuid);
			//过滤条件列名
			List<Property> colcondlist = createCondList(propertyList);
			// createCondList keeps the same Property objects, so rewriting their condition
			// defaults here also changes propertyList. This must run before createRptSqlObject,
			// which builds its filters from propertyList again.
			colcondlist = setColDefaultVal(colcondlist);

			// Returns null when tabtype is neither 1 nor 2; the next call then throws, and the
			// catch makes the method return null.
			RptSqlObject rptSqlObject = this.createRptSqlObject(baseInfo, propertyList, true, req, rptuid);//所有infoList参数整合
			String nameSql = "com.valbetor.sunrpt.mybatis.public.report.query_script_linked_PageNoCount";
			Map<String, Object> paraMap = rptSqlObject.getParaMap();
			// The rendered statement is passed as the "script" parameter of the named query, while
			// paraMap still carries the values for its #{} placeholders.
			String sql = ReportExport.createRptSql(rptSqlObject).toString();//动态sql
			paraMap.put("script", sql);
			//查询表头
			LinkedHashMap<String, Object> linkedHeadMap = new LinkedHashMap<String, Object>();
			List<HashMap<String, Object>> expReportHeaderMapList = this.queryHeadMapListByRptuid(rptuid);
			// Header captions are keyed COL0, COL1, ... in the order the header query returns
			// them, and the LinkedHashMap keeps that order.
			int index = 0;
			for (HashMap<String, Object> stringObjectHashMap : expReportHeaderMapList) {
				linkedHeadMap.put(String.format("COL%s", index), stringObjectHashMap.get("thName"));
				index++;
			}
			//码表
			HashMap<String, HashMap<String, String>> knpDict = KnpParamUtil.getKnpDict(commonDao, req.getCorpcode());

			//过滤条件列格式
			HashMap<String, String> colFormatMap = this.findColFormat(colcondlist);

			//数据表SQL，Map传参值，结果

			fileMap=ReportExcelUtil.exportExcelForReport(nameSql, paraMap, commonDao, linkedHeadMap,colFormatMap,knpDict);

			//返回fileMap
			return fileMap;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 收集条件列的格式，格式为 "类型:格式"，只保留类型为 S 或 D 的项，key为fldsna
	 *
	 * @param colcondlist
	 * @return
	 */
	public HashMap<String, String> findColFormat(List<Property> colcondlist) {
		// Example: "D:yyyy-MM-dd" and "S:..." are kept under their fldsna, while "N:0.00" or any
		// format with no colon is dropped. Empty formats are skipped.
		HashMap<String, String> formatMap = new HashMap<String, String>();

		for (Property property : colcondlist) {
			String fldsna= property.getFldsna();
			String fldsnafmt= property.getColfomat();

			if (StringUtil.isNullOrEmpty(fldsnafmt)) {
				continue;
			}
			if (fldsnafmt.indexOf(":") > -1) {
				String fmttp = fldsnafmt.substring(0, fldsnafmt.indexOf(":")); //S/D
				if (fmttp.equals("S") || fmttp.equals("D")) {
					formatMap.put(fldsna, fldsnafmt);
				}
			}
		}

		return formatMap;
	}

	/**
	 * 报表图形标题列
	 *
	 * @param rptuid
	 * @return
	 */
	private List<Property> queryPropertyListByRptuid(String rptuid) {
		List<Property> expReportPropertyList = new ArrayList<Property>();
		// The empty list assigned just before is replaced by the query result.
		expReportPropertyList = commonDao.getSqlSession().selectList(
				"com.valbetor.sunrpt.mybatis.public.report.queryPropertyList", rptuid);
		return expReportPropertyList;
	}

	/**
	 * 报表图形表头列
	 *
	 * @param rptuid
	 * @return
	 */
	private List<Head> queryHeadListByRptuid(String rptuid) {
		List<Head> expReportHeaderList = new ArrayList<Head>();
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("rptuid", rptuid);
		param.put("corpcode", this.req.getCorpcode());
		// Uses the same parameters as the map-based header query, but the rows are mapped to Head
		// objects.
		expReportHeaderList = commonDao.getSqlSession().selectList("com.valbetor.sunrpt.mybatis.public.report.queryHeaderList", param); //表头，报表合并表头列
		return expReportHeaderList;
	}

    /**
     * 报表图形表头列
     *
     * @param rptuid
     * @return
     */
    private List<HashMap<String,Object>> queryHeadMapListByRptuid(String rptuid) {
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("rptuid", rptuid);
        param.put("corpcode", this.req.getCorpcode());
        List<HashMap<String, Object>> expReportHeaderMapList = commonDao.getSqlSession().selectList("com.valbetor.sunrpt.mybatis.public.report.queryHeaderMapList", param);
        return expReportHeaderMapList;
    }

	private List<Property> createCondList(List<Property> expReportPropertyList) { //过滤条件过滤
		// A property counts as a condition when its colcond contains a Y anywhere; the Property
		// objects themselves are shared, not copied.
		List<Property> colcondlist = new LinkedList<Property>();
		for (Property p : expReportPropertyList) {
			if (p.getColcond() != null && p.getColcond().indexOf("Y") > -1) { //Y表示报表查询条件
				colcondlist.add(p);
			}
		}
		return colcondlist;
	}

	//将查询条件默认值中的全局变量替换为实际值
	private List<Property> setColDefaultVal(List<Property> colcondlist) {
		// colcond is split on "_@_", and the fourth segment holds the default. For example,
		// "Y_@_a_@_b_@_$AREA_NO$|X" yields the default "$AREA_NO$|X"; each |-separated part goes
		// through changeVariable, and the parts are joined again with |. Properties with fewer
		// than four segments, or with default "##", are left as they are.
		for (Property p : colcondlist) { //全局变量 $CURRENT_USER$:$AREA_NO$，设置默认值
			String colinfo = p.getColcond();
			if (StringUtil.isNullOrEmpty(colinfo)) {
				continue;
			}
			if (colinfo.split("_@_").length >= 4) {  //第4段为默认值，多个值以|分隔
				String defval = colinfo.split("_@_")[3];
				if("##".equals(defval)){     //##表示无默认值
					continue;
				}
				String defvalArr[] = defval.split("\\|");
				String defstr="";
				for(String dvl:defvalArr){
					defstr += changeVariable(dvl)+"|";
				}
				// Drops the trailing | added by the loop.
				String deffmt = defstr.substring(0, defstr.length()-1);
				// String.replace swaps every occurrence of the old default text within the whole
				// colcond string.
				colinfo = colinfo.replace(defval, deffmt);
				p.setColcond(colinfo);
			}
		}
		return colcondlist;
	}
	/**
	 * Only the first matching variable is handled, checked in the order AREA_NO, CURRENT_USER,
	 * CURRENT_DEPT, SYS_DATE, DATA_DATE, and the method returns right after replacing it. Values
	 * without a recognised variable come back unchanged.
	 */
	private static String changeVariable(String defval){
		if(StringUtil.isNullOrEmpty(defval)){
			return defval;
		}
		// 判断是否包含全局变量
		if (SunrptUtil.isContainVariable(defval)) {//全局变量 $CURRENT_USER$:$AREA_NO$
			UserAuthenticator loginJrafAuth = (UserAuthenticator) UserAuthenticator.getAuthenticator();
			BimisUser buser=loginJrafAuth.getUser();
			//判断是否有 + 或 - 号
			boolean isCount = false;
			// isCount only matters for the two date variables, where it means a day offset follows
			// the variable.
			if(defval.contains("+")||defval.contains("-")){
				isCount =true;
			}
			// 将全局变量替换为session记录的值
			//AREA_NO
			if (defval.contains("$AREA_NO$")) {
				String areano = buser.getAreano();
				defval = defval.replace("$AREA_NO$", areano);
				return  defval;
				//USER_CODE
			} else if (defval.contains("$CURRENT_USER$")) {
				String usercode = buser.getUserCode();
				String username = buser.getUserName();
				// The user becomes "code:name", and the department below takes the same code:name
				// shape.
				defval = defval.replace("$CURRENT_USER$", usercode + ":" + username);
				return  defval;
				//DEPT_NO
			} else if (defval.contains("$CURRENT_DEPT$")) {
				String userdept = buser.getDeptcode();
				HashMap<String, Object> param = new HashMap<String, Object>();
				param.put("deptcode", userdept);
				String deptname= DeptUserAreaUtil.getDeptInfo("deptname",param);
				defval = defval.replace("$CURRENT_DEPT$", userdept+":"+deptname);
				return  defval;
			}else if (defval.contains("$SYS_DATE$")) {
				Date date= new Date();
				if(isCount){
					// Example: "$SYS_DATE$ - 3" loses its spaces to become "$SYS_DATE$-3"; the
					// remainder "-3" keeps its sign and parses to -3, so addDayFmt shifts today
					// back three days. For "+2" the plus is stripped, giving 2. Any text besides
					// the sign and digits makes parseInt throw.
					defval = defval.replaceAll("\\s*", "");
					String addDayStr = defval.replace("$SYS_DATE$", "");
					String opertp = addDayStr.substring(0, 1);
					addDayStr = "+".equals(opertp) ? addDayStr.substring(1) : addDayStr;
					int addDay = Integer.parseInt(addDayStr);
					defval = SunrptUtil.addDayFmt(date,  addDay);
				}else{
					defval = SunrptUtil.addDayFmt(date, 0);
				}
				return  defval;
			}else if (defval.contains("$DATA_DATE$")) {
				//查询 获取业务日期
				Date dt = queryDataDate();
				// The business date here comes from the database rather than from the request's
				// DATA_DATE; the offset handling mirrors the SYS_DATE case.
				if(isCount){
					defval = defval.replaceAll("\\s*", "");
					String addDayStr = defval.replace("$DATA_DATE$", "");
					String opertp = addDayStr.substring(0, 1);
					addDayStr = "+".equals(opertp) ? addDayStr.substring(1) : addDayStr;
					int addDay = Integer.parseInt(addDayStr);
					defval = SunrptUtil.addDayFmt(dt,  addDay);
				}else{
					defval = SunrptUtil.addDayFmt(dt, 0);
				}
				return  defval;
			}
		}
		return defval;
	}

	/**
	 * Reads the first row of the business-date query as a yyyy-MM-dd string. When no row comes
	 * back, or on any error (which is printed), the current date and time is returned instead.
	 */
	public static Date queryDataDate() {
		CommonDao commonDao = null;
		Date dt = new Date();
		try {
			commonDao = new CommonDao(JrafSession.getCurrentRootSession());
			List list = commonDao.queryByNamedSqlForList("com.valbetor.sunrpt.mybatis.public.report.querySysPubDataDate", null);
			if(!list.isEmpty()){
				String dtstr= (String) list.get(0);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				dt = sdf.parse(dtstr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dt;
	}


	/**
	 * Dispatches on tabtype; for any other value no builder runs and null is returned.
	 */
	private RptSqlObject createRptSqlObject(BaseInfo baseInfo, List<Property> propertyList, Boolean isdownload, PkgUtil preq, String rptuid) {
		RptSqlObject ro = null;
		if (RPT_TABTYPE_DATA.equals(baseInfo.getTabtype())) {
			ro = this.createDetailSqlObject(baseInfo, propertyList, isdownload, preq, rptuid);
		} else if (RPT_TABTYPE_ITEM.equals(baseInfo.getTabtype())) {
			ro = this.createItemSqlObject(baseInfo, propertyList, isdownload, preq, rptuid);
		}
		return ro;
	}

	/**
	 * 查询普通表数据列表
	 *
	 * @param baseInfo
	 * @param propertyList
	 * @param preq
	 * @return
	 */
	private RptSqlObject createDetailSqlObject(BaseInfo baseInfo, List<Property> propertyList, Boolean isdownload, PkgUtil preq, String rptuid) {
		// Exceptions are printed, not thrown, so a failure partway through returns an object
		// holding only the fields set so far.
		RptSqlObject ro = new RptSqlObject();

		try {
			// The table text carries arguments in parentheses, so "W_LST(1=1,1=1)" gives "W_LST".
			// Text without "(" makes substring throw, and control ends up in the catch below.
			String fromtab = baseInfo.getTab(); //FROM

			// W_LST(1=1,1=1)
			String tabsql = fromtab.substring(0, fromtab.indexOf("("));

			tabsql = this.formatFromData(tabsql).trim();
			ro.setFromdata(tabsql);

			String datavw = baseInfo.getDatavw();//data_view
			String userid=preq.getUserID().toString();
			ro.setDatavw(RptExcelParse.parseDatavw(datavw, tabsql,
					"INNER JOIN",userid));

			// Column text is prefixed with the table name plus a dot, so every select and group-by
			// column is qualified by the main table.
			ro = this.createQueryColumnsAndGroup(ro, baseInfo.getTabtype(), propertyList, tabsql);//组 查询列

			//过滤参数
			List<Property> colcondlist = this.createCondList(propertyList);

			List<Property> orderlist = this.createOrderList(propertyList);

			List<String> lsumlist = this.getSumTypeList(propertyList, "lsum");//本页合计范围
			List<String> sumlist = this.getSumTypeList(propertyList, "sum"); // 合计范围

			//查询条件
			Map<String, String> colTabMap = new HashMap<String, String>();
			// Every condition column is mapped to the single main table, since a detail report
			// reads from one table.
			colTabMap.put("mainTable", tabsql);//主表
			for(Property p:colcondlist){
                colTabMap.put(p.getFldsna(), tabsql);
			}
			RptSqlObject rof = SunrptUtil.createQueryFilterParaMap(preq, colcondlist, colTabMap, baseInfo);
			//排序

			List<RptOrderInfo> orderInfoList = SunrptUtil.createOrderInfo(orderlist);

			ro.setFilters(rof.getFilters());
			ro.setParalist(rof.getParalist());
			ro.setParaMap(rof.getParaMap());
			ro.setOrderlist(orderInfoList);

			// Downloads always fetch all rows; otherwise paging info is read from the request only
			// when the report's flag is "1".
			if (isdownload) { //下载不分页
				ro.setIspage(ISPAGE_NO);
			} else {
				String ispage = baseInfo.getIspage();//是否分页标识

				ro.setIspage(ispage);
				if (ISPAGE_YES.equals(ispage)) {
					try {
						ro.setPageInfo(preq.getReqPageInfo());
					} catch (JDOMException e) {
						e.printStackTrace();
					}
				}

			}

		} catch (Exception e) {
            e.printStackTrace();
		}
		return ro;
	}

	/**
	 * Builds a one-row total from the children of each Record in the data element. The first value
	 * seen for a column seeds the map: its number if the column is in lsumlist and numeric, "0" if
	 * listed but not numeric, and null for other columns. Later numeric values of listed columns
	 * are added as doubles, so 10 then 5.5 gives "15.5". The result is elename > Record > one
	 * child per column, in HashMap order.
	 */
	private Element createLsumElement(Element dataElement,
			List<String> lsumlist, String elename) {
		List<Element> showDataList = dataElement.getChildren("Record");

		Map<String, String> map = new HashMap<String, String>();
		for(Element recordE:showDataList){
			List<Element> dataE = recordE.getChildren();
			for(Element e:dataE){
				String colcd = e.getName();
				if (map.containsKey(colcd) == false) {
					if (lsumlist.contains(colcd)) {
						if (StringUtil.isNumber(e.getText())) {
							map.put(colcd, e.getText());
						} else {
							map.put(colcd, "0");
						}
					} else {
						map.put(colcd, null);
					}
				} else {
					if (lsumlist.contains(colcd)) {
						if (StringUtil.isNumber(e.getText())) {
							Double vl = Double.parseDouble(e.getText());
							Double sumval = Double.parseDouble(map.get(colcd)) + vl;
							map.put(colcd, sumval.toString());
						}
					}
				}
			}

		}
		Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
		Element lsumEle = new Element(elename);
		Element recordE = new Element("Record");
		while(it.hasNext()){
			Map.Entry<String, String> et = it.next();
			Element e = new Element(et.getKey());
			e.setText(et.getValue());
			recordE.addContent(e);
		}
		return lsumEle.addContent(recordE);
	}

	/**
	 * 查询项目表数据列表
	 *
	 * @param baseInfo
	 * @param propertyList
	 * @param preq
	 * @return
	 */
	private RptSqlObject createItemSqlObject(BaseInfo baseInfo, List<Property> propertyList, Boolean isdownload, PkgUtil preq, String rptuid) {
		// Exceptions here are wrapped in RuntimeException, unlike the detail builder, which prints
		// them and carries on.
		RptSqlObject ro = null;
		try {
			char itemtype = 'p'; //指标人员表
			String leftFrom = this.getFmtTab(baseInfo.getTab()); //数据表名

			String datavw = baseInfo.getDatavw();
			String userid = preq.getUserID().toString();
			String sqldatavw = RptExcelParse.parseDatavw(datavw, leftFrom,
					"INNER JOIN", userid);

			// PI_ORG_KPI_PERSON is tested first because that name also contains PI_ORG_KPI; a
			// person table keeps 'p', and an org table becomes 'o'.
			if (leftFrom.indexOf("PI_ORG_KPI_PERSON") > -1) {
				//人员表保持 'p'
			} else if (leftFrom.indexOf("PI_ORG_KPI") > -1) {
				itemtype = 'o';
			} else if (leftFrom.indexOf("PI_ORG_KPI_TEAM") > -1) {
				itemtype = 't';
			}

			// The joins must be built first because they set querytab, which
			// createQueryColumnsAndGroupForItem uses as the prefix for ordinary columns.
			ro = this.getLeftJoinsInfoParaMap(baseInfo, preq, propertyList,
					itemtype, sqldatavw);//左联接

			// paraMap is the same map held by ro, so the filter parameters merged into it below
			// reach the final query through ro.getParaMap().
			Map<String, Object> paraMap = ro.getParaMap();

			ro = this.createQueryColumnsAndGroupForItem(ro, propertyList, itemtype, preq, baseInfo);
			//过滤参数
			List<Property> colcondlist = this.createCondList(propertyList);

			RptSqlObject rof =SunrptUtil.createQueryFilterParaMap(preq,
					colcondlist, ro.getColTabMap(), baseInfo);
			ro.setFilters(rof.getFilters());
			if(null!=rof.getParaMap()){
				paraMap.putAll(rof.getParaMap());
			}

			//排序
			List<Property> orderlist = this.createOrderList(propertyList);

			List<String> lsumlist = this.getSumTypeList(propertyList, "lsum");
			List<String> sumlist = this.getSumTypeList(propertyList, "sum");

			List<RptOrderInfo> orderInfoList = SunrptUtil.createOrderInfo(orderlist);

			ro.setOrderlist(orderInfoList);

			if (isdownload) {
				ro.setIspage(ISPAGE_NO);
			} else {
				String ispage = baseInfo.getIspage();
				ro.setIspage(ispage);
				if (ISPAGE_YES.equals(ispage)) {
					try {
						ro.setPageInfo(preq.getReqPageInfo());
					} catch (JDOMException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e1) {
            throw new RuntimeException(e1);
		}
		return ro;
	}

	/**
	 * Only $AREA_NO$ is replaced, using the logged-in user's area; any other text passes through.
	 */
	private String formatFromData(String tabsql) {

		if (tabsql.contains("$AREA_NO$")) {
			UserAuthenticator loginJrafAuth = (UserAuthenticator) UserAuthenticator.getAuthenticator();
			BimisUser buser=loginJrafAuth.getUser();
			String areano = buser.getAreano();
			tabsql = tabsql.replace("$AREA_NO$", areano);
		}

		return tabsql;
	}

	/**
	 * Builds the SELECT list and GROUP BY for a detail report. With tabsql "W_LST", fldsna
	 * "getna(org_no,dict)" becomes "W_LST.ORG_NO as FUNC_ORG_NO", and FUNC_ORG_NO is mapped to the
	 * original GETNA text in functionCols. fldsna "amt" with group_info "SUM" becomes
	 * "SUM(W_LST.AMT) as AMT". Columns without a group_info are collected for GROUP BY.
	 */
	private RptSqlObject createQueryColumnsAndGroup(RptSqlObject ro, String tabType, List<Property> expReportPropertyList, String tabsql) {
		StringBuffer queryColSb = new StringBuffer();
		StringBuffer groupSb = new StringBuffer();
		int n = 0;
		//组合查询列
		tabsql = tabsql + ".";
		List<String> grouplist = new ArrayList<String>();

		Map<String,String> functionCols = new HashMap<String, String>();
		for (Property p : expReportPropertyList) {
			
			String column = p.getFldsna().toUpperCase();
			//group_info：聚合函数
			String groupinfo = p.getGroup_info();
			String aliasColumn = column;
			if (StringUtils.contains(column, "GETNA(")) {//码值转换                     
				String dictinfo = column.substring(column.indexOf("(") + 1, column.lastIndexOf(")"));
				String[] dicts = dictinfo.split(",");
				aliasColumn = "FUNC_" + dicts[0];
				functionCols.put(aliasColumn, column);
				column = tabsql +dicts[0] ;
			}else{
				column = tabsql + column ;
			}

			if (StringUtil.isNullOrEmpty(groupinfo)) {
				grouplist.add(column);
			}

			String groupColumn = StringUtil.isNullOrEmpty(groupinfo) ? column : groupinfo + "(" + column + ")";

			String colstr = "";
			if (n==0) {
				colstr = groupColumn + " as " + aliasColumn + "";
			} else {
				colstr = ", "+groupColumn +" as "+ aliasColumn + "" ;
			}
			queryColSb.append(colstr);
			n++;
		}
		 //组合 group by 语句
		if (expReportPropertyList.size()>grouplist.size()){//存在聚合列时才分组
			// GROUP BY is set only when at least one column has an aggregate. With none, grouplist
			// covers every column and no grouping is emitted.
			int m = 0;
			for (String groupcol : grouplist) {
				if (m==0) {
					groupSb.append(groupcol);
				} else {
					groupSb.append("," +groupcol);
				}
				m++;
			}
			ro.setGroupByStr(groupSb.toString());
		}
		ro.setFunctionCols(functionCols);
		ro.setColumns(queryColSb.toString());
		return ro;
	}

	/**
	 * Keeps the properties whose order_info contains ORDER, in the original column order, which
	 * becomes the ORDER BY order.
	 */
	public List<Property> createOrderList(List<Property> expReportPropertyList) {
		List<Property> orderlist = new LinkedList<Property>();

		for (Property p : expReportPropertyList) {
			if (!StringUtil.isNullOrEmpty(p.getOrder_info())
					&& p.getOrder_info().indexOf("ORDER") > -1) {
				orderlist.add(p);
			}
		}
		return orderlist;
	}

	/**
	 * Returns the lower-case names of columns whose |-separated sum setting contains counttype
	 * exactly, so "lsum|sum" matches both "lsum" and "sum". GETNA columns contribute their code
	 * column, and KPINA/KPICODE columns contribute "K" plus the real KPI code, matching the
	 * aliases used in the SELECT lists.
	 */
	private List<String> getSumTypeList(
			List<Property> expReportPropertyList, String counttype) {
		List<String> list = new ArrayList<String>();

		for (Property p : expReportPropertyList) {
			String sumstr = p.getSum();
			if (StringUtil.isObjNullOrEmpty(sumstr)) {
				continue;
			} else {
				String[] sumTypeArr = sumstr.split("\\|");
				for (String tp : sumTypeArr) {
					if (counttype.equals(tp)) {//本页/合计---求和列名，去掉"GETNA(code,named)"
						String column = p.getFldsna();
						if (column.indexOf("GETNA(") > -1) {
							String dictinfo = column.substring(
									column.indexOf("(") + 1,
									column.lastIndexOf(")"));
							column = dictinfo.split(",")[0];
						} else if (StringUtils.contains(column, "KPINA(") 
								|| StringUtils.contains(column, "KPICODE(")) {
							String realcol=p.getFlysna();
							column= "K"+SunrptUtil.getRealFlysNa(realcol);
						}
						list.add(column.toLowerCase());
					}
				}
			}
		}
		return list;
	}

	/**
	 * Uses the same table-name extraction as the detail path, but upper-cases the name before
	 * $AREA_NO$ is replaced.
	 */
	private String getFmtTab(String tab) {

		tab = tab.substring(0, tab.indexOf("("));
		tab = tab.toUpperCase();
		tab = this.formatFromData(tab);
		return tab;
	}

	/**
	 * Builds one LEFT JOIN subquery, aliased T_<code>, for each property that has a flysna (KPI
	 * code). For 'p' the base table is the managers valid on DATA_DATE, and for 'o' it is
	 * PCMC_DEPT; for any other item type leftSql and maintab stay empty.
	 */
	private RptSqlObject getLeftJoinsInfoParaMap(BaseInfo baseInfo, PkgUtil preq, List<Property> propertyList, char itemtype, String sqldatavw) {
		RptSqlObject rObject = new RptSqlObject();
		try {
			// Rejects anything that is not exactly yyyy-MM-dd before the value is pasted into the
			// manager subquery text and parsed into the DATA_DATE parameter.
			String dataDate = checkDateStr(this.dataDate);

			String leftFrom = this.getFmtTab(baseInfo.getTab());

			String leftSql = "";
			String maintab = "";
			switch (itemtype) {
				case 'p':
					// 单引号转义，防止拼入SQL时被截断
					String safeDataDate = StringUtils.replace(dataDate, "'", "''");
					maintab = "(SELECT * FROM SYS_PUB_MANAGER WHERE START_DATE<='" + safeDataDate + "' AND '" + safeDataDate + "'<=END_DATE) SYS_PUB_MANAGER";
					leftSql = "SELECT " + leftFrom + ".DATA_DATE, " + leftFrom
							+ ".MANAGER_NO, " + leftFrom + ".MANAGER_ORG, "
							+ leftFrom + ".KPI_VALUE as $KPICODE$ , " + leftFrom
							+ ".AREA_NO, " + leftFrom + ".KPI_VALUE FROM " + leftFrom;
					break;
				case 'o':
					maintab = "PCMC_DEPT";
					leftSql = "SELECT " + leftFrom + ".DATA_DATE," + leftFrom
							+ ".ORG_NO, " + leftFrom + ".KPI_VALUE as $KPICODE$ , "
							+ leftFrom + ".AREA_NO FROM " + leftFrom;
					break;
			}

			String kpicode = "";
			StringBuffer leftQuerySb = new StringBuffer();

			Map<String, Object> paraMap = new HashMap<String, Object>();
			String firstLeftTab = "";
			String tempTableName = "";
			for (Property p : propertyList) {
				if (!StringUtil.isNullOrEmpty(p.getFlysna())) { //T_相关指标CODES
					kpicode = SunrptUtil.getRealFlysNa(p.getFlysna());
					if (StringUtil.isNullOrEmpty(firstLeftTab)) {
						firstLeftTab = "T_" + kpicode;
					}
					tempTableName = "T_" + kpicode;
					//分表联接SQL如下：
					String leftquery = leftSql;
					// money_type picks which value column the subquery reads, and unknown or empty
					// types keep KPI_VALUE. The last case uses EDIT_VALUE when it is present and
					// non-empty, otherwise KPI_VALUE.
					if ("折美元".equals(p.getMoney_type())) {
						leftquery = leftquery.replaceAll("KPI_VALUE", "KPI_VALUE_US");
					} else if ("任务值".equals(p.getMoney_type())) {
						leftquery = leftquery.replaceAll("KPI_VALUE", "MBO_VALUE");
					} else if ("调整值".equals(p.getMoney_type())) {
						leftquery = leftquery.replaceAll("KPI_VALUE", "EDIT_VALUE");
					} else if ("折美元调整值".equals(p.getMoney_type())) {
						leftquery = leftquery.replaceAll("KPI_VALUE", "EDIT_VALUE_US");
					} else if ("指标值-调整值".equals(p.getMoney_type())) {
						leftquery = leftquery.replaceAll(leftFrom + ".KPI_VALUE",
								"(CASE WHEN " + leftFrom + ".EDIT_VALUE IS NOT NULL AND " +
								leftFrom + ".EDIT_VALUE <> '' THEN " + leftFrom +
								".EDIT_VALUE ELSE " + leftFrom + ".KPI_VALUE END)");
					}

					if (!StringUtil.isNullOrEmpty(sqldatavw)) { //分表视图/过滤
						leftquery += " " + sqldatavw;
					}
					// The value column is aliased K<CODE> so each KPI lands in its own column; for
					// example, code "abc" gives the alias KABC.
					leftquery = leftquery.replace("$KPICODE$", "K"+ kpicode.toUpperCase());
					leftquery += " WHERE KPI_CODE='" + kpicode + "' ";

					//过滤---参数
					String dataDateStr = dataDate;
					String areaNoStr = preq.getReqDataStr("AREA_NO");
					String managerNoStr = preq.getReqDataStr("MANAGER_NO");
					String orgNo = preq.getReqDataStr("ORG_NO");
					String pikpi_table="";
					if (itemtype == 'p') {
						pikpi_table = "PI_ORG_KPI_PERSON";
					} else {
						pikpi_table = "PI_ORG_KPI";
					}
					if (!StringUtil.isNullOrEmpty(dataDateStr)) {
						leftquery += " AND "+pikpi_table+".DATA_DATE=  #{DATA_DATE} ";
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						Date paradt = new java.sql.Date(sdf.parse(dataDateStr).getTime());
						paraMap.put("DATA_DATE", paradt);
					}
					if (!StringUtil.isNullOrEmpty(areaNoStr)) {
						leftquery += " AND "+pikpi_table+".AREA_NO= #{AREA_NO} ";
						paraMap.put("AREA_NO", areaNoStr);
					}
					if (!StringUtil.isNullOrEmpty(managerNoStr)) {
						leftquery += " AND "+pikpi_table+".MANAGER_NO= #{MANAGER_NO} ";
						paraMap.put("MANAGER_NO", managerNoStr);
					}
					if (!StringUtil.isNullOrEmpty(orgNo)) {
						if (itemtype == 'p') {
							leftquery += " AND "+pikpi_table+".MANAGER_ORG= #{ORG_NO} ";
						} else {
							leftquery += " AND "+pikpi_table+".ORG_NO= #{ORG_NO} ";
						}
						paraMap.put("ORG_NO", orgNo);
					}

					switch (itemtype) {
						case 'p':
		                    leftquery = "LEFT JOIN (" + leftquery + ") "+tempTableName;
							leftquery += " ON "+tempTableName+".MANAGER_NO = SYS_PUB_MANAGER.MANAGER_NO ";
							// Joins after the first are also tied to the first join on date,
							// manager (or org) and area, so rows from different KPIs line up.
							if (!firstLeftTab.equals(tempTableName)) { //分表 关联
								String leftUnionStr = " AND "+firstLeftTab+".DATA_DATE="+tempTableName+".DATA_DATE AND "+firstLeftTab+".MANAGER_NO="+tempTableName+".MANAGER_NO AND "+firstLeftTab+".AREA_NO="+tempTableName+".AREA_NO ";
								leftquery += leftUnionStr;
							}
							break;
						case 'o':
							leftquery = "LEFT JOIN (" + leftquery + ") "+tempTableName;
							leftquery += " ON "+tempTableName+".ORG_NO = PCMC_DEPT.DEPTCODE ";
							if (!firstLeftTab.equals(tempTableName)) {
								String leftUnionStr = " AND "+firstLeftTab+".DATA_DATE="+tempTableName+".DATA_DATE AND "+firstLeftTab+".ORG_NO="+tempTableName+".ORG_NO AND "+firstLeftTab+".AREA_NO="+tempTableName+".AREA_NO ";
								leftquery += leftUnionStr;
							}
							break;
					}
					leftQuerySb.append(leftquery);
				}
				// These setters run for every property, so the stored querytab is the alias of the
				// last KPI join; with no properties, the object stays empty.
				rObject.setFromdata(maintab);
				rObject.setQuerytab(tempTableName);
				rObject.setParaMap(paraMap);
				rObject.setLeftjoinStr(leftQuerySb.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rObject;
	}

	/**
	 * Builds the SELECT list and GROUP BY for an item report and records in colTabMap which table
	 * each alias belongs to; createQueryFilterParaMap uses that map to qualify filter columns. The
	 * alias comes from flysna when present, otherwise from fldsna, and is upper-cased.
	 */
	private RptSqlObject createQueryColumnsAndGroupForItem(
			RptSqlObject ro, List<Property> expReportPropertyList,
			char itemtype, PkgUtil preq, BaseInfo baseInfo) throws JDOMException {
		StringBuffer queryColSb = new StringBuffer();

		String queryTab = ro.getQuerytab() + "."; //TABLE_DATA.
		List<String> grouplist = new ArrayList<String>();

        Map<String, String> colTabMap = new HashMap<String, String>();
		for (Property p : expReportPropertyList) {
			String groupinfo = p.getGroup_info();
			String alias = p.getFlysna();

			if(!StringUtil.isNullOrEmpty(alias)){
				alias = alias.toUpperCase();
			}else{
				alias = p.getFldsna().toUpperCase();
			}
			
			 //跟人员表 机构的关系

			String colum  = "";

			// For item reports, DATA_DATE is selected as the quoted request date (today when none is
			// given), not read from a table. Quotes are doubled for the literal.
			if (RPT_TABTYPE_ITEM.equals(baseInfo.getTabtype())&& alias.equals("DATA_DATE")) {
				String dataDate = checkDateStr(this.dataDate);
				colum = "'"+StringUtils.replace(dataDate, "'", "''")+"'";
				colTabMap.put(alias, colum);
			}else if (itemtype == 'o'
					&& (alias.equals("DEPTCODE")
					|| alias
					.equals("DEPTNAME"))) {
				// Department columns come from the base department table, and manager and org
				// columns come from the manager base table.
				colum = "PCMC_DEPT." + alias;
				colTabMap.put(alias, "PCMC_DEPT");
			} else if (itemtype == 'p'
					&& (alias.equals("ORG_NO")
					|| alias.equals("ORG_NAME")
					|| alias.equals("MANAGER_NO")
					|| alias
					.equals("MANAGER_NAME"))) {
				colum = "SYS_PUB_MANAGER." + alias;
				colTabMap.put(alias, "SYS_PUB_MANAGER");
			}  else if (StringUtils.contains(alias, "GETNA(")){ //代码转名称
				String dictinfo = alias.substring(
						alias.indexOf("(") + 1, alias.lastIndexOf(")"));
				 alias=dictinfo.split(",")[0];
				// GETNA aliases are cut down to their code column and read from querytab.
				colum = queryTab+dictinfo.split(",")[0];
				colTabMap.put(alias, ro.getQuerytab());
            } else if(StringUtils.contains(alias, "KPINA(") || StringUtils.contains(alias, "KPICODE(")){
				String realcol=p.getFlysna();
				// KPI columns are referenced by their bare K<code> alias from the join subqueries
				// and mapped to the T_<code> table.
				colum="K"+SunrptUtil.getRealFlysNa(realcol);
				alias="K"+SunrptUtil.getRealFlysNa(realcol);
				colTabMap.put(alias, "T_" + SunrptUtil.getRealFlysNa(realcol));
            }else {
				colum = queryTab + alias ;
				colTabMap.put(alias, ro.getQuerytab());
			}

			if (StringUtil.isNullOrEmpty(groupinfo)) {
				grouplist.add(colum);
			}

			String queryColumn = StringUtil.isNullOrEmpty(groupinfo) ? colum : groupinfo + "(" + colum + ")";
			if (queryColSb.length() == 0) {
				queryColSb.append(queryColumn + " as " + alias + "");
			} else {
				queryColSb.append(", " + queryColumn + " as " + alias + "");
			}
		}

		StringBuffer groupSb = new StringBuffer();
		// As in the detail builder, GROUP BY is filled only when some column has an aggregate.
		// Otherwise an empty string is set, and createRptSql skips the clause.
		if (expReportPropertyList.size()>grouplist.size()){
			int m = 0;
			for (String groupcol : grouplist) {
				if (m==0) {
					groupSb.append(groupcol);
				} else {
					groupSb.append("," +groupcol);
				}
				m++;
			}
		}

		String queryCols = queryColSb.toString();
		String groups = groupSb.toString();
		// mainTable points at the alias of the last KPI join.
		colTabMap.put("mainTable", ro.getQuerytab());
		ro.setGroupByStr(groups);
		ro.setColumns(queryCols);
		ro.setColTabMap(colTabMap);
		return ro;
	}

	/**
	 * Null or empty input is returned unchanged. Otherwise the whole string must parse as
	 * yyyy-MM-dd; a value with trailing text leaves the parse position short and is rejected with
	 * IllegalArgumentException.
	 */
	private static String checkDateStr(String dateStr) {
		if (StringUtil.isNullOrEmpty(dateStr)) {
			return dateStr;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		ParsePosition pos = new ParsePosition(0);
		Date parsed = sdf.parse(dateStr, pos);
		if (parsed == null || pos.getIndex() != dateStr.length()) {
			throw new IllegalArgumentException("Invalid DATA_DATE");
		}
		return dateStr;
	}

	/**
	 * Looks up a display name for a code, returning colValue itself when no row comes back or the
	 * query fails.
	 */
	public Object queryNameByCode(String tablname, String fieldName,
								  String column, Object colValue) {
		Object descname = colValue;
		try {
			Map<String, Object> paramap = new HashMap<String, Object>();
			paramap.put("tablename", tablname);
			paramap.put("fieldName", fieldName);
			paramap.put("colnum", column);
			paramap.put("codeValue", colValue);
			List list = commonDao.queryByNamedSqlForList("com.valbetor.sunrpt.mybatis.public.report.report_queryNameByCode", paramap);
			if(!list.isEmpty()){
				descname = list.get(0);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return descname;
	}

	/**
	 * Renders the clauses in a fixed order: SELECT, FROM, data view, inner joins, left joins,
	 * WHERE, GROUP BY, ORDER BY. Empty parts are left out.
	 */
	public static StringBuffer createRptSql(RptSqlObject ro) {
		StringBuffer sql = new StringBuffer();
		//查询列
		sql.append("SELECT ");
		sql.append(ro.getColumns() + " ");
		//来源表
		sql.append("FROM ");
		sql.append(ro.getFromdata() + " ");
		//data_view
		if (!StringUtil.isObjNullOrEmpty(ro.getDatavw())) {
			sql.append(ro.getDatavw() + " ");
		}
		//内联接
		if (!StringUtil.isObjNullOrEmpty(ro.getInnerjoinStr())) {
			sql.append(ro.getInnerjoinStr() + " ");
		}
		//左联接
		if (!StringUtil.isObjNullOrEmpty(ro.getLeftjoinStr())) {
			sql.append(ro.getLeftjoinStr() + " ");
		}
		//查询条件过滤
		if (!StringUtil.isObjNullOrEmpty(ro.getFilters())) {
			sql.append("WHERE ");
			sql.append(ro.getFilters() + " ");
		}
		//分组
		if (!StringUtil.isNullOrEmpty(ro.getGroupByStr())) {
			sql.append("GROUP BY ");
			sql.append(ro.getGroupByStr() + " ");
		}

		//排序，
		if (!StringUtil.isObjNullOrEmpty(ro.getOrderlist())) {
			sql.append("ORDER BY ");
			// Order columns are prefixed with querytab when it is set (item reports), otherwise
			// with the FROM table. Hidden order entries are written without a prefix, and entries
			// are comma-separated with no comma after the last.
			String orderfrom = ro.getFromdata();
			if(!StringUtil.isNullOrEmpty(ro.getQuerytab())){
				orderfrom = ro.getQuerytab();
			}

			for (int i = 0; i < ro.getOrderlist().size(); i++) {
				RptOrderInfo oi = ro.getOrderlist().get(i);

				if (i == ro.getOrderlist().size() - 1) {
					if (oi.isHide()) {
						sql.append(oi.toString());
					} else {
						sql.append(orderfrom + "." + oi.toString());
					}
				} else {
					if (oi.isHide()) {
						sql.append(oi.toString() + ",");
					} else {
						sql.append(orderfrom + "." + oi.toString() + ",");
					}
				}
			}
		}


		return sql;
	}


}
