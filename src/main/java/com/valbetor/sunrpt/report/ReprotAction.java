/*
 * Serves a report module: it imports report definitions from uploaded Excel files, pages through
 * stored definitions, and runs a configured report as SQL, returning JDOM elements or a
 * downloadable file. queryReport loads a report's BaseInfo, then queryRpt adds the definition
 * parts and, when asked, calls queryRptDataElement. That method picks one of two paths by tab
 * type. Tab type "1" (queryRptDetailData) selects from one table, grouped by property group info.
 * Tab type "2" (queryRptItemData) builds one LEFT JOIN subquery per KPI against PCMC_DEPT or
 * PCMC_USER. Both paths fill a RptSqlObject, run it through queryDataByRo, add in-memory (lsum)
 * and SQL (sum) totals, and reformat rows by property column formats. The req, commonDao and
 * rootSession fields inherited from Actor carry every request, response and database call.
 */
package com.valbetor.sunrpt.report;

import com.valbetor.funcpub.util.DeptUserAreaUtil;
import com.valbetor.funcpub.util.poi.ExcelUtil;
import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.db.CommonDao;
import com.valbetor.jraf.db.DBOprProxy;
import com.valbetor.jraf.db.PlatformDao;
import com.valbetor.jraf.security.UserAuthenticator;
import com.valbetor.jraf.services.Actor;
import com.valbetor.jraf.services.BimisFile;
import com.valbetor.jraf.services.BimisUser;
import com.valbetor.jraf.services.JrafSession;
import com.valbetor.jraf.util.DatetimeUtil;
import com.valbetor.jraf.util.PkgUtil;
import com.valbetor.jraf.util.StringUtil;
import com.valbetor.jraf.util.XmlUtil;
import com.valbetor.sunrpt.entity.BaseInfo;
import com.valbetor.sunrpt.entity.Head;
import com.valbetor.sunrpt.entity.Property;
import com.valbetor.sunrpt.entity.RptOrderInfo;
import com.valbetor.sunrpt.entity.RptSqlObject;
import com.valbetor.sunrpt.util.RptExcelParse;
import com.valbetor.sunrpt.util.SunrptUtil;
import com.valbetor.tags.common.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * The public no-argument actions read their input from req and answer through addRspData or
 * addRspFilePathName; the private helpers pass JDOM elements and RptSqlObject instances between
 * each other.
 */
public class ReprotAction  extends Actor
{
	//  是否分页常量：1是，0否
	public static final String ISPAGE_YES = "1";
	/**
	 * Downloads force ISPAGE_NO so the whole result comes back in one query; addRpt also stores it
	 * on new definitions.
	 */
	public static final String ISPAGE_NO = "0";
	//  报表类型常量：1统计型(RPT_TABTYPE_DATA)，2指标型(RPT_TABTYPE_ITEM)
	public static final String RPT_TABTYPE_DATA = "1";
	/**
	 * queryRptDataElement dispatches on these two values; any other tab type, such as the "3"
	 * written by addRpt, leaves the data list empty.
	 */
	public static final String RPT_TABTYPE_ITEM = "2";
	
	
	/***
	 * Excel模板导入方法，解析excel，数据入报表tables
	 * */
	@SuppressWarnings("unchecked")
	public void impReport() {
		// These hold the status of the last file handled, so with several impFile children a later
		// file overwrites an earlier file's result.
		String retCode = "";
		String retMessage = "";
		
		InputStream is = null;
		try {
			Element ele = req.getReqData();
			// Each impFile child carries a fileid and a name attribute, and files are handled in
			// document order.
			List list = ele.getChildren("impFile");
			for(Iterator it = list.iterator(); it.hasNext();){
				Element elem = (Element)it.next();
				String fileid = elem.getAttributeValue("fileid");	//文件id
				String fileName = elem.getAttributeValue("name");	//文件名称
				String usercode = req.getUserCD();
				//文件后缀名称判断
				String fileExt = fileName.substring(fileName.lastIndexOf(".")+1).toLowerCase();
				
				//判断导入文件类型
				if (!(fileExt.equals("xls") || fileExt.equals("xlsx"))){
					
					//	删除文件ID记录
					HashMap<String, String> paramValues =new  HashMap<String, String>();
					paramValues.put("fileid", fileid);
					// A rejected file also loses its upload record, and the loop moves on to the
					// next file.
					commonDao.deleteByNamedSql("com.valbetor.sunrpt.mybatis.public.report.sunrpt_del_upfile_record", paramValues);
					
					retCode ="300";
					retMessage ="导入的必须是.xls或者.xlsx格式的文件"; 
					continue;
				}
				// fileid must parse as a long; otherwise the exception reaches the outer catch,
				// which rolls back, reports a system error and skips every remaining file.
				BimisFile bf = BimisFile.getInfo(JrafSession.getCurrentRootSession(), Long.parseLong(fileid));
				// Closes the stream opened for the previous file, so only one stream is open at a
				// time; the finally block closes the last one.
				if (is != null)
					is.close();
				 is = bf.getFileDataAsStream();
				
				AnalyzeReportExcel anareport = new AnalyzeReportExcel();
				InsertReportExcel insertReport = new InsertReportExcel();
				// The name-to-id map is rebuilt from the database for every file before the
				// workbook is parsed.
				Map<String, String> rptmap = queryRptinfo();
				Map<String, Object> baseMap = anareport.ReadExcel(is,commonDao,rptmap);
				// A workbook that fails validation skips the insert, and no transaction is started
				// for it.
				if(!anareport.errorInfo.isCheckpass()){
					retCode ="300";
					retMessage ="导入失败！"+anareport.errorInfo.getErrorinfo();
					continue;
				}
				UserAuthenticator loginJrafAuth = (UserAuthenticator)UserAuthenticator.getAuthenticator();
				BimisUser buser = loginJrafAuth.getUser(); 
				// Concatenating with an empty string turns the department id into text for
				// insertReport.
				String deptid = buser.getDeptid() + "";
				String deptcode = buser.getDeptcode();
				// Each file gets its own transaction, so a failure rolls back only the current
				// file; files committed earlier stay in place.
				commonDao.beginTransaction();
				insertReport.insertReport(baseMap, commonDao, usercode, deptcode, deptid);
				commonDao.commitTransaction();
				retCode ="200";
				retMessage ="导入成功"; 
			}
		} catch(Exception e) {
			//发生异常回滚事务
			commonDao.rollBack();
			retCode ="300";
			retMessage ="系统错误，导入失败";
			e.printStackTrace();
		} finally {
			//关闭文件流对象
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			//layout.jsp中需要用到的属性设置。
			req.addRspData("retCode", retCode);
			req.addRspData("retMessage", retMessage);
			req.addRspData("navTabId", "manager_report");//要做哪个tab
			req.addRspData("callbackType", "closeCurrent");
			req.addRspData("forwardUrl", "");
		} catch (JDOMException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 通过指标型的sum字段生成group语句
	 * */
	private String createSumColumnsForItem(List<String> sumList) {
		// Builds a single-quoted alias list, e.g. ["k001","amt"] gives "sum(k001) 'k001', sum(amt)
		// 'amt'"; an empty list returns "". queryRptItemData upper-cases the whole result.
		StringBuffer sb = new StringBuffer();
		for(String column : sumList) {
			if(sb.length() == 0) {
				sb.append("sum(" + column + ") '" + column + "'");
			} else {
				sb.append(", sum(" + column + ") '" + column + "'");
			}
		}
		return sb.toString();
	}
	
	/**
	 * 通过sum字段生成group语句
	 * */
	private String createSumColumns(List<String> sumList, String tabsql) {
		// Qualifies each column with the from table, e.g. tabsql "RPT_T" and ["amt"] give
		// "sum(RPT_T.amt) as amt", because the detail query selects from one named table.
		StringBuffer sb = new StringBuffer();
		for(String column : sumList) {
			if(sb.length() == 0) {
				sb.append("sum(" + tabsql + "." + column+ ") as " + column + "");
			} else {
				sb.append(", sum(" + tabsql + "." + column+ ") as " + column + "");
			}
		}
		return sb.toString();
	}
	
	/**
	 * 获取合计字段的值【begin】,格式如下
	 * <expLsum>
	 *    <Record>
	 *      <org_no>XXXX</org_no>
	 *      <xxxx>xxxx</xxxx>
	 *      <year_sale>xxxxxxx</year_sale>
	 *      ....
	 *    </Record>
	 * </expLsum>
	 * */
	private Element createLsumElement(Element dataElement, List<String> lsumlist, String elename) {
		List<Element> showDataList = dataElement.getChildren("Record");
		// Keyed by record child name, with the running total kept as text; being a HashMap, the
		// single output record does not keep the input column order.
		Map<String,String> map = new HashMap<String,String>();
		
		// 遍历结果集，按列名累计合计值
		Iterator<Element> it = showDataList.iterator();
		while (it.hasNext()) {
			// 获取遍历到的record，如：{<difuid>100002</difuid><difuna>测试复合1</difuna>}
			Element recordE = it.next();
			List<Element> dataE = recordE.getChildren();
			Iterator<Element> itd=dataE.iterator();
			while(itd.hasNext()){
				Element e = itd.next();
				String colcd = e.getName();
				// On the first sight of a column, a summed column is seeded with its text if
				// numeric, else "0", and any other column is stored as null.
				if(!map.containsKey(colcd)){//首次进入，直接放入
					if(lsumlist.contains(colcd)){
						if(StringUtil.isNumber(e.getText()))
							map.put(colcd, e.getText());
						else
							map.put(colcd, "0");
					}else{
						map.put(colcd,null);//没有内容的字段，置空就行。
					}
				}else{//再次遇到，判断一下要不要合计
					if(lsumlist.contains(colcd)){
						// Later numeric values are added as doubles and others are skipped. For
						// example "10", "abc", "2.5" go "10" to "10" to "12.5". A column seen only
						// once keeps its original text.
						if(StringUtil.isNumber(e.getText())){//如果能够转成数值型，就值加上
							Double vl = Double.parseDouble(e.getText());
							// The stored value is always numeric text here, because the seed above
							// is either a number or "0".
							Double sumval = Double.parseDouble(map.get(colcd))+vl;
							map.put(colcd,sumval.toString());
						}
					}
				}
			}
		}
		
		//拼下合计数据，只生成一行合计
		Iterator<Map.Entry<String, String>> it1 = map.entrySet().iterator();
		// The totals are wrapped as elename/Record so fmtRecordEle can format them like any data
		// list.
		Element lsumEle = new Element(elename);
		Element recordE = new Element("Record");
		while (it1.hasNext()) {
			Map.Entry<String, String> et = it1.next();
			Element e = new Element(et.getKey());
			e.setText(et.getValue());
			recordE.addContent(e);
		}
		return lsumEle.addContent(recordE);
	}

	/**
	 * 根据合计类型获取需要合计的列
	 * */
	private List<String> getSumTypeList(List<Property> expReportPropertyList, String counttype) {
		List<String> list = new ArrayList<String>();
		for(Property p : expReportPropertyList) {
			String sumstr = p.getSum();
			if(!StringUtil.isObjNullOrEmpty(sumstr)){
				// The sum attribute is pipe-separated, so "sum|lsum" puts the column in both the
				// "sum" and the "lsum" lists.
				String[] sumTypeArr = sumstr.split("\\|");
				for(String tp : sumTypeArr) {
					if(counttype.equals(tp)) {
						String column = p.getFldsna();
						// A GETNA expression contributes its first argument, e.g. "GETNA(A,B,C,D)"
						// gives "a"; a KPINA/KPICODE column contributes "K" plus the real flysna
						// code.
						if(column.indexOf("GETNA(")>-1){
							String dictinfo = column.substring(column.indexOf("(") + 1, column.lastIndexOf(")"));
							column = dictinfo.split(",")[0];
						}else if(StringUtils.contains(column,"KPINA(") || StringUtils.contains(column, "KPICODE(")){
							String realcol = p.getFlysna();
							column = "K"+SunrptUtil.getRealFlysNa(realcol);
						}
						// Lowercased before createLsumElement compares it with record element
						// names and before the sum query aliases it.
						list.add(column.toLowerCase());
					}
					
				}
			}
		}//for
		return list;
	}
	
	/**
	 * 处理数据列表
	 * */
	private Element fmtDataEle(Element expReportPropertyListElement, Element dataListEle, Map<String,String> functionColMap) {
		// Formats the rows first, then re-attaches paging data, because fmtRecordEle rebuilds the
		// list without PageInfo; PageInfo exists only for paged queries.
		Element newE = fmtRecordEle(expReportPropertyListElement, dataListEle, functionColMap);
		Element pageInfo = dataListEle.getChild("PageInfo");
		if(pageInfo != null) {
			Element pageE = SunrptUtil.createPageInfoElement(pageInfo);
			newE.addContent(pageE);
		}
		return newE;
	}
	
	
	
	/**
	 * 处理Recode列表 expReportPropertyList
	 * */
	private Element fmtRecordEle(Element expReportPropertyListElement, Element dataListEle, Map<String,String> functionColMap) {
		// The first pass maps each property Record to the data element name and the colfomat
		// string the second pass needs; output columns follow property order.
		List<Element> expReportPropertyList = expReportPropertyListElement.getChildren("Record");
		List<Element> recordlist = new ArrayList<Element>();
		
		//报表的列名
		int colNum = expReportPropertyList.size();
		String[] showdata = new String[colNum];
		String[] showdatafmt = new String[colNum];
		for(int z=0;z<colNum;z++){
			Element element = expReportPropertyList.get(z);
			String fldsna = element.getChildText("fldsna");
			String fldsnafmt = element.getChildText("colfomat");
			// KPI columns are read as "k" plus the lowercase real code, and GETNA columns as
			// "func_" plus their first argument; any other column uses its trimmed, lowercased
			// fldsna.
			if(StringUtils.contains(fldsna,"KPINA(") || StringUtils.contains(fldsna, "KPICODE(")){
				String kpicode = element.getChildText("flysna");
				showdata[z] = "k"+SunrptUtil.getRealFlysNa(kpicode).toLowerCase();
			}else if(StringUtils.contains(fldsna, "GETNA(")){
				String dictinfo = fldsna.substring(fldsna.indexOf("(") + 1, fldsna.lastIndexOf(")"));
				String[] dicts = dictinfo.split(",");
				showdata[z] = "func_"+dicts[0];
			}else{
				showdata[z] = fldsna.trim().toLowerCase();
			}
			showdatafmt[z]= fldsnafmt;
		}
		
		List<Element> showDataList = dataListEle.getChildren("Record");
		try {
			for(int k=0;k<showDataList.size();k++){
				Element recordEle = new Element("Record");
				Element recordE = showDataList.get(k);
				
				for(int z=0;z<showdata.length;z++){
					// Upper-casing matches the "FUNC_..." keys that createQueryColumnsAndGroup
					// puts into functionColMap, since that method upper-cases fldsna first.
					String eleName = showdata[z].toUpperCase();
					String showdatatemp = "";
					if(eleName.startsWith("FUNC_") && functionColMap.containsKey(eleName) && StringUtils.contains(functionColMap.get(eleName),"GETNA(")){
						String funcEleName = functionColMap.get(eleName);
						//有字典函数处理
						String dictinfo = funcEleName.substring(funcEleName.indexOf("(") + 1, funcEleName.lastIndexOf(")"));
						//TEST.PROV_CODE,PUB_ADMIN_PROV(SP_No)
						String[] dictinfos = dictinfo.split(",");
						// The dictionary lookup needs at least four arguments. For GETNA(A,B,C,D),
						// queryNameByCode(B, D, C, value of func_a) is called. With fewer
						// arguments the value stays "" and is shown as "--".
						if(dictinfos.length > 3){
							String tablname = dictinfos[1];
							String column = dictinfos[2];
							String fieldName = dictinfos[3];
							// The code column is read from the record child named func_ plus the
							// lowercased first argument.
							String colValue = recordE.getChildText("func_"+dictinfos[0].toLowerCase());
							showdatatemp = (String)queryNameByCode(tablname,fieldName,column,colValue);
						}
						// The output element takes the name parseGetNa derives from the first
						// argument, not the FUNC_ alias.
						eleName = SunrptUtil.parseGetNa(dictinfos[0]);
					}else{
						showdatatemp = recordE.getChildText(showdata[z]);//处理字典
					}
					Element newdateE = new Element(eleName);
					String datafmt = showdatafmt[z];
					// Empty or null values in detail reports become the "--" placeholder.
					if(StringUtil.isObjNullOrEmpty(showdatatemp))
						newdateE.setText("--");
					else{
						// colfomat has the form TYPE:param. M formats money with param decimals, S
						// maps the raw value through the knp option list, D formats a date with
						// param as pattern, and N goes through rptformatNum. Any other type, or no
						// colon, keeps the raw text.
						if(!StringUtil.isObjNullOrEmpty(datafmt)&& datafmt.indexOf(":")>-1){
							String fmttp = datafmt.substring(0,datafmt.indexOf(":"));
							String parastr = datafmt.substring(datafmt.indexOf(":")+1);
							if("M".equals(fmttp)){
								int length = 2;
								String lengthStr = datafmt.substring(datafmt.indexOf(":")+1);
								//全角逗号转为半角
								lengthStr =lengthStr.replace("，",",");
								try{
									length = Integer.parseInt(lengthStr);
								}catch(Exception e){
									length = 2;
								}
								newdateE.setText(SunrptUtil.formatMoney(showdatatemp,length));
							}else if("S".equals(fmttp)){
								Map options = Util.getParamDetails("knp",parastr);
								// An S value missing from the option map yields null text.
								newdateE.setText((String) options.get(showdatatemp));
							}else if("D".equals(fmttp)){
								newdateE.setText(Util.formatDate(showdatatemp, "date", parastr));
							}else if("N".equals(fmttp)){
								showdatatemp = SunrptUtil.rptformatNum(parastr,showdatatemp);
								newdateE.setText(showdatatemp);
							}else{
								newdateE.setText(showdatatemp);
							}
						}else{
							newdateE.setText(showdatatemp);
						}
					}
					recordEle.addContent(newdateE);
				}//forColNum
				recordlist.add(recordEle);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		//重塑数据
		Element newEle = new Element(dataListEle.getName());
		newEle.addContent(recordlist);
		return newEle;
	}
	
	/**
	 * 统计类使用
	 * 根据查询列等计算语句
	 * */
	private RptSqlObject createQueryColumnsAndGroup(RptSqlObject ro, String tabType, List<Property> expReportPropertyList,  String tabsql){
		// Builds the select list and group-by for the detail query. For properties ORG_NO (no
		// group) and AMT (group SUM) over table T, it gives "T.ORG_NO as ORG_NO, SUM(T.AMT) as
		// AMT" and group "T.ORG_NO".
		StringBuffer queryColSb = new StringBuffer();
		StringBuffer groupSb = new StringBuffer();
		
		int n = 0;
		// Adds the dot to a local copy only; the caller's tabsql is unchanged for
		// createSumColumns.
		tabsql = tabsql + ".";
		List<String> grouplist = new ArrayList<String>();
		Map<String,String> functionCols = new HashMap<String,String>();
		for(Property p : expReportPropertyList) {
			String column = p.getFldsna().toUpperCase();
			String groupinfo = p.getGroup_info();
			String aliasColumn = column;
			
			// A GETNA column selects its base code column under the alias FUNC_<first arg>, and
			// functionCols remembers the full expression for later lookup.
			if(StringUtils.contains(column,"GETNA(")){
				String dictinfo = column.substring(column.indexOf("(") + 1, column.lastIndexOf(")"));
				String[] dicts = dictinfo.split(",");
				aliasColumn = "FUNC_"+dicts[0];
				functionCols.put(aliasColumn,column);
				column = tabsql + dicts[0];
			}else{
				column = tabsql + column;
			}
			// Only columns without group info become grouping columns.
			if(StringUtil.isNullOrEmpty(groupinfo))
				grouplist.add(column);
			String groupColumn = StringUtil.isNullOrEmpty(groupinfo)?column:groupinfo+"("+column+")";
			String colstr = "";
			if(n == 0) {
				colstr = groupColumn + " as " + aliasColumn +"";
			} else {
				colstr = ", " + groupColumn + " as " + aliasColumn +"";
			}
			queryColSb.append(colstr);
			
			n++;
		}
		// A group-by is set only when at least one property is aggregated; if none is, no group-by
		// string is set.
		if(expReportPropertyList.size()>grouplist.size()){
			int m=0;
			for(String groupcol:grouplist){
				if(m==0)
					groupSb.append(groupcol);
				else
					groupSb.append(","+groupcol);
				m++;
			}
			ro.setGroupByStr(groupSb.toString());
		}
		ro.setFunctionCols(functionCols);
		ro.setColumns(queryColSb.toString());
		return ro;
	}
	/**
	 * Builds the item select list. The alias is flysna when present, else fldsna, upper-cased.
	 * colTabMap maps each alias to the table that owns it so createQueryFilter can qualify
	 * filters, with "mainTable" as the last KPI subquery. The group-by string is set even when
	 * empty.
	 */
	private RptSqlObject createQueryColumnsAndGroupForItem(RptSqlObject ro,List<Property> expReportPropertyList, char itemtype) {
		StringBuffer queryColSb = new StringBuffer();
		// querytab is the alias of the last LEFT JOIN subquery from getLeftJoinsInfo, so plain
		// columns are qualified with it.
		String queryTab = ro.getQuerytab()+".";
		List<String> grouplist = new ArrayList<String>();
		Map<String,String> colTabMap = new HashMap<String,String>();
		for(Property p : expReportPropertyList) {
			String groupinfo = p.getGroup_info();
			String alias = p.getFlysna();
			if(!StringUtil.isNullOrEmpty(alias))
				alias = alias.toUpperCase();
			else
				alias =  p.getFldsna().toUpperCase();
			
			String colum = "";
			if(StringUtils.contains(alias,"GETNA(")){
				String dictinfo = alias.substring(alias.indexOf("(") + 1, alias.lastIndexOf(")"));
				// GETNA(A,B,C,D) selects B.D under alias A, so the expression needs at least four
				// comma-separated arguments.
				colum = dictinfo.split(",")[1]+"."+dictinfo.split(",")[3];
				alias =  dictinfo.split(",")[0];
				colTabMap.put(alias,ro.getQuerytab());
			}else if(StringUtils.contains(alias,"KPINA(") || StringUtils.contains(alias, "KPICODE(")){
				//kpicode字段实际不存在
				String realcol = p.getFlysna();
				// KPI columns are selected bare as "K" plus the code, matching the K<CODE> alias
				// given inside each subquery, and are mapped to table "T_" plus the code.
				colum = "K"+SunrptUtil.getRealFlysNa(realcol);
				alias = "K"+SunrptUtil.getRealFlysNa(realcol);
				colTabMap.put(alias,"T_"+SunrptUtil.getRealFlysNa(realcol));//指标列与表名的map
			}else{
				//指标和非函数字段要加表前缀
				colum = queryTab + alias;
				colTabMap.put(alias,ro.getQuerytab());
			}
			if(StringUtil.isNullOrEmpty(groupinfo))
				grouplist.add(colum);
			String queryColumn = StringUtil.isNullOrEmpty(groupinfo)?colum:groupinfo+"("+colum+")";
			if(queryColSb.length() == 0) {
				queryColSb.append(queryColumn + " as " + alias +"");
			} else {
				queryColSb.append(", " + queryColumn + " as " + alias +"");
			}
		}
		
		StringBuffer groupSb=new StringBuffer();
		if(expReportPropertyList.size()>grouplist.size()){
			int m=0;
			for(String groupcol:grouplist){
				if(m==0)
					groupSb.append(groupcol);
				else
					groupSb.append(","+groupcol);
				m++;
			}
		}
		
		String queryCols = queryColSb.toString();
		String groups = groupSb.toString();
		colTabMap.put("mainTable", ro.getQuerytab());
		ro.setGroupByStr(groups);
		ro.setColumns(queryCols);
		ro.setColTabMap(colTabMap);
		
		return ro;
	}
	/**
	 * 获取配置为查询条件的列
	 * */
	private List<Property> createCondList(List<Property> expReportPropertyList) {
		List<Property> colcondlist = new LinkedList<Property>();
		
		for(Property p : expReportPropertyList) {
			// A property is a condition column when colcond contains "Y" anywhere; the LinkedList
			// keeps property order.
			if(p.getColcond() != null && p.getColcond().indexOf("Y") > -1) {
				colcondlist.add(p);
			}
		}
		
		return colcondlist;
	}
	
	/**
	 * 根据查询数据的语句对某表进行查询
	 * */
	private Element queryDataByRo(RptSqlObject ro) {
		// dataE stays null and is returned as null when ro has no from table.
		Element dataE = null;
		String lastSql ="";
		try {
			if(!StringUtil.isObjNullOrEmpty(ro.getFromdata())) {
				JrafSession mysession = rootSession.getSubSession("bimis");
				StringBuffer sql = new StringBuffer();
				PlatformDao dao = mysession.getPdao();
		        ArrayList bvals = ro.getParalist();
				// The full SQL text comes from ReportExport.createRptSql; the bind values are the
				// ones collected in ro.paralist.
				sql = ReportExport.createRptSql(ro);
		        dao.setSql(sql.toString());
		        lastSql = sql.toString();
				if (bvals != null && !bvals.isEmpty())
				{
					dao.setBindValues(bvals);
				}
				
				//数据分页
				if(ISPAGE_YES.equals(ro.getIspage())){
					//校验分页参数为数字
					Integer.parseInt(ro.getPageInfo().getChild("PageSize").getText());
					Integer.parseInt(ro.getPageInfo().getChild("PageNo").getText());
					
					//绑定参数：SQL中的?依次改为#{p0}、#{p1}...
					Map<String, Object> paraMap = new HashMap<String, Object>();
					String script = lastSql;
					// Each "?" is replaced left to right by a named placeholder. For example "A=?
					// AND B=?" with [x, y] becomes "A=#{p0} AND B=#{p1}" with p0=x and p1=y, and
					// the rewritten text travels as "script".
					for (int i = 0; bvals != null && i < bvals.size(); i++) {
						paraMap.put("p" + i, bvals.get(i));
						script = script.replaceFirst("\\?", "#{p" + i + "}");
					}
					paraMap.put("script", script);
					dataE = commonDao.queryByNamedSqlWithPage("com.valbetor.sunrpt.mybatis.public.report.queryReportDatalistPage", ro.getPageInfo(), paraMap);
				}else{
					
					// An unpaged query runs on the bimis sub-session's PlatformDao with the bind
					// values set above.
					dataE = dao.executeQuerySql(-1, -1);
				}
			}
			return dataE;
		} catch (Exception e) {
			// Errors are returned, not thrown, as Data holding errinfo and the failing SQL;
			// callers check for errinfo before formatting.
			dataE = new Element("Data");
			Element errinfo =  new Element("errinfo");
			Element errsql =  new Element("errsql");
			errinfo.setText("查询语句出错，请检查模板配置："+e.getMessage());
			errsql.setText(lastSql);
			dataE.addContent(errinfo);
			dataE.addContent(errsql);
			e.printStackTrace();
			return dataE;
		}
	}
	
	/**
	 * 通过数据以及报表配置信息生成指标的关联查询语句
	 * */
	private RptSqlObject getLeftJoinsInfo(BaseInfo baseInfo,PkgUtil preq, List<Property> propertyList, char itemtype,String sqldatavw) {
		// Builds one LEFT JOIN subquery per KPI property. Type 'o' joins to PCMC_DEPT on ORG_NO.
		// Type 'p' joins to PCMC_USER on MANAGER_NO, plus an inner join to PCMC_DEPT. Any other
		// type leaves the base select and main table empty.
		RptSqlObject rObject = new RptSqlObject();
		
		try {
			String leftFrom = getFmtTab(baseInfo.getTab());
			
			String leftSql = "";
			String maintab = "";
			switch(itemtype) {
			case 'o':
				maintab = "PCMC_DEPT";
				leftSql = "SELECT "+ leftFrom +".DATA_DATE,"+ leftFrom +".ORG_NO, "+ leftFrom +".KPI_VALUE as $KPICODE$ , "+ leftFrom +".AREA_NO FROM "+leftFrom;
				break;
			case 'p':
				maintab = "PCMC_USER";
				leftSql = "SELECT "+leftFrom+".DATA_DATE, "+leftFrom+".MANAGER_NO, "+leftFrom+".MANAGER_ORG, "+leftFrom+".KPI_VALUE as $KPICODE$ , "+leftFrom+".AREA_NO, "+leftFrom+".KPI_VALUE FROM "+leftFrom;
				//pi_org_kpi_person需要加入人员信息表最后查询所有数据用
				rObject.setInnerjoinStr(" INNER JOIN PCMC_DEPT ON PCMC_USER.DEPTID = PCMC_DEPT.DEPTID ");
				break;
			}
			String kpicode = "";
			StringBuffer leftQuerySb = new StringBuffer();
			ArrayList paraList = new ArrayList();
			String firstLeftTab = "";
			String tempTableName = "";
			//每个指标生成一个LEFT JOIN子查询
			for(Property p : propertyList) {
				// Properties without flysna, or whose real code is empty, add no join.
				if(!StringUtil.isNullOrEmpty(p.getFlysna())){
					//以flysna为准
					kpicode = SunrptUtil.getRealFlysNa(p.getFlysna());
					if(StringUtil.isNullOrEmpty(kpicode)){
						continue;
					}
					if(StringUtil.isNullOrEmpty(firstLeftTab)){
						firstLeftTab = "T_"+kpicode;
					}
					tempTableName = "T_"+kpicode;
					String leftquery = leftSql;
					// A US money type swaps every KPI_VALUE column name in the subquery for
					// KPI_VALUE_US.
					if("US".equals(p.getMoney_type())){
						leftquery = leftquery.replaceAll("KPI_VALUE", "KPI_VALUE_US");
					}
					if(!StringUtil.isNullOrEmpty(sqldatavw)){
						leftquery += " "+sqldatavw;
					}
					// For code "a01" the value column is aliased "KA01" and the subquery becomes
					// T_a01.
					leftquery = leftquery.replace("$KPICODE$", "K"+kpicode.toUpperCase());
					leftquery += " WHERE KPI_CODE= ? ";
					// Parameters are added in the order their "?" appear: KPI code, then date,
					// area, manager and org when the request supplies them. This repeats for each
					// KPI, and queryRptItemData appends filter parameters after these.
					paraList.add(kpicode);
					//查询条件
					String dataDateStr = preq.getReqDataStr("DATA_DATE");
					String areaNoStr =preq.getReqDataStr("AREA_NO");
					String managerNoStr = preq.getReqDataStr("MANAGER_NO");
					String orgNo = preq.getReqDataStr("ORG_NO");
					if(!StringUtil.isNullOrEmpty(dataDateStr)){
						leftquery += " AND DATA_DATE= ? ";
						SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd");
						// DATA_DATE must be yyyy-MM-dd and is bound as java.sql.Date; a parse
						// failure ends the method with whatever rObject holds so far.
						Date paradt = new java.sql.Date(sdf.parse(dataDateStr).getTime());
						paraList.add(paradt);
					}
					
					if(!StringUtil.isNullOrEmpty(areaNoStr)){
						leftquery += " AND AREA_NO= ? ";
						paraList.add(areaNoStr);
					}
					
					if(!StringUtil.isNullOrEmpty(managerNoStr)){
						leftquery += " AND "+leftFrom+".MANAGER_NO= ? ";
						paraList.add(managerNoStr);
					}
					
					if(!StringUtil.isNullOrEmpty(orgNo)){
						leftquery += " AND "+leftFrom+".ORG_NO= ? ";
						paraList.add(orgNo);
					}
					
					switch(itemtype) {
					case 'o':
						leftquery = "LEFT JOIN ("+leftquery+") "+tempTableName;
						leftquery += " ON "+tempTableName+".ORG_NO = PCMC_DEPT.DEPTCODE ";
						// Every join after the first is also aligned to the first subquery on
						// date, org or manager, and area, so the KPI values line up per row.
						if(!firstLeftTab.equals(tempTableName)){
							String leftUnionStr = " AND "+firstLeftTab+".DATA_DATE="+tempTableName+".DATA_DATE AND "+firstLeftTab+".ORG_NO="+tempTableName+".ORG_NO AND "+firstLeftTab+".AREA_NO="+tempTableName+".AREA_NO ";
							leftquery += leftUnionStr;
						}
						break;
					case 'p':
						leftquery = "LEFT JOIN ("+leftquery+") "+tempTableName;
						leftquery += " ON "+tempTableName+".MANAGER_NO = PCMC_USER.USERCODE ";
						if(!firstLeftTab.equals(tempTableName)){
							String leftUnionStr = " AND "+firstLeftTab+".DATA_DATE="+tempTableName+".DATA_DATE AND "+firstLeftTab+".MANAGER_NO="+tempTableName+".MANAGER_NO AND "+firstLeftTab+".AREA_NO="+tempTableName+".AREA_NO ";
							leftquery += leftUnionStr;
						}
						break;
					}
					leftQuerySb.append(leftquery);
				}
				// These setters run on every loop pass, so querytab ends up as the last added T_
				// alias; an empty property list leaves rObject unset.
				rObject.setFromdata(maintab);
				rObject.setQuerytab(tempTableName);
				rObject.setParalist(paraList);
				rObject.setLeftjoinStr(leftQuerySb.toString());

			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rObject;
	}
	
	/**
	 * 截取表名并替换变量
	 * */
	private String getFmtTab(String tab) {
		// tab has the "name(desc)" form built in queryRptBaseInfo; only the name is kept,
		// upper-cased, and then any $AREA_NO$ is substituted.
		tab = tab.substring(0, tab.indexOf("("));
		tab = tab.toUpperCase();
		tab = formatFromData(tab);
		return tab;
	}
	
	

	/**
	 * 获取指标列，排除kpicode字段，GETNA字段取其代码列
	 * */
	private Set<String> getItemColumnsByPlist(List<Property> propertyList) {
		// Set semantics drop duplicate names; GETNA columns contribute their first argument and
		// KPI columns are left out.
		Set<String> set = new HashSet<String>();
		for(Property p : propertyList) {
			String column = p.getFldsna();
			
			if(StringUtils.contains(column,"GETNA(")) {
				String dictinfo = column.substring(column.indexOf("(") + 1, column.lastIndexOf(")"));
				column = dictinfo.split(",")[0];
			} else if(StringUtils.contains(column,"KPINA(") || StringUtils.contains(column,"KPICODE(")){
				//剔除kpicode字段，单独处理
				continue;
			}
			set.add(column);
		}
		return set;
	}
	
	/**
	 * 如：<expReportBaseInfo>
	 *    <title></title>
	 *    <tab></tab>
	 *    ......
	 *    </expReportBaseInfo>
	 * */
	private Element ObjToElement(String eName, Object obj) {
		Element retElement = new Element(eName);
		
		Element dataElement = XmlUtil.createDataObjectElement(obj);
		Element record = dataElement.getChild("Record");
		// removeContent detaches the Record's fields, so they become direct children of the new
		// element without a Record wrapper, as JDOM requires for re-parenting.
		retElement.addContent(record.removeContent());
		return retElement;
	}
	
	/**
	 * 如：
	 * <expReportPropertyList>
	 *     <Record>
	 *           <groupinfo>...</groupinfo><seqno>...</seqno>....
	 *     </Recode>
	 *     <Recode>
	 *          ....
	 *     </Recode>
	 * </expReportPropertyList>     
	 * */
	private Element ObjListToElement(String eName, List<?> objlist) {
		Element retElement = new Element(eName);
		
		// fmtRecordEle and fmtItemRecordEle later read Record children holding fldsna, flysna and
		// colfomat from lists built here.
		XmlUtil.toElement(retElement, objlist);
		return retElement;
	}

	/**
	 * 模板导入后，点击查询刷新页面按当前条件查询
	 * */
	@SuppressWarnings({"unchecked" })
	public void searchReport() {
		try {
			String rptsna = req.getReqDataStr("q_rptsna");
			String credus = req.getReqDataStr("q_credus");
			String repttype = req.getReqDataStr("repttype");
			String pageNum = req.getReqDataStr("pageNum");
			if(rptsna != null && !"".equals(rptsna))
			{
				// Name and creator filters are wrapped in % wildcards; empty values are passed
				// unchanged.
				rptsna = "%"+rptsna+"%";
			}
			if(credus != null && !"".equals(credus))
			{
				credus = "%"+credus+"%";
			}
			HashMap<String,String> paramMap = new HashMap<String,String>();
			paramMap.put("rptsna", rptsna);
			paramMap.put("credus", credus);
			paramMap.put("repttype", repttype);
			
			//用于刷新页面后刷新至原页码
			if(pageNum!= null && !"".equals(pageNum)){
				// Restores the page the client was on after a refresh; without pageNum the list
				// starts at page 1.
				req.setReqPageNo(Integer.parseInt(pageNum));
			}else{
				req.setReqPageNo(1);
			}
			
			Element reportElementList = commonDao.queryByNamedSqlWithPage("com.valbetor.sunrpt.mybatis.public.report.report_select_reportid_listPage", 
					req.getReqPageInfo(),paramMap);
			// removeContent moves the paged rows and page info from the query result into the
			// response.
			req.addRspData(reportElementList.removeContent());
		} catch (JDOMException e) {
			e.printStackTrace();
		}
	}
	
	public void addReport() {
		//前台没有直接增加的功能，无需实现
	}
	
	public void exportExcelTp()
	{
		List arrList = null;
		Map params = null;
		try {
			// A null list and null params are passed with the "rptTp" template name and sheet, so
			// the workbook carries the template only.
			String excelfilename  = ExcelUtil.exportExcelWithObject(arrList, params, "rptTp", "rptTp");
			// The download name keeps the generated file's extension, e.g. ".../x.xlsx" is offered
			// as "报表模板.xlsx".
			String  filename = "报表模板"+ excelfilename.substring(excelfilename.lastIndexOf("."));//下载时的文件名称
			req.addRspFilePathName(excelfilename,filename);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	 /*
	 * 查询报表名称与报表id对应关系
	 */
	public Map<String, String> queryRptinfo(){
		// Maps each report name, normalised by RptExcelParse.toSemiangle, to its rptuid; for
		// duplicate normalised names the first row wins.
		Map<String, String> map = new HashMap<String, String>();
		try {
			List<HashMap<String,Object>> list = commonDao.queryByNamedSqlForList("com.valbetor.sunrpt.mybatis.public.report.report_query_rptinfo", null);
			for(HashMap<String,Object> m : list ){
				String rptuid = m.get("rptuid").toString();
				String rptsna = m.get("rptsna").toString();
				if(!map.containsKey(RptExcelParse.toSemiangle(rptsna))){
					map.put(RptExcelParse.toSemiangle(rptsna), rptuid);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
		return map;
	}
	/**
	 * 查询报表
	 * 只需要获取一次表列相关定义即可
	 * */
	public Element queryRpt(BaseInfo baseInfo, String rptuid,String isqrdata,Boolean isdownload,PkgUtil preq){
		// The Data element is filled in order: base info, properties, headers, condition columns
		// and showDataList. Rows are queried only for a download or when isqrdata is "true".
		Element retElement = new Element("Data");
		try {
			if(baseInfo != null) {
				/**公共部分：返回基础页面用到的相关配置信息*/
				//1.expReportBaseInfo
				Element expReportBaseInfoElement = ObjToElement("expReportBaseInfo", baseInfo);
				retElement.addContent(expReportBaseInfoElement);
				//2.expReportPropertyList
				List<Property> propertyList = queryPropertyListByRptuid(rptuid);
				Element expReportPropertyListElement = ObjListToElement("expReportPropertyList", propertyList);
				retElement.addContent(expReportPropertyListElement);
				//3.expReportHeaderList
				List<Head> expReportHeaderList = queryHeadListByRptuid(rptuid);
				Element expReportHeaderListElement = ObjListToElement("expReportHeaderList", expReportHeaderList);
				retElement.addContent(expReportHeaderListElement);
				//过滤类指标（查询条件）
				List<Property> colcondlist = createCondList(propertyList);
				//设置查询条件的默认值
				colcondlist = setColDefaultVal(colcondlist);
				Element colCondPropertyListElement = ObjListToElement("colCondPropertyList", colcondlist);
				retElement.addContent(colCondPropertyListElement);
				
				Element showDataListElement = new Element("showDataList");
				if(isdownload || "true".equals(isqrdata)){
					showDataListElement = queryRptDataElement(showDataListElement, baseInfo, propertyList, isdownload, preq);
				}
				retElement.addContent(showDataListElement);
				
				// For a download the whole answer is replaced by downloadRpt's empty Data; the
				// file itself goes out through addRspFilePathName.
				if(isdownload){
					Element downloadEle = downloadRpt(baseInfo, expReportHeaderList, propertyList, showDataListElement);
					retElement = new Element("Data");
					retElement.addContent(downloadEle.removeContent());
				}
			}
		} catch (Exception e) {
			 e.printStackTrace();
		}	
		
		return retElement;
	}
	
	/**
	 * 设置条件里面字段的默认值 
	 * */
	private List<Property> setColDefaultVal(List<Property> colcondlist) {
		//	如：ACC_ORG::机构代码(select deptcode as Codeval,deptname as CodeNa from public.pcmc_dept)_@_L_@_%上海%_@_$CURRENT_DEPT$;			
		for(Property p : colcondlist) {
			// colcond is split on "_@_", and its fourth part is the default value; "##" means no
			// default. For example "...(…)_@_L_@_%x%_@_$CURRENT_DEPT$" resolves the last part.
			String colinfo = p.getColcond();
			if(!StringUtil.isNullOrEmpty(colinfo) && colinfo.split("_@_").length>=4){
				String defval = colinfo.split("_@_")[3];
				if(!"##".equals(defval)){
					//默认值按竖线分隔，逐个转换后再拼到一起
					String[] defvalArr = defval.split("\\|");
					String defstr = "";
					for(String dvl:defvalArr){
						defstr += changeVariable(dvl)+"|";
					}
					//字符串组装
					String deffmt = defstr.substring(0, defstr.length()-1);
					// replace swaps every occurrence of the default text within the whole colcond
					// string.
					colinfo =colinfo.replace(defval, deffmt);
					p.setColcond(colinfo);
				}
			}
		}
		return colcondlist;
	}
	
	/**
   	 * 变量转化 
   	 * $AREA_NO$->当前登录区域机构号
   	 * $CURRENT_USER$->当前登录用户
   	 * $CURRENT_DEPT$->当前登录用户所在机构
   	 * $SYS_DATE$->系统当前日期，可加减天数
   	 * $DATA_DATE$->数据日期，可加减天数
   	 * $DATA_DATE_ORG$->数据日期的月份，格式为yyyy-mm
   	 * */
   	private static String changeVariable(String defval){
   		//替换特殊数据
   		if(!StringUtil.isNullOrEmpty(defval) && SunrptUtil.isContainVariable(defval)){
   			// Variables are tried in the listed order and only the first match is replaced; the
   			// user is looked up once for whichever branch applies.
   			UserAuthenticator loginJrafAuth = (UserAuthenticator)UserAuthenticator.getAuthenticator();
 			BimisUser buser = loginJrafAuth.getUser(); 
   			//判断是否含有加减
   			boolean isCount = defval.contains("+") ||defval.contains("-");
   			
   			// In the area, user and department branches any "+" or "-" has no effect; the variable
   			// is simply replaced by text such as "code:name".
   			if(defval.contains("$AREA_NO$")){
   				String areano = buser.getAreano();
   				defval = defval.replace("$AREA_NO$", areano);
   			}else if(defval.contains("$CURRENT_USER$")){
   				String usercode = buser.getUserCode();
   				String username =  buser.getUserName();
   				defval = defval.replace("$CURRENT_USER$", usercode+":"+username);
   			}else if(defval.contains("$CURRENT_DEPT$")){
   				String userdept =  buser.getDeptcode();
   				HashMap<String,Object> param = new HashMap<String,Object>();
   				param.put("deptcode", userdept);
   				String deptname = DeptUserAreaUtil.getDeptInfo("deptname", param);
   				defval = defval.replace("$CURRENT_DEPT$", userdept+":"+deptname);
   			}else if(defval.contains("$SYS_DATE$")){
   				Date d = new Date();
   				if(isCount){
   					//defval：$SYS_DATE$-1
   					defval = defval.replaceAll("\\s*", "");//去除空格
   					// "$SYS_DATE$ - 3" becomes "-3" once spaces and the variable are removed; the
   					// sign is kept and parsed as -3, while a "+2" is stripped to "2". The whole
   					// value is then replaced by the formatted shifted date.
   					String addDayStr = defval.replace("$SYS_DATE$", "");
   					String opertp = addDayStr.substring(0,1);
   					addDayStr = ("+".equals(opertp))?addDayStr.substring(1):addDayStr;
   					int addDay = Integer.parseInt(addDayStr);
   					defval = SunrptUtil.addDayFmt(d,addDay);
   				}else{
   					defval = SunrptUtil.addDayFmt(d,0);
   				}
   			}else if(defval.contains("$DATA_DATE$")){
   				// Works like the system date branch but starts from the stored data date from
   				// queryDataDate.
   				Date dt = queryDataDate();//查询数据日期
				if(isCount){
   					//defval：$DATA_DATE$-1
   					defval = defval.replaceAll("\\s*", "");//去除空格
   					String addDayStr = defval.replace("$DATA_DATE$", "");
   					String opertp = addDayStr.substring(0,1);
   					addDayStr = ("+".equals(opertp))?addDayStr.substring(1):addDayStr;
   					int addDay = Integer.parseInt(addDayStr);
   					defval = SunrptUtil.addDayFmt(dt,addDay);
   				}else{
   					defval = SunrptUtil.addDayFmt(dt,0);
   				}
			}else if(defval.contains("$DATA_DATE_ORG$")){
				//数据日期的月份
				String dt = queryDataMonth();//查询数据日期
				if(isCount){
   					//defval：$DATA_DATE_ORG$-1
   					defval = defval.replaceAll("\\s*", "");//去除空格
   					String addDayStr = defval.replace("$DATA_DATE_ORG$", "");
   					String opertp = addDayStr.substring(0,1);
   					addDayStr = ("+".equals(opertp))?addDayStr.substring(1):addDayStr;
   					// The offset is only checked to be numeric; the value becomes the data month
   					// text either way.
   					Integer.parseInt(addDayStr);
   					defval = dt;
   				}else{
   					defval = dt;
   				}
			}
   		}
   		return defval;
	}
	/**
   	 * 查询系统时间（需要查询表，对应数据库中dataDate结构） 
   	 * */
   	public static Date queryDataDate(){
   		// Being static, it opens its own CommonDao on the current root session instead of using
   		// the inherited one.
   		CommonDao commonDao = null;
   		Date dt = new Date();
   		try {
   			commonDao = new CommonDao(JrafSession.getCurrentRootSession());
   			List list = commonDao.queryByNamedSqlForList("com.valbetor.sunrpt.mybatis.public.report.querySysPubDataDate",null);
   			// The first row must be a yyyy-MM-dd string; with no row or on failure the current
   			// time is returned.
   			if(!list.isEmpty()){
   				String dtstr = (String)list.get(0);
   				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
   				dt = sdf.parse(dtstr);
   			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dt;	
	}
   	/**
   	 * 查询系统时间（月份） 
   	 * */
   	public static String queryDataMonth(){
   		CommonDao commonDao = null;
   		String dtstr = "";
   		try {
   			commonDao = new CommonDao(JrafSession.getCurrentRootSession());
   			List list = commonDao.queryByNamedSqlForList("com.valbetor.sunrpt.mybatis.public.report.querySysPubDataDate",null);
   			if(!list.isEmpty()){
   				dtstr = (String)list.get(0);
   				// Keeps the yyyy-MM part of the stored yyyy-MM-dd value; returns "" when no row
   				// comes back.
   				dtstr = dtstr.substring(0, 7);
   			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dtstr;	
	}
	
	/**
	 * 报表下载
	 * */
	private Element downloadRpt( BaseInfo baseInfo,
			List<Head> headerList, List<Property> propertyList,
			Element showDataListElement) {
		Element downloadEle = new Element("Data");
		try {
			// A millisecond timestamp in the name keeps repeated downloads of the same title
			// distinct.
			SimpleDateFormat sdf  = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-S");
			String filename = baseInfo.getTitle()+sdf.format(new Date())+".xlsx";//下载时的文件名称
			//导出的文件设计查询机构和查询条件的相关显示
			RptExcelExport rpt = new RptExcelExport();
			String excelfilename  = rpt.exportExcel(filename,baseInfo,headerList,propertyList,showDataListElement);
			// Forward slashes become backslashes and then every backslash becomes File.separator,
			// so either input style ends with the platform separator.
			excelfilename =excelfilename.replace("/","\\");
			excelfilename =excelfilename.replace("\\",File.separator);
			//文件下载
			req.addRspFilePathName(excelfilename,filename);
		} catch (Exception e) {
			 e.printStackTrace();
		}	
		// The returned Data stays empty; its only role is to replace queryRpt's answer on
		// download.
		return downloadEle;
		
	}

	
	/**
	 * 根据不同的tabtype，查询相关信息
	 * 统计型------》RPT_TABTYPE_DATA
	 * 指标型------》RPT_TABTYPE_ITEM
	 * */
	private Element queryRptDataElement(Element showDataList, BaseInfo baseInfo,  List<Property> propertyList,Boolean isdownload,PkgUtil preq) {
		
		// Any tab type other than the two constants returns showDataList unchanged.
		if(RPT_TABTYPE_DATA.equals(baseInfo.getTabtype())){
			//明细查询、数据列表
			showDataList = queryRptDetailData(showDataList, baseInfo, propertyList, isdownload,preq);
		}else if(RPT_TABTYPE_ITEM.equals(baseInfo.getTabtype())){
			//指标列
			showDataList = queryRptItemData(showDataList, baseInfo,  propertyList,isdownload,preq);
		}
		
		return showDataList;
		
	}
	
	/**
	 * 通过sqlObject查询指标报表
	 * */
	private Element queryRptItemData(Element showDataList, BaseInfo baseInfo, List<Property> propertyList , Boolean isdownload,PkgUtil preq) {
		try {
			// Type 'p' is the default; PI_ORG_KPI_PERSON is tested before PI_ORG_KPI because the
			// person table name also contains the org one.
			char itemtype = 'p';
			String leftFrom = getFmtTab(baseInfo.getTab());
			String datavw = baseInfo.getDatavw();
			String userid = preq.getUserID().toString();
			//解析查询条件，PRODCD::产品代码($PRODCD_$=STR)_%房贷%
			String sqldatavw = RptExcelParse.parseDatavw(datavw,leftFrom,"INNER JOIN",userid);
				if(leftFrom.indexOf("PI_ORG_KPI_PERSON") > -1) {
					itemtype = 'p';
				}else if(leftFrom.indexOf("PI_ORG_KPI") > -1) {
					itemtype = 'o';
				}else if(leftFrom.indexOf("PI_ORG_KPI_TEAM") > -1) {
					itemtype = 't';
				}
			//根据实体分别进行查询
			RptSqlObject ro = getLeftJoinsInfo(baseInfo,preq, propertyList, itemtype,sqldatavw);
			ArrayList list = ro.getParalist();
			//生成列语句
			ro = createQueryColumnsAndGroupForItem(ro, propertyList, itemtype);
			List<Property> colcondlist = createCondList(propertyList);
			// The alias-to-table map lets condition columns be qualified with the right KPI
			// subquery or the main query table.
			RptSqlObject rof = SunrptUtil.createQueryFilter(preq, colcondlist, ro.getColTabMap());
			//指标型报表字段转化的特殊性，可能在过滤语句中添加
			ro.setFilters(rof.getFilters());
			// Filter parameters go after the join parameters, matching the order their "?" were
			// collected.
			if(rof.getParalist()!=null){
				list.addAll(rof.getParalist());
			}
			ro.setParalist(list);
			//排序信息
			List<Property> orderlist = createOrderList(propertyList);
			//合计，最后查询合计字段
			List<String> lsumList = getSumTypeList(propertyList, "lsum");
			List<String> sumList = getSumTypeList(propertyList, "sum");
			//排序
			List<RptOrderInfo> orderInfoList  = SunrptUtil.createOrderInfo(orderlist);
			ro.setOrderlist(orderInfoList);
			
			if(isdownload){
				ro.setIspage(ISPAGE_NO);//下载不分页
			}else{
				String ispage = baseInfo.getIspage();
				ro.setIspage(ispage);
				//数据分页
				if(ISPAGE_YES.equals(ispage)){
					try {
						// The request's PageInfo carries page size and number into queryDataByRo.
						ro.setPageInfo(preq.getReqPageInfo());
					} catch (JDOMException e) {
						e.printStackTrace();
					}//传过来的PageInfo用于分页查询
				}
			}
			//查询数据
			Element dataEle = queryDataByRo(ro);
			//处理字典
			Element expReportPropertyListElement = ObjListToElement("expReportPropertyList", propertyList);
			// The lsum row is summed in memory over the rows actually returned, so with paging it
			// covers the current page only.
			if(!lsumList.isEmpty()){
				//合计
				Element lsumE = createLsumElement(dataEle, lsumList, "expLsum");
				lsumE = fmtRecordEle(expReportPropertyListElement, lsumE, ro.getFunctionCols());
				showDataList.addContent(lsumE);
			}
			
			if(!sumList.isEmpty()){
				// The sum query reuses from, joins, filters and parameters, but replaces the
				// columns and drops grouping and ordering, so one row of totals comes back as
				// expSum.
				String sumcolumns = createSumColumnsForItem(sumList);
				//把之前的列覆盖掉。
				ro.setColumns(sumcolumns.toUpperCase());
				ro.setGroupByStr(null);
				ro.setOrderlist(null);
				Element sumE =queryDataByRo(ro);
				sumE = fmtRecordEle(expReportPropertyListElement, sumE, ro.getFunctionCols());
				Element expSum = new Element("expSum").addContent(sumE.removeContent());
				showDataList.addContent(expSum);
			}
			
			// Rows are formatted only when the query reported no error; otherwise errinfo and
			// errsql are passed on untouched.
			if(dataEle.getChild("errinfo") == null) {
				//处理字典输出描述 若计算列没有错误
				dataEle = fmtItemDataEle(expReportPropertyListElement, dataEle);
			}
			// removeContent moves the Records and PageInfo into showDataList.
			showDataList.addContent(dataEle.removeContent());
			
		} catch (Exception e1) {
			e1.printStackTrace();
			showDataList.addContent(new Element("errinfo").setText("查询语句出错，请检查模板配置："+e1.getMessage()));
		}
		return showDataList;
	}
	
	/**
	 * 处理指标型数据列表
	 * */
	private Element fmtItemDataEle(Element expReportPropertyListElement, Element dataListEle) {
		Element newE = fmtItemRecordEle(expReportPropertyListElement, dataListEle);
		Element pageInfo = dataListEle.getChild("PageInfo");
		if(pageInfo != null) {
			Element pageE = SunrptUtil.createPageInfoElement(pageInfo);
			newE.addContent(pageE);
		}
		return newE;
	}
	
	
	/**
	 * 处理指标型Recode列表
	 * */
	private Element fmtItemRecordEle(Element expReportPropertyListElement, Element dataListEle) {
		Element ele = new Element("TODO");
		try {
			req.addRspData(ele.addContent(dataListEle));
		} catch (JDOMException e) {
			e.printStackTrace();
		}
		
		List<Element> expReportPropertyList = expReportPropertyListElement.getChildren("Record");
		List<Element> recordlist = new ArrayList<Element>();
		
		//报表的列名
		int colNum = expReportPropertyList.size();
		String[] showdata = new String[colNum];
		String[] showdatafmt = new String[colNum];
		for(int z=0;z<colNum;z++){
			Element element = expReportPropertyList.get(z);
			// Item rows are keyed by flysna when present, else fldsna, since
			// createQueryColumnsAndGroupForItem aliases columns the same way.
			String fldsna = element.getChildText("flysna");
			if(StringUtil.isNullOrEmpty(fldsna))
				fldsna = element.getChildText("fldsna");
			
			String fldsnafmt = element.getChildText("colfomat");
			if(StringUtils.contains(fldsna,"KPINA(") || StringUtils.contains(fldsna, "KPICODE(")){
				String kpicode = element.getChildText("flysna");
				showdata[z] = "k"+SunrptUtil.getRealFlysNa(kpicode).toLowerCase();
			}else{
				// A GETNA name is kept as the whole lowercased expression here and detected after
				// upper-casing below.
				showdata[z] = fldsna.trim().toLowerCase();
			}
			showdatafmt[z]= fldsnafmt;
		}
		
		List<Element> showDataList = dataListEle.getChildren("Record");
		try {
			for(int k=0;k<showDataList.size();k++){
				Element recordEle = new Element("Record");
				Element recordE = showDataList.get(k);
				
				for(int z=0;z<showdata.length;z++){
					String eleName = showdata[z].toUpperCase();
					String showdatatemp = "";
					if(StringUtils.contains(eleName,"GETNA(")){
						String dictinfo = eleName.substring(eleName.indexOf("(") + 1, eleName.lastIndexOf(")"));
						if(dictinfo.split(",").length > 3){
						//有字典函数处理
						//TEST.PROV_CODE,PUB_ADMIN_PROV(SP_No)
							String tablname = dictinfo.split(",")[1];
							String column = dictinfo.split(",")[2];
							String fieldName = dictinfo.split(",")[3];
							// GETNA(A,B,C,D) reads the record child "a", then looks up its
							// description with queryNameByCode(B, D, C, value).
							String code = dictinfo.split(",")[0].toLowerCase();//需要改为小写
							String colValue = recordE.getChildText(code);
							showdatatemp = (String)queryNameByCode(tablname,fieldName,column,colValue);
						}
						eleName = SunrptUtil.parseGetNa(dictinfo.split(",")[0]);
					}else{
						String code = showdata[z];
						showdatatemp = recordE.getChildText(code);
					}
					Element newdateE = new Element(eleName);
					String datafmt = showdatafmt[z];
					// Unlike detail reports, empty values stay empty instead of "--", and money is
					// always shown with 2 decimals.
					if(!StringUtil.isObjNullOrEmpty(showdatatemp)){
						if(!StringUtil.isObjNullOrEmpty(datafmt)&& datafmt.indexOf(":")>-1){
							String fmttp = datafmt.substring(0,datafmt.indexOf(":"));
							String parastr = datafmt.substring(datafmt.indexOf(":")+1);
							if("M".equals(fmttp)){
								newdateE.setText(SunrptUtil.formatMoney(showdatatemp,2));
							}else if("S".equals(fmttp)){
								Map options = Util.getParamDetails("knp",parastr);
								newdateE.setText((String) options.get(showdatatemp));
							}else if("D".equals(fmttp)){
								newdateE.setText(Util.formatDate(showdatatemp, "date", parastr));
							}else if("N".equals(fmttp)){
								showdatatemp = SunrptUtil.rptformatNum(parastr,showdatatemp);
								newdateE.setText(showdatatemp);
							}else{
								newdateE.setText(showdatatemp);
							}
						}else{
							newdateE.setText(showdatatemp);
						}
					}else
						newdateE.setText(showdatatemp);
					
					recordEle.addContent(newdateE);
				}
				
				recordlist.add(recordEle);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		//重塑数据
		Element newEle = new Element(dataListEle.getName());
		newEle.addContent(recordlist);
		return newEle;
	}
	
	/**
	 * Detail path: selects from the one table named before "(" in tab, with $AREA_NO$ replaced but
	 * without upper-casing. Filters are qualified through colTabMap, which holds only mainTable,
	 * and all bind values come from the filter builder.
	 */
	private Element queryRptDetailData(Element showDataList, BaseInfo baseInfo,
			 List<Property> propertyList, Boolean isdownload,PkgUtil preq) {
		try {
			RptSqlObject ro = new RptSqlObject();
			Map<String,String> colTabMap = new HashMap<String,String>();
			
			//处理SQL对象
			//	1.列查询列表拼接
			String fromtab = baseInfo.getTab();
			String tabsql = fromtab.substring(0,fromtab.indexOf("("));
			tabsql = formatFromData(tabsql);
			ro.setFromdata(tabsql);
			colTabMap.put("mainTable", tabsql);//主表放入map中，方便统一设置查询条件
			String datavw = baseInfo.getDatavw();
			String userid =preq.getUserID().toString();
			// The parsed data view is stored separately on ro for createRptSql to place after the
			// from table.
			ro.setDatavw(RptExcelParse.parseDatavw(datavw,tabsql,"INNER JOIN",userid));
			ro = createQueryColumnsAndGroup(ro,baseInfo.getTabtype(),propertyList,tabsql);
			
			//过滤类指标（查询条件）
			List<Property> colcondlist = createCondList(propertyList);
			//排序信息
			List<Property> orderlist = createOrderList(propertyList);
			//合计，最后查询合计字段
			List<String> lsumList = getSumTypeList(propertyList, "lsum");
			List<String> sumList = getSumTypeList(propertyList, "sum");
			
			//组装
			RptSqlObject rof = SunrptUtil.createQueryFilter(preq,colcondlist,colTabMap);
			List<RptOrderInfo> orderInfoList  = SunrptUtil.createOrderInfo(orderlist);
			ro.setFilters(rof.getFilters());
			ro.setParalist(rof.getParalist());
			ro.setOrderlist(orderInfoList);
			if(isdownload){
				ro.setIspage(ISPAGE_NO);//下载不分页
			}else{
				String ispage = baseInfo.getIspage();
				ro.setIspage(ispage);
				//数据分页
				if(ISPAGE_YES.equals(ispage)){
					try {
						ro.setPageInfo(preq.getReqPageInfo());
					} catch (JDOMException e) {
						e.printStackTrace();
					}//传过来的PageInfo用于分页查询
				}
			}
			
			//	查询数据
			Element dataEle = queryDataByRo(ro);
			//处理字典
			Element expReportPropertyListElement = ObjListToElement("expReportPropertyList", propertyList);
			if(!lsumList.isEmpty()){
				//合计
				Element lsumE = createLsumElement(dataEle,lsumList,"expLsum");
				lsumE = fmtRecordEle(expReportPropertyListElement,lsumE,ro.getFunctionCols());
				showDataList.addContent(lsumE);
			}
			
			if(!sumList.isEmpty()){
				//聚合
				String sumcolumns = createSumColumns(sumList,tabsql);
				ro.setColumns(sumcolumns);
				ro.setOrderlist(null);
				ro.setGroupByStr(null);
				Element sumE =queryDataByRo(ro);
				sumE = fmtRecordEle(expReportPropertyListElement,sumE,ro.getFunctionCols());
				Element expSum = new Element("expSum").addContent(sumE.removeContent());
				showDataList.addContent(expSum);
			}
			
			// Unlike lsum and sum, the main rows go through fmtDataEle so their PageInfo is kept.
			if(dataEle.getChild("errinfo") == null)
				//处理字典输出描述
				dataEle = fmtDataEle(expReportPropertyListElement, dataEle,ro.getFunctionCols());
			showDataList.addContent(dataEle.removeContent());
		} catch (Exception e) {
			e.printStackTrace();
			showDataList.addContent(new Element("errinfo").setText("查询语句出错，请检查模板配置："+e.getMessage()));
		}
		
		return showDataList;
	}
	
	
	/**
	 * 根据rptuid查询表头
	 * */
	private List<Head> queryHeadListByRptuid(String rptuid) {
		List<Head> expReportHeaderList = new ArrayList<Head>();
		try {
			Map<String, Object> param=new HashMap<String,Object>();
			param.put("rptuid", rptuid);
			// The lookup is scoped by the request's corpcode; on BimisException an empty list is
			// returned.
			param.put("corpcode", req.getCorpcode());
			expReportHeaderList = commonDao.queryByNamedSqlForList("com.valbetor.sunrpt.mybatis.public.report.queryHeaderList",param);
		} catch (BimisException e) {
			e.printStackTrace();
		}
		
		return expReportHeaderList;
	}
	
	
	/**
	 * 根据rptuid查询指标
	 * */
	private List<Property> queryPropertyListByRptuid(String rptuid) {
		List<Property> expReportPropertyList = new ArrayList<Property>();
		try {
			// rptuid itself is the statement parameter; failures leave the list empty.
			expReportPropertyList = commonDao.queryByNamedSqlForList("com.valbetor.sunrpt.mybatis.public.report.queryPropertyList", rptuid);
			
		} catch (BimisException e) {
			e.printStackTrace();
		}
		return expReportPropertyList;
	}
	
	/**
	 * Reads one definition row and maps it to BaseInfo; returns null when no row is found or on
	 * error, and callers then do nothing.
	 */
	private BaseInfo queryRptBaseInfo(String rptuid) {
		
		BaseInfo expReportBaseInfo =null;
		 
		try {
	    		Map<String, Object> paraMap = new HashMap<String, Object>();
				paraMap.put("rptuid", rptuid);
				paraMap.put("corpCode", req.getCorpcode());
		        HashMap<String, String> bm = commonDao.getSqlSession().selectOne("com.valbetor.sunrpt.mybatis.public.report.report_query_baseinfo",paraMap);
		       
		        if (bm != null && !bm.isEmpty())
		        {
		        	expReportBaseInfo = new BaseInfo();
		        	expReportBaseInfo.setTitle(bm.get("rptsna"));
		        	expReportBaseInfo.setDatasrcid(bm.get("tablna"));
		        	expReportBaseInfo.setTabtype(bm.get("reptype"));
		        	expReportBaseInfo.setBala_rule("平衡关系校验规则");
		        	// tab is stored as "tabsql(dtschn)", the form getFmtTab and queryRptDetailData
		        	// split at "(".
		        	String btab = bm.get("tabsql")+"("+bm.get("dtschn")+")";
		        	expReportBaseInfo.setTab(btab);
		        	expReportBaseInfo.setTypena(bm.get("typena"));
		        	expReportBaseInfo.setDatavw(bm.get("datavw"));
		        	expReportBaseInfo.setIspage(bm.get("ispage"));
		        }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return expReportBaseInfo;
	}
	
	/**
	 * 创建排序语句
	 * */
	public List<Property> createOrderList(
			List<Property> expReportPropertyList) {
		List<Property> orderlist = new LinkedList<Property>();
		for(Property p : expReportPropertyList) {
			// A property takes part in ordering when its order_info contains "ORDER"; list order
			// follows property order.
			if(!StringUtil.isNullOrEmpty(p.getOrder_info()) && (p.getOrder_info().indexOf("ORDER") > -1)) {
				orderlist.add(p);
			}
		}
		
		return orderlist;
	}
	
	/**
	 * 核心方法，先根据rptuid查询基础信息，再封装到模型中，
	 * 最后输出结果
	 * */
	public void queryReport() {
		try {
			String rptuid = req.getReqDataStr("rptuid");
			String isqrdata = req.getReqDataStr("isqrdata");
			boolean isdownload = false;
			String isdownloadStr = req.getReqDataStr("isdownload");
			if(!StringUtil.isNullOrEmpty(isdownloadStr)){
				// Boolean.valueOf yields true only for "true", ignoring case; any other text means
				// no download.
				isdownload = Boolean.valueOf(isdownloadStr);
			}
			BaseInfo baseInfo = queryRptBaseInfo(rptuid);
			if(baseInfo != null) {
				//分页-首次通过查询进入没有分页参数，所以要重新赋值
				if(ISPAGE_YES.equals(baseInfo.getIspage())){
					String pageNo = req.getReqDataStr("pageNum");
					if(pageNo != null && !"".equals(pageNo)){
						req.setReqPageNo(Integer.parseInt(pageNo));
					}
				}
				Element retElement = queryRpt(baseInfo, rptuid,isqrdata,isdownload,req);
				// removeContent moves the sections of Data straight into the response.
				req.addRspData(retElement.removeContent());
			}
		} catch (JDOMException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 根据查询报表生成excel报表导出
	 * @throws Exception
	 */
	public void expReportExcel()  throws Exception{
		String rptuid = req.getReqDataStr("rptuid");
		
		BaseInfo baseInfo = queryRptBaseInfo(rptuid);
		if(baseInfo != null) {
			// 实例化需要注入commonDao与请求对象
			ReportExport export = new ReportExport(commonDao,req);

            // ReportExport does the whole export; a null map sends no file, and a missing entry is
            // sent as the text "null".
            Map<String,String> fileMap =  export.queryRptNew(baseInfo,rptuid);
            if(null != fileMap){
            	req.addRspFilePathName(fileMap.get("filePath")+"", fileMap.get("fileName")+"");
            }
		}
	}
	
	/**
   	 * 替换表名中的区域变量
   	 * @param tabsql 表名
   	 * @return 替换后的表名
   	 */
   	private String formatFromData(String tabsql){
   		//替换特殊数据
   		if(tabsql.contains("$AREA_NO$")){
   			// The user is looked up only when the name holds $AREA_NO$, and every occurrence is
   			// replaced by the user's area number.
   			UserAuthenticator loginJrafAuth = (UserAuthenticator)UserAuthenticator.getAuthenticator();
 			BimisUser buser = loginJrafAuth.getUser(); 
   			String areano = buser.getAreano();
   			tabsql = tabsql.replace("$AREA_NO$", areano);
   		}
   		return tabsql;
	}
	
	/**
   	 * 根据代码转化为描述
   	 * @param tablname  表名称
   	 * @param fieldName 转化列名称
   	 * @param column 返回列名称
   	 * @param colValue 代码值
   	 */
	public Object queryNameByCode(String tablname,String fieldName,String column,Object colValue){
		// Starts from the code value itself, so when the lookup finds nothing or fails the caller
		// gets the code back; otherwise it gets the first row.
		Object descname = colValue;
		try {
			Map<String, Object> paramap = new  HashMap<String, Object>();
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
	
	public void addRpt(){
		try {
			String rptName = req.getReqDataStr("rptName");
			String linkUrl = req.getReqDataStr("linkUrl");
			HashMap<String,Object> param = new HashMap<String,Object>();
			// The new rptuid is the next value of the sys_rpt_define sequence.
			param.put("rptuid", DBOprProxy.getNextSequenceNumber("sys_rpt_define"));
			param.put("rptName", rptName);
			param.put("linkUrl", linkUrl);
			param.put("tablna", "0");
			param.put("orgcode", UserAuthenticator.currentAuthenticator().getUser().getDeptcode());
			param.put("orgseq", "0");
			param.put("ownflg", "0");
			param.put("credus", req.getUserCD());
			param.put("crecdt", DatetimeUtil.getCurrentDate());
			param.put("ispage", ISPAGE_NO);
			// Type "3" is neither constant, so queryRptDataElement returns no rows for such a
			// report; it is stored unpaged with tablna "0".
			param.put("reptype", "3");
			commonDao.insertByNamedSql("com.valbetor.sunrpt.mybatis.public.report.insertRpt", param);
			// On success the navigation keys close the dialog and refresh the manager_report tab;
			// a failure sends only retCode and retMessage.
			req.addRspData("retCode", "200");
			req.addRspData("retMessage", "添加成功");
			req.addRspData("callbackType", "closeCurrent");
			req.addRspData("navTabId", "manager_report");
		} catch (Exception e) {
			e.printStackTrace();
			try {
				req.addRspData("retCode", "300");
				req.addRspData("retMessage", "添加失败");
			} catch (JDOMException e1) {
				e1.printStackTrace();
			}
		}
	}
}
