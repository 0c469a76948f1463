/*
 * Reads the report's base info, column definitions and headers through the MyBatis statements
 * under NS. It turns the columns into a RptSqlObject holding the select list, source table,
 * filters with their parameters, the permission join and the ordering. It then loads the
 * dictionary and hands all of it to ReportExportPool.deal. The PkgUtil built from the command-line
 * conditions supplies both the condition values read by createQueryFilterParaMap and the signed-in
 * admin's corpcode and user id.
 */
package com.valbetor.sunrpt.example;

import com.valbetor.jraf.db.CommonDao;
import com.valbetor.jraf.security.UserAuthenticator;
import com.valbetor.jraf.services.JrafSession;
import com.valbetor.jraf.util.PkgUtil;
import com.valbetor.sunrpt.entity.BaseInfo;
import com.valbetor.sunrpt.entity.Head;
import com.valbetor.sunrpt.entity.Property;
import com.valbetor.sunrpt.entity.RptSqlObject;
import com.valbetor.sunrpt.report.ReportExportPool;
import com.valbetor.sunrpt.util.KnpParamUtil;
import com.valbetor.sunrpt.util.RptExcelParse;
import com.valbetor.sunrpt.util.SunrptUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.jdom.Element;

/**
 * 示例调用方：ReportExportPool.deal 在本模块中没有调用方，这里替调用方做它那一份：
 * 为一张已导入的明细报表备好查询对象（列、来源表、条件、参数）、列定义、基础信息、表头与字典，
 * 交给 deal，打印得到的文件（不超过 40000 行为一个 .xlsx，否则为一个 .zip），deal 返回 null（导出失败）时打印“导出失败”。
 * 运行：mvn -q compile exec:java -Dexec.mainClass=com.valbetor.sunrpt.example.LargeExportExample -Dexec.args="rptuid 2024-12-31 CUSTNA=张"
 */
public class LargeExportExample {
	/**
	 * Namespace prefix of the mapped statements; each select call appends the statement name to
	 * it.
	 */
	static final String NS = "com.valbetor.sunrpt.mybatis.public.report.";

	public static void main(String[] args) throws Exception {
		// With fewer than two arguments the size is negative and NegativeArraySizeException is
		// thrown; exactly two arguments give no conditions.
		String[] conditions = new String[args.length - 2];
		System.arraycopy(args, 2, conditions, 0, conditions.length);
		Map<String, Object> file = export(args[0], args[1], conditions);
		System.out.println(file == null ? "导出失败" : "文件: " + file.get("filePath") + " 下载名: " + file.get("fileName"));
	}

	/** 导出报表 rptuid 的数据；conditions 为查询条件，形如 CUSTNA=张。 */
	public static Map<String, Object> export(String rptuid, String dataDate, String... conditions) throws Exception {
		Element reqData = new Element("ReqData");
		for (String c : conditions) {
			// Each condition is split at its first "=", so "CUSTNA=张" becomes a CUSTNA element
			// with text 张. A condition with no "=" makes indexOf return -1, and substring then
			// throws.
			reqData.addContent(new Element(c.substring(0, c.indexOf("="))).setText(c.substring(c.indexOf("=") + 1)));
		}
		PkgUtil req = new PkgUtil(new Element("Request").addContent(reqData), UserAuthenticator.signIn("admin").getUser());
		CommonDao commonDao = new CommonDao(JrafSession.getCurrentRootSession());
		SqlSession session = commonDao.getSqlSession();

		// 基础信息、列定义、表头
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("rptuid", rptuid);
		param.put("corpcode", req.getCorpcode());
		// If no row matches the rptuid, bm is null and the next line throws NullPointerException.
		Map<String, String> bm = session.selectOne(NS + "report_query_baseinfo", param);
		String tab = bm.get("tabsql");
		BaseInfo baseInfo = new BaseInfo();
		baseInfo.setTitle(bm.get("rptsna"));
		baseInfo.setTabtype(bm.get("reptype"));
		baseInfo.setTypena(bm.get("typena"));
		// For tabsql RPT_TRAN_DTL and dtschn 交易明细 this gives "RPT_TRAN_DTL(交易明细)".
		baseInfo.setTab(tab + "(" + bm.get("dtschn") + ")");
		baseInfo.setDatavw(bm.get("datavw"));
		List<Property> properties = session.selectList(NS + "queryPropertyList", rptuid);
		List<Head> headers = session.selectList(NS + "queryHeaderList", param);

		// 查询对象：列（GETNA 列取代码，别名 FUNC_代码）、来源表、条件与参数、排序
		StringBuffer columns = new StringBuffer();
		Map<String, String> functionCols = new HashMap<String, String>();
		List<Property> conds = new ArrayList<Property>();
		List<Property> orders = new ArrayList<Property>();
		Map<String, String> colTabMap = new HashMap<String, String>();
		colTabMap.put("mainTable", tab);
		for (Property p : properties) {
			// The field name is upper-cased before GETNA( is matched and before the alias is
			// built, so the aliases are upper case.
			String col = p.getFldsna().toUpperCase();
			if (col.contains("GETNA(")) {
				// For GETNA(ORG_NO,PCMC_DEPT,DEPTCODE,DEPTNAME), the text after "(" split on ","
				// starts with ORG_NO. The select item becomes tab.ORG_NO as FUNC_ORG_NO, and
				// functionCols maps FUNC_ORG_NO to the whole expression.
				String code = col.substring(col.indexOf("(") + 1).split(",")[0];
				functionCols.put("FUNC_" + code, col);
				col = tab + "." + code + " as FUNC_" + code;
			} else {
				col = tab + "." + col + " as " + col;
			}
			// The comma goes only between items, never before the first one.
			columns.append(columns.length() == 0 ? "" : ", ").append(col);
			// A column is a condition when its colcond contains Y anywhere. colTabMap is keyed by
			// the field name in its original case, not by the upper-cased col.
			if (p.getColcond() != null && p.getColcond().indexOf("Y") > -1) {
				conds.add(p);
				colTabMap.put(p.getFldsna(), tab);
			}
			// Only columns whose order_info contains ORDER feed createOrderInfo, which builds the
			// ordering list.
			if (p.getOrder_info() != null && p.getOrder_info().indexOf("ORDER") > -1) {
				orders.add(p);
			}
		}
		RptSqlObject filter = SunrptUtil.createQueryFilterParaMap(req, conds, colTabMap, baseInfo);
		RptSqlObject ro = new RptSqlObject();
		ro.setColumns(columns.toString());
		ro.setFunctionCols(functionCols);
		ro.setFromdata(tab);
		// The permission view from datavw is joined to the source table with INNER JOIN for the
		// signed-in user's id.
		ro.setDatavw(RptExcelParse.parseDatavw(baseInfo.getDatavw(), tab, "INNER JOIN", req.getUserID().toString()));
		ro.setFilters(filter.getFilters());
		ro.setParaMap(filter.getParaMap());
		ro.setOrderlist(SunrptUtil.createOrderInfo(orders));

		HashMap<String, HashMap<String, String>> dictionary = KnpParamUtil.getKnpDict(commonDao, req.getCorpcode());
		// The pool uses the same CommonDao and request that the filters above were built from.
		return new ReportExportPool(commonDao, req).deal(dataDate, null, ro, properties, baseInfo, headers, dictionary);
	}
}
