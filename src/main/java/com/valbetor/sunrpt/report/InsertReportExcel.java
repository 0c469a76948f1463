/*
 * Saves one imported report definition to the database through named SQL inserts. insertReport
 * unpacks the base info, header list and field list from the map and runs the inserts in a fixed
 * order: data source, report definition, header cells, field configuration, then report fields.
 * insertSysRptDefine draws the new report key from a sequence and keeps it in globalPrtuid, which
 * the header and field inserts then read, so those two must run after it. The lookup helpers find
 * a report key by title or a header id by parent name, and parseFldsna trims KPI field names for
 * both field inserts.
 */
package com.valbetor.sunrpt.report;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.db.CommonDao;
import com.valbetor.jraf.db.DBOprProxy;
import com.valbetor.jraf.security.UserAuthenticator;
import com.valbetor.jraf.util.StringUtil;
import com.valbetor.sunrpt.entity.BaseInfo;
import com.valbetor.sunrpt.entity.Head;
import com.valbetor.sunrpt.entity.Property;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class InsertReportExcel {
	//全局变量，主键SEQ
	public String globalPrtuid = "";
	/**
	 * Each call overwrites globalPrtuid, so every header and field row written by one import
	 * carries the key made in that same call.
	 */
	public void insertReport(Map<String, Object> baseMap, CommonDao comm, String usercode, String deptcode, String deptid) throws BimisException{
		BaseInfo baseInfo = (BaseInfo) baseMap.get("baseInfo");//基础信息
		List<Head> headerList = (List<Head>) baseMap.get("headerList");//标题信息
		List<Property> dataList = (List<Property>) baseMap.get("dataList");//字段信息

		insertSysRptDts(baseInfo, comm);
		insertSysRptDefine(baseInfo, comm, usercode, deptcode, deptid);
		insertSysPlnShset(comm, headerList, baseInfo);
		insertSysRptConfig(comm, dataList, baseInfo);
		insertSysRptField(comm, dataList, baseInfo, globalPrtuid);


	}


	public void insertSysRptDts(BaseInfo baseInfo ,CommonDao comm) throws BimisException {
		HashMap<String, String> paramsMap = new HashMap<String,String>();
		String tab = baseInfo.getTab();
		String tabsql = tab;
		String dtschn = "";
		// Both brackets must be present; a plain table name keeps tabsql as the whole string and
		// dtschn empty.
		if(tab.indexOf("(") > -1 && tab.indexOf(")") > -1 ){//如果有括号表明数据源是嵌套的SQL
			// The part before the first "(" is the source name, so "V_ORD(Orders)" gives tabsql
			// "V_ORD".
			tabsql = tab.substring(0, tab.indexOf("(",0));
			// Everything after the first "(" up to but not including the final character is kept,
			// so "V_ORD(Orders)" gives dtschn "Orders".
			dtschn = tab.substring(tab.indexOf("(", 0)+1, tab.length()-1);
		}
		paramsMap.put("tablna", baseInfo.getDatasrcid());
		paramsMap.put("tabsql", tabsql);
		paramsMap.put("dtschn", dtschn);
		paramsMap.put("dtsctp", "0");
		comm.insertByNamedSql("com.valbetor.sunrpt.mybatis.public.report.report_insert_sysrptdts",paramsMap);

	}



	public void insertSysRptDefine(BaseInfo baseInfo, CommonDao comm,
			String usercode, String deptcode, String deptid)
			throws BimisException {
		HashMap<String, Object> paramsMap = new HashMap<String,Object>();
		// The key is taken from the sys_rpt_define sequence before the insert, so it is known to
		// the later steps without reading it back.
		long prtuid = DBOprProxy.getNextSequenceNumber("sys_rpt_define");
		globalPrtuid = String.valueOf(prtuid);

		Date datetemp = new Date();
		paramsMap.put("prtuid", globalPrtuid);
		paramsMap.put("prtsna", baseInfo.getTitle());
		paramsMap.put("tablna", baseInfo.getDatasrcid());
		paramsMap.put("poshow", "1");
		paramsMap.put("orgcode", deptcode);
		paramsMap.put("orgseq", deptid);
		paramsMap.put("ownflg", "0");
		paramsMap.put("fldnas", "");
		paramsMap.put("credus", usercode);
		paramsMap.put("crecdt", datetemp);
		paramsMap.put("ispage", "1");
		paramsMap.put("isinqr", "1");
		paramsMap.put("datavw", baseInfo.getDatavw());
		paramsMap.put("jsprna", baseInfo.getTitle());
		paramsMap.put("lnkurl", "");
		paramsMap.put("lkkyst", "");
		paramsMap.put("reptype", baseInfo.getTabtype());

		comm.insertByNamedSql("com.valbetor.sunrpt.mybatis.public.report.report_insert_sysrptdefine", paramsMap);

	}


	public void insertSysPlnShset(CommonDao comm, List<Head> headerList, BaseInfo baseInfo) throws BimisException {
		HashMap<String, String> paramsMap = new HashMap<String,String>();
		// Read from the field set by insertSysRptDefine, so this holds the new report's key only
		// after that method has run.
		String rptuid = globalPrtuid;
		// One map is reused for every header, which is sound because each pass puts every key
		// again.
		for (int i = 0; i < headerList.size(); i++) {
			Head header = headerList.get(i);
			paramsMap.put("thId", String.valueOf(header.getThId()));
			paramsMap.put("prtuId", rptuid);
			paramsMap.put("thLevel", String.valueOf(header.getThLevel()));
			paramsMap.put("thSeq", header.getThSeq());
			paramsMap.put("thName", header.getThName());
			paramsMap.put("thRowspan", String.valueOf(header.getThRowspan()));
			paramsMap.put("thColspan", String.valueOf(header.getThColspan()));
			paramsMap.put("thSortId", String.valueOf(header.getThSortId()));
			// The parent id comes from the Head's prtuId, which findExcelHeadInfo sets to the
			// parent header's thId or to "0" for a top-level cell.
			paramsMap.put("thParentId", String.valueOf(header.getPrtuId()));
			// The company code comes from the logged-in user, so each header row is scoped to the
			// current user's company.
			paramsMap.put("corpcode", UserAuthenticator.currentAuthenticator().getUser().getCorpcode());

			comm.insertByNamedSql("com.valbetor.sunrpt.mybatis.public.report.report_insert_sysplnthset", paramsMap);
		}
	}


	public void insertSysRptConfig(CommonDao comm, List<Property> dataList, BaseInfo baseInfo) throws BimisException {
		HashMap<String, String> paramsMap = new HashMap<String,String>();
		for (int i = 0; i < dataList.size(); i++) {
			// Reset on every pass so a property without a format does not inherit the previous
			// property's dictionary code.
			String dictcd = "";
			Property property = dataList.get(i);
			paramsMap.put("tablna", baseInfo.getDatasrcid());
			paramsMap.put("fldsna", parseFldsna(property.getFldsna()));
			paramsMap.put("fldchn", property.getFldchn());
			paramsMap.put("lupurl", "");
			String colfomat = property.getColfomat();
			String fldknd = "C";
			//colfomat 格式为 类型:字典代码
			if (!StringUtil.isObjNullOrEmpty(colfomat)) {
				// A non-empty format is read as kind and dictionary code split at ':', so "D:SEX"
				// gives fldknd "D" and dictcd "SEX"; without a format the kind stays "C".
				fldknd = colfomat.split(":")[0];
				dictcd = colfomat.split(":")[1];
			}
			paramsMap.put("fldknd", fldknd);
			paramsMap.put("dictcd", dictcd);
			comm.insertByNamedSql("com.valbetor.sunrpt.mybatis.public.report.report_insert_sysrptconfig", paramsMap);
		}
	}


	public void insertSysRptField(CommonDao comm, List<Property> dataList, BaseInfo baseInfo, String globalPrtuid) throws BimisException {
		HashMap<String, String> paramsMap = new HashMap<String,String>();
		for (int i = 0; i < dataList.size(); i++) {
			Property property = dataList.get(i);
			paramsMap.put("rptuid", globalPrtuid);
			// Display order is the 1-based position in the list, so the third property is stored
			// with dspsort "3".
			paramsMap.put("dspsort", i+1+"");
			paramsMap.put("tablna", baseInfo.getDatasrcid());
			paramsMap.put("fldsna", parseFldsna(property.getFldsna()));
			paramsMap.put("flysna", property.getFlysna());
			paramsMap.put("fldchn", property.getFldchn());
			// The display name gets the same Chinese field name as fldchn.
			paramsMap.put("flddpn", property.getFldchn());
			paramsMap.put("money_type", property.getMoney_type());
			paramsMap.put("pro_desc", property.getProdesc());
			paramsMap.put("col_cond", property.getColcond());
			paramsMap.put("col_cond_cn", property.getColcond_cn());
			// The format is trimmed here but not in insertSysRptConfig, and getColfomat must
			// return a non-null value for this call.
			paramsMap.put("col_fomat", property.getColfomat().trim());
			paramsMap.put("col_fomat_cn", property.getColfomat_cn());
			paramsMap.put("aherf_info", property.getAherf_info());
			paramsMap.put("aherf_info_cn", property.getAherf_info_cn());
			paramsMap.put("group_info", property.getGroup_info());
			paramsMap.put("order_info", property.getOrder_info());
			paramsMap.put("order_info_cn", property.getOrder_info_cn());
			paramsMap.put("isosum", property.getSum());
			paramsMap.put("isosum_cn", property.getSum_cn());
			paramsMap.put("qual_rule", property.getQual_rule());
			comm.insertByNamedSql("com.valbetor.sunrpt.mybatis.public.report.report_insert_sysrptfield", paramsMap);
		}
	}

	/**
	 * 根据报表标题，找出对应的报表ID
	 * */
	public String findRptuidByTitle(CommonDao comm,String title){
		//初始化报表ID
		String rptuid = null;
		HashMap<String, String> hashmap = new HashMap<String, String>();
		try {
			hashmap.put("title", title);
			Element e = comm.queryByNamedSql("com.valbetor.sunrpt.mybatis.public.report.report_query_rptuid",hashmap);
			// removeContent detaches the result rows from the returned element; only the first row
			// is read, so any further matches are ignored.
			List<Element> list = e.removeContent();
			if (list.size()>0)
				rptuid = list.get(0).getChildTextTrim("RPTUID");
		} catch (Exception e) {
			// Any failure is printed and thrown on, so null means only that nothing matched.
			e.printStackTrace();
			throw e;
		}
		return rptuid;
	}

	/**
	 * 根据父级表头名称，找出对应的父级ID
	 * */
	public String findThParentIdByParentName(CommonDao comm,String thParentName){
		//初始化父级ID
		String thParentId = null;
		HashMap<String, String> hashmap = new HashMap<String, String>();
		try {
			hashmap.put("thParentName", thParentName);
			// The search is limited to the current user's company, so a same-named header of
			// another company is not matched.
			hashmap.put("corpcode", UserAuthenticator.currentAuthenticator().getUser().getCorpcode());
			Element e = comm.queryByNamedSql("com.valbetor.sunrpt.mybatis.public.report.report_query_thparentid",hashmap);
			List<Element> list = e.removeContent();
			if (list.size()>0)
				thParentId = list.get(0).getChildTextTrim("TH_ID");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return thParentId;
	}

	/**
	 * 修改字段的对应的字段名称，可以从里面找出真正的KPINA，例如Sunrpt_code=KPINA(T0105_1,CUSTKEY)  改成KPINA(T0105_1)
	 * */
	public static String parseFldsna(String fldsna) {
		// Null, empty, or unmarked names come back unchanged. KPINA is checked first.
		// "KPICODE(A1,B)" and "KPICODE(A1)" both become "KPICODE(A1)", and "KPINA(N,B)" becomes
		// "KPINA(N)": the readers of FLDSNA know a KPI column by its KPINA(/KPICODE( mark.
		if(!StringUtil.isObjNullOrEmpty(fldsna)){
			if(fldsna.indexOf("KPINA(") > -1 || fldsna.indexOf("KPICODE(") > -1){
				String mark = fldsna.indexOf("KPINA(") > -1 ? "KPINA(" : "KPICODE(";
				// Only the text between the first "(" and the last ")" is kept, so any prefix such
				// as "Sunrpt_code=" is dropped before the mark is added back.
				fldsna = fldsna.substring(fldsna.indexOf("(")+1, fldsna.lastIndexOf(")"));
				if(fldsna.indexOf(',') > -1)
					fldsna = fldsna.substring(0, fldsna.indexOf(','));
				fldsna = mark+fldsna+")";
			}
		}
		return fldsna;
	}

}
