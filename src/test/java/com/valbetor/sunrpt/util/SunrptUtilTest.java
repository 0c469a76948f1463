/*
 * Tests how SunrptUtil turns coded query conditions and request fields into SQL filters with bind
 * values. It also covers how order settings become an ORDER BY and the money, percent and number
 * format helpers. Requests are jdom ReqData elements wrapped in PkgUtil, and conditions are
 * Property objects holding the coded strings checked in RptExcelParseTest.
 */
package com.valbetor.sunrpt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valbetor.jraf.util.PkgUtil;
import com.valbetor.sunrpt.entity.BaseInfo;
import com.valbetor.sunrpt.entity.Property;
import com.valbetor.sunrpt.entity.RptOrderInfo;
import com.valbetor.sunrpt.entity.RptSqlObject;
import com.valbetor.sunrpt.report.ReportExport;

import java.sql.Date;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.junit.Test;

/**
 * 查询条件、排序与格式的规则
 */
public class SunrptUtilTest {

	/**
	 * Builds a Property with only a field name, a coded condition and an order setting.
	 */
	static Property prop(String fldsna, String colcond, String order) {
		Property p = new Property();
		p.setFldsna(fldsna);
		p.setColcond(colcond);
		p.setOrder_info(order);
		return p;
	}

	/**
	 * Arguments alternate field name and value, and an odd count throws when fields[i + 1] runs
	 * past the end. A name given twice adds two elements, which is how a multi-valued field such
	 * as a checkbox is sent. The user given to PkgUtil is null.
	 */
	static PkgUtil request(String... fields) {
		Element reqData = new Element("ReqData");
		for (int i = 0; i < fields.length; i += 2) {
			reqData.addContent(new Element(fields[i]).setText(fields[i + 1]));
		}
		return new PkgUtil(new Element("Request").addContent(reqData), null);
	}

	/**
	 * Holds one condition per control type. The GETNA(...) field filters on its first argument
	 * ORG_NO, as the expected filter shows.
	 */
	static final List<Property> CONDITIONS = Arrays.asList(
			prop("NAME", "Y(text_@_0_@_0_@_##_@_LIKE)", null),
			prop("OPEN_DATE", "Y(dt_@_yyyy-MM-dd_@_0_@_##_@_>=)", null),
			prop("BIZ_DATE", "Y(bwdt_@_yyyy-MM-dd_@_0_@_##_@_=)", null),
			prop("AMT", "Y(bwtx_@_0_@_0_@_##_@_=)", null),
			prop("CCY", "Y(select_@_pams,crcycd_@_0_@_##_@_=)", null),
			prop("KIND", "Y(checkbox_@_pams,kind_@_0_@_##_@_=)", null),
			prop("GETNA(ORG_NO,PCMC_DEPT,DEPTCODE,DEPTNAME)", "Y(dialog_@_brchno_@_0_@_##_@_=)", null));

	@Test
	public void enteredConditionsBecomeFiltersWithPositionalBinds() {
		// Range controls read name_1 and name_2 as lower and upper bounds. BIZ_DATE gives only _2,
		// so only '<=' appears, while AMT gives both and adds '>=' and '<='. The repeated KIND and
		// ORG_NO's '0001,0002' each become an in list with one ? per value.
		PkgUtil req = request("NAME", "张", "OPEN_DATE", "2024-03-01", "BIZ_DATE_2", "2024-03-31", "AMT_1", "100",
				"AMT_2", "200", "CCY", "CNY", "KIND", "A", "KIND", "B", "ORG_NO", "0001,0002");
		Map<String, String> colTabMap = new HashMap<String, String>();
		colTabMap.put("mainTable", "T");
		// Columns get the mainTable alias from colTabMap, which is T here.
		RptSqlObject rof = SunrptUtil.createQueryFilter(req, CONDITIONS, colTabMap);
		assertEquals(" T.NAME LIKE ?  AND  T.OPEN_DATE >= ?  AND  T.BIZ_DATE <= ?  AND  T.AMT >= ?  AND  T.AMT <= ?  AND "
				+ " T.CCY = ?  AND T.KIND in ( ?,? )  AND T.ORG_NO in ( ?,? ) ", rof.getFilters());
		// Bind values follow the order of the ? marks. The LIKE text gets % on both sides, dates
		// become java.sql.Date, and amounts become floats (100f and 200f).
		assertEquals(Arrays.asList("%张%", Date.valueOf("2024-03-01"), Date.valueOf("2024-03-31"), 100f, 200f, "CNY", "A", "B",
				"0001", "0002"), rof.getParalist());
	}

	@Test
	public void conditionsNotEnteredAddNoFilterAndAMissingRequiredOneMatchesNothing() {
		// With a null colTabMap the column has no alias. Only CCY has a value, so every other
		// condition is left out.
		RptSqlObject rof = SunrptUtil.createQueryFilter(request("CCY", "USD"), CONDITIONS, null);
		assertEquals(" CCY = ? ", rof.getFilters());
		List<Property> required = Arrays.asList(prop("NAME", "Y(text_@_0_@_1_@_##_@_=)", null),
				prop("BIZ_DATE", "Y(bwdt_@_yyyy-MM-dd_@_1_@_##_@_=)", null));
		// BIZ_DATE is required but neither bound is given, so the whole filter becomes ' 1 = 2 ',
		// which matches no row.
		assertEquals(" 1 = 2 ", SunrptUtil.createQueryFilter(request("NAME", "x"), required, null).getFilters());
		// One bound is enough for a required range: BIZ_DATE_1 alone gives '>='.
		assertEquals(" NAME = ?  AND  BIZ_DATE >= ? ",
				SunrptUtil.createQueryFilter(request("NAME", "x", "BIZ_DATE_1", "2024-01-01"), required, null).getFilters());
	}

	@Test
	public void parameterMapFiltersNameTheirValues() {
		BaseInfo item = new BaseInfo();
		item.setTabtype("2");
		List<Property> conds = Arrays.asList(prop("DATA_DATE", "Y(dt_@_yyyy-MM-dd_@_0_@_##_@_=)", null),
				prop("NAME", "Y(text_@_0_@_0_@_##_@_LIKE)", null), prop("KIND", "Y(checkbox_@_pams,kind_@_0_@_##_@_=)", null));
		// Filters use named #{...} placeholders instead of ?, and each checkbox value gets an
		// indexed key such as KIND_0. The paraMap holds exactly two values because DATA_DATE is
		// dropped for tabtype 2.
		RptSqlObject rof = SunrptUtil.createQueryFilterParaMap(request("DATA_DATE", "2024-03-01", "NAME", "%E5%BC%A0", "KIND", "A"),
				conds, null, item);
		// 指标型报表不以 DATA_DATE 过滤，文本先做 URL 解码
		assertEquals("NAME LIKE#{NAME} AND KIND in ( #{KIND_0} ) ", rof.getFilters());
		assertEquals("%张%", rof.getParaMap().get("NAME"));
		assertEquals("A", rof.getParaMap().get("KIND_0"));
		assertEquals(2, rof.getParaMap().size());
		// A required condition with no value gives the same ' 1 = 2 ' filter as the positional
		// variant.
		RptSqlObject none = SunrptUtil.createQueryFilterParaMap(request(), Arrays.asList(prop("NAME", "Y(text_@_0_@_1_@_##_@_=)", null)),
				null, item);
		assertEquals(" 1 = 2 ", none.getFilters());
	}

	@Test
	public void ordersAreSortedByNumberAndHiddenOrdersUseTheirOwnColumn() {
		// Orders are sorted by their number, not by list position, so ORDER(1,…) comes first.
		// Names are upper-cased (amt to AMT), and GETNA(...) sorts on its first argument.
		// HIDE_ORDER's third argument gives the sort column in place of the field name.
		List<RptOrderInfo> orders = SunrptUtil.createOrderInfo(Arrays.asList(prop("amt", null, "ORDER(2,DESC)"),
				prop("GETNA(ORG_NO,PCMC_DEPT,DEPTCODE,DEPTNAME)", null, "ORDER(1,ASC)"), prop("NAME", null, "HIDE_ORDER(3,ASC,T.SORT_NO)")));
		assertEquals("[ORG_NO ASC, AMT DESC, T.SORT_NO ASC]", orders.toString());
		RptSqlObject ro = new RptSqlObject();
		ro.setColumns("T.AMT as AMT");
		ro.setFromdata("T");
		ro.setFilters(" T.AMT > ? ");
		ro.setGroupByStr("T.ORG_NO");
		ro.setOrderlist(orders);
		// In the SQL, each order column gains the T. prefix unless it already has it, so T.SORT_NO
		// stays as is.
		assertEquals("SELECT T.AMT as AMT FROM T WHERE  T.AMT > ?  GROUP BY T.ORG_NO ORDER BY T.ORG_NO ASC,T.AMT DESC,T.SORT_NO ASC",
				ReportExport.createRptSql(ro).toString());
	}

	@Test
	public void numberAndExcelFormats() {
		// formatMoney groups thousands and rounds to the given scale: 1234.6 at scale 0 gives
		// 1,235. null gives an empty string.
		assertEquals("1,234,567.50", SunrptUtil.formatMoney("1234567.5", 2));
		assertEquals("1,235", SunrptUtil.formatMoney("1234.6", 0));
		assertEquals("", SunrptUtil.formatMoney(null, 2));
		// rptformatNum takes the decimal count first, as a string.
		assertEquals("3.14", SunrptUtil.rptformatNum("2", "3.14159"));
		assertEquals("3", SunrptUtil.rptformatNum("0", "3.14159"));
		// 'M:,' has no digit count and falls back to two decimals.
		assertEquals("#,##0.000", SunrptUtil.getExcelMoneyFormat("M:3"));
		assertEquals("#,##0.00", SunrptUtil.getExcelMoneyFormat("M:,"));
		assertEquals("0%", SunrptUtil.getExcelPercentFormat("P:0"));
		assertEquals("0.0%", SunrptUtil.getExcelPercentFormat("P:1"));
		// A count that is not a number gives null rather than throwing.
		assertNull(SunrptUtil.getFormatNumber("N:x"));
		assertEquals(Integer.valueOf(4), SunrptUtil.getFormatNumber("N:4"));
		// parseGetNa appends _GETNA to the column name. isContainVariable finds a $...$ variable
		// even when an offset follows it.
		assertEquals("ORG_NO_GETNA", SunrptUtil.parseGetNa("ORG_NO"));
		assertTrue(SunrptUtil.isContainVariable("$DATA_DATE$-1"));
	}
}
