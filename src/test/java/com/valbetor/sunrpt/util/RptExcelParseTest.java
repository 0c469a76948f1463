/*
 * Pins how RptExcelParse turns template cell text into coded setting strings. It covers query
 * conditions, list formats, sums, orders, table types, hyperlinks and data-view joins.
 */
package com.valbetor.sunrpt.util;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * 模板中各行文字解析为报表配置的规则
 */
public class RptExcelParseTest {

	@Test
	public void queryConditionsBecomeTypeFormatRequiredDefaultAndOperator() {
		// A condition becomes five '_@_'-separated fields: control type, format, required flag,
		// default and operator. 必填 gives 1 and 非必填 gives 0, 无 gives ## as the default, and a
		// missing fifth argument gives '='.
		assertEquals("Y(text_@_0_@_1_@_##_@_LIKE)", RptExcelParse.parseColcond("Y(输入框,无,必填,无,模糊匹配)"));
		// The date format is rewritten from YYYY-MM-DD to yyyy-MM-dd, and $系统日期$ becomes
		// $SYS_DATE$ with its offset kept.
		assertEquals("Y(bwdt_@_yyyy-MM-dd_@_0_@_$SYS_DATE$-1_@_=)",
				RptExcelParse.parseColcond("Y(区间日期控件,YYYY-MM-DD,非必填,$系统日期$-1)"));
		// 全角标点先转半角，下拉框的字典写为 代码_类型
		assertEquals("Y(select_@_pams,crcycd_@_0_@_CNY_@_>)", RptExcelParse.parseColcond("Y(下拉框，币种（pams_crcycd）,非必填,CNY,大于)"));
		assertEquals("Y(dialog_@_brchno_@_0_@_$CURRENT_DEPT$_@_=)", RptExcelParse.parseColcond("Y(弹出框,机构,非必填,$当前机构$)"));
		// 不是查询条件的原样返回
		assertEquals("N", RptExcelParse.parseColcond("N"));
	}

	@Test
	public void listFormatsSumsAndOrders() {
		// M:2 becomes 'M:,' and drops the digit count, while N:2 is kept. A dictionary name in
		// brackets becomes code,type.
		assertEquals("M:,", RptExcelParse.parseListDataFmt("M:2"));
		assertEquals("S:pams,crcycd", RptExcelParse.parseListDataFmt("S:币种(pams_crcycd)"));
		assertEquals("D:yyyy-MM-dd hh:mm", RptExcelParse.parseListDataFmt("D:YYYY-MM-DD hh:mm"));
		assertEquals("N:2", RptExcelParse.parseListDataFmt("N:2"));
		// Sum kinds stay joined by '|', with 单页小计 as lsum and 所有合计 as sum. An unknown kind gives
		// "0".
		assertEquals("lsum|sum", RptExcelParse.parseSum("单页小计|所有合计"));
		assertEquals("0", RptExcelParse.parseSum("平均"));
		// Full-width brackets and comma become ASCII, and 降序 becomes DESC.
		assertEquals("ORDER(1,DESC)", RptExcelParse.parseOrder("ORDER（1，降序）"));
		assertEquals("1", RptExcelParse.parseTabType("明细数据"));
		assertEquals("2", RptExcelParse.parseTabType("指标数据"));
	}

	@Test
	public void linksPointAtTheReportIdAndItsParameters() {
		Map<String, String> reports = new HashMap<String, String>();
		reports.put("销售报表", "12");
		Map<String, String> columns = new HashMap<String, String>();
		columns.put("机构代码", "ORG_NO");
		columns.put("日期", "DATA_DATE");
		// The result is flag_@_report id_@_columns. 是 gives 1, the report name is looked up in
		// reports, and each '|'-separated label becomes its column name. 否 gives flag 0, and an
		// unknown report gives id 0.
		assertEquals("1_@_12_@_ORG_NO,DATA_DATE", RptExcelParse.parseAhrefInfo("A(是,销售报表,机构代码|日期)", reports, columns));
		assertEquals("0_@_0_@_ORG_NO", RptExcelParse.parseAhrefInfo("A(否,没有的报表,机构代码)", reports, columns));
	}

	@Test
	public void dataViewJoinsTheTableByItsColumnsForTheUser() {
		// Each '|'-separated pair is a view column and a table column joined by '=', and the
		// view's USERID is compared with the given user id. A null setting gives no join at all.
		assertEquals("INNER JOIN V_AUTH ON V_AUTH.ORG_NO = T.ORG_NO AND V_AUTH.AREA = T.AREA_NO  AND V_AUTH.USERID = 7 ",
				RptExcelParse.parseDatavw("V_AUTH(权限,ORG_NO,ORG_NO|AREA,AREA_NO)", "T", "INNER JOIN", "7"));
		assertEquals("", RptExcelParse.parseDatavw(null, "T", "INNER JOIN", "7"));
	}
}
