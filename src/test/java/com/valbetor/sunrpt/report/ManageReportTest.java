/*
 * Exercises report management through ActorHost: adding link reports with addRpt, listing them
 * page by page and by filter with searchReport, and deleting reports with ReprotDelActor. Results
 * are checked in the response XML and directly in the report tables through ReportFixture.rows.
 * Names carry a nanoTime tag so rows from earlier runs do not change the counts.
 */
package com.valbetor.sunrpt.report;

import static com.valbetor.sunrpt.report.ReportFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/**
 * 查询报表列表，添加链接报表，删除报表
 */
public class ManageReportTest {

	/**
	 * Gathers each Record's rptsna text in response order; a record without rptsna contributes
	 * null.
	 */
	static List<String> names(Element rsp) {
		List<String> names = new ArrayList<String>();
		for (Object r : rsp.getChild("RspData").getChildren("Record")) {
			names.add(((Element) r).getChildText("rptsna"));
		}
		return names;
	}

	static Element search(int pageSize, String... fields) throws Exception {
		// 请求中的页码 9 被 pageNum 取代，没有 pageNum 时为第 1 页
		return call(page(request(ACTION, "searchReport", fields), pageSize, 9));
	}

	@Test
	public void addedLinkReportsAreListedAPageAtATime() throws Exception {
		String tag = "列表" + System.nanoTime();
		for (String name : new String[] { "A", "B", "C" }) {
			Element rsp = call(request(ACTION, "addRpt", "rptName", tag + name, "linkUrl", "/rpt/" + name + ".jsp")).getChild("RspData");
			assertEquals("200", rsp.getChildText("retCode"));
			assertEquals("添加成功", rsp.getChildText("retMessage"));
		}
		// Expected: REPTYPE 3, ISPAGE 0, the requesting user admin as creator, org 0001. The last
		// column is 1 when the creation date is today.
		assertEquals(Arrays.asList(tag + "A|3|0|admin|0001|/rpt/A.jsp|1"), rows("SELECT RPTSNA, REPTYPE, ISPAGE, CREDUS, ORGCODE, LNKURL,"
				+ " DATE(CRECDT) = CURDATE() FROM SYS_RPT_DEFINE WHERE RPTSNA = ?", tag + "A"));

		// Three matches at page size 2 give RecordCount 3 and PageCount 2: two names on page 1 and
		// one on page 2. The names are sorted before comparing, since no order across pages is
		// asserted.
		Element first = search(2, "q_rptsna", tag, "pageNum", "1");
		assertEquals(2, names(first).size());
		assertEquals("3", first.getChild("RspData").getChild("PageInfo").getChildText("RecordCount"));
		assertEquals("2", first.getChild("RspData").getChild("PageInfo").getChildText("PageCount"));
		Element second = search(2, "q_rptsna", tag, "pageNum", "2");
		assertEquals(1, names(second).size());
		List<String> all = new ArrayList<String>(names(first));
		all.addAll(names(second));
		java.util.Collections.sort(all);
		assertEquals(Arrays.asList(tag + "A", tag + "B", tag + "C"), all);

		assertEquals(Arrays.asList(tag + "B"), names(search(10, "q_rptsna", tag + "B")));
		// q_credus dmi still finds all three, so the creator filter matches part of admin;
		// repttype 1 finds none of these type-3 rows.
		assertEquals(3, names(search(10, "q_rptsna", tag, "q_credus", "dmi", "repttype", "3")).size());
		assertTrue(names(search(10, "q_rptsna", tag, "repttype", "1")).isEmpty());

		// A 300-character name, made by replacing the NULs of a fresh char array with x, is
		// expected to be rejected with retCode 300.
		Element failed = call(request(ACTION, "addRpt", "rptName", new String(new char[300]).replace('\0', 'x'), "linkUrl", "/x"));
		assertEquals("300", failed.getChild("RspData").getChildText("retCode"));
		assertEquals("添加失败", failed.getChild("RspData").getChildText("retMessage"));
	}

	@Test
	public void checkedReportsLoseAllTheirRows() throws Exception {
		String imported = importDetailReport("删除" + System.nanoTime());
		String kept = importDetailReport("保留" + System.nanoTime());
		String link = "删除链接" + System.nanoTime();
		call(request(ACTION, "addRpt", "rptName", link, "linkUrl", "/x.jsp"));
		String linkUid = rows("SELECT RPTUID FROM SYS_RPT_DEFINE WHERE RPTSNA = ?", link).get(0);

		// The checkbox field is repeated once per report to delete; request keeps each as its own
		// element.
		Element rsp = call(request("com.valbetor.sunrpt.report.ReprotDelActor", "delRptReport", "rptuidreportcheckbox", imported,
				"rptuidreportcheckbox", linkUid)).getChild("RspData");
		assertEquals("200", rsp.getChildText("retCode"));
		assertEquals("删除成功", rsp.getChildText("retMessage"));
		// Each result reads definition|fields|header cells|sources|source configs. Both deleted
		// reports drop to zero, while the untouched detail report keeps 1|6|7|1|6.
		assertEquals(Arrays.asList("0|0|0|0|0", "0|0|0|0|0", "1|6|7|1|6"), Arrays.asList(counts(imported), counts(linkUid), counts(kept)));
	}

	/** 报表的定义、字段、表头、数据来源、来源配置的行数 */
	static String counts(String rptuid) throws Exception {
		// Source tables are taken from both the fields and the definition. The query binds rptuid
		// seven times: once for each of the three direct counts and twice for each tablna
		// subquery.
		String tablna = "(SELECT TABLNA FROM SYS_RPT_FIELD WHERE RPTUID = ? UNION SELECT TABLNA FROM SYS_RPT_DEFINE WHERE RPTUID = ?)";
		return rows("SELECT (SELECT COUNT(*) FROM SYS_RPT_DEFINE WHERE RPTUID = ?), (SELECT COUNT(*) FROM SYS_RPT_FIELD WHERE RPTUID = ?),"
				+ " (SELECT COUNT(*) FROM SYS_PLN_THSET WHERE RPTUID = ?), (SELECT COUNT(*) FROM SYS_RPT_DTS WHERE TABLNA IN " + tablna + "),"
				+ " (SELECT COUNT(*) FROM SYS_RPT_CONFIG WHERE TABLNA IN " + tablna + ")", rptuid, rptuid, rptuid, rptuid, rptuid, rptuid,
				rptuid).get(0);
	}
}
