/*
 * Checks queryReport on an imported detail report. It covers the condition defaults offered,
 * filtered and paged data with page subtotals and grand totals, error replies for bad conditions
 * and a broken source, and the .xlsx download. Data calls go through ReportFixture.query, which
 * adds isqrdata=true. Downloads set isdownload=true and read, then delete, the workbook named by
 * the File element. Expected values follow from the four rows tranTable loads and the template
 * that detailReport fills.
 */
package com.valbetor.sunrpt.report;

import static com.valbetor.sunrpt.report.ReportFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valbetor.sunrpt.util.SunrptUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jdom.Element;
import org.junit.Test;

/**
 * 查询明细报表，下载
 */
public class QueryReportTest {

	/**
	 * Renders each child as name=text in document order, so a whole record or PageInfo compares as
	 * one list.
	 */
	static List<String> texts(Element record) {
		List<String> texts = new ArrayList<String>();
		for (Object e : record.getChildren()) {
			texts.add(((Element) e).getName() + "=" + ((Element) e).getText());
		}
		return texts;
	}

	@Test
	public void conditionsPagesTotalsAndFormats() throws Exception {
		String rptuid = importDetailReport("查询" + System.nanoTime());
		// 条件默认值
		Element data = call(request(ACTION, "queryReport", "rptuid", rptuid)).getChild("RspData");
		List<String> defaults = new ArrayList<String>();
		for (Object r : data.getChild("colCondPropertyList").getChildren("Record")) {
			// Each colcond is split on _@_ and its fourth part is the default value, e.g.
			// admin:管理员 for $当前用户$ and the date for $系统日期$-1.
			defaults.add(((Element) r).getChildText("colcond").split("_@_")[3]);
		}
		assertEquals(Arrays.asList("admin:管理员", SunrptUtil.addDayFmt(new Date(), -1), "CNY", "##", "0001:总行", "2024-12-31"), defaults);
		assertTrue(data.getChild("showDataList").getChildren().isEmpty());

		// Range conditions take _1 and _2 suffixes for lower and upper bounds; ORG_NO takes a
		// comma list. With 张 matched fuzzily and March as the range, 张三 (1234.5) and 张四 (200)
		// qualify, and 张五 on 04-01 falls outside.
		String[] cond = { "CUSTNA", "张", "TRANDT_1", "2024-03-01", "TRANDT_2", "2024-03-31", "ORG_NO", "0001,0002" };
		// At page size 1, descending amount shows 张三 first. expLsum totals this page only; expSum
		// totals both rows, 1234.5 + 200 = 1,434.50.
		data = query(rptuid, 1, 1, cond).getChild("showDataList");
		assertEquals(Arrays.asList("CUSTNA=张三", "TRANDT=2024/03/01", "CRCYCD=人民币", "TRANAM=1,234.50", "ORG_NO_GETNA=总行",
				"DATA_DT=2024-12-31"), texts(data.getChild("Record")));
		assertEquals(1, data.getChildren("Record").size());
		assertEquals(Arrays.asList("RecordCount=2", "PageSize=1", "PageNo=1", "PageCount=2"), texts(data.getChild("PageInfo")));
		assertEquals("1,234.50", data.getChild("expLsum").getChild("Record").getChildText("TRANAM"));
		assertEquals("1,434.50", data.getChild("expSum").getChild("Record").getChildText("TRANAM"));

		data = query(rptuid, 1, 2, cond).getChild("showDataList");
		assertEquals("张四", data.getChild("Record").getChildText("CUSTNA"));
		assertEquals("美元", data.getChild("Record").getChildText("CRCYCD"));
		assertEquals("200.00", data.getChild("expLsum").getChild("Record").getChildText("TRANAM"));

		// 下拉框、区间数值、日期
		data = query(rptuid, 10, 1, "CUSTNA", "四", "CRCYCD", "CNY", "TRANAM_1", "500", "DATA_DT", "2024-12-31").getChild("showDataList");
		assertEquals(1, data.getChildren("Record").size());
		assertEquals("李四", data.getChild("Record").getChildText("CUSTNA"));
	}

	@Test
	public void aMissingRequiredConditionGivesNoRowsAndABadSourceAnError() throws Exception {
		String rptuid = importDetailReport("出错" + System.nanoTime());
		// CUSTNA is required in the template, so leaving it out gives zero records instead of an
		// error.
		Element data = query(rptuid, 10, 1, "CRCYCD", "CNY").getChild("showDataList");
		assertTrue(data.getChildren("Record").isEmpty());
		assertEquals("0", data.getChild("PageInfo").getChildText("RecordCount"));
		// 日期不合格式：答以出错，指明所填的值
		data = query(rptuid, 10, 1, "CUSTNA", "张", "TRANDT_1", "2024/03/01").getChild("showDataList");
		assertTrue(data.getChildText("errinfo"), data.getChildText("errinfo").contains("2024/03/01"));

		// Pointing the source SQL at an unknown table makes the generated SELECT fail; the reply
		// then holds the message and the SQL, and no records.
		sql("UPDATE SYS_RPT_DTS S JOIN SYS_RPT_DEFINE D ON D.TABLNA = S.TABLNA SET S.TABSQL = 'NO_SUCH_TABLE' WHERE D.RPTUID = ?", rptuid);
		data = query(rptuid, 10, 1, "CUSTNA", "张").getChild("showDataList");
		assertTrue(data.getChildText("errinfo"), data.getChildText("errinfo").startsWith("查询语句出错，请检查模板配置："));
		assertTrue(data.getChildText("errsql"), data.getChildText("errsql").startsWith("SELECT NO_SUCH_TABLE.CUSTNA as CUSTNA"));
		assertNull(data.getChild("Record"));
	}

	@Test
	public void downloadWritesTitleHeadersAndFormattedRows() throws Exception {
		String title = "下载" + System.nanoTime();
		String rptuid = importDetailReport(title);
		// TRANDT_2 alone caps the date at 03-31, so of the 张 rows only 张三 and 张四 are written, in
		// descending amount order.
		Element rsp = call(request(ACTION, "queryReport", "rptuid", rptuid, "isdownload", "true", "CUSTNA", "张", "TRANDT_2", "2024-03-31"));
		Element file = rsp.getChild("File");
		assertTrue(file.getAttributeValue("name").startsWith(title) && file.getAttributeValue("name").endsWith(".xlsx"));
		File path = new File(file.getAttributeValue("path"));
		XSSFSheet sheet = new XSSFWorkbook(path.getPath()).getSheetAt(0);
		path.delete();
		assertEquals(title, sheet.getRow(0).getCell(0).getStringCellValue());
		assertEquals("统计数据", sheet.getRow(1).getCell(0).getStringCellValue());
		// The title and 统计数据 span A to F; the two-row header merges A, E and F down and B:D across
		// for 交易信息.
		assertEquals(Arrays.asList("A1:F1", "A2:F2", "A3:A4", "B3:D3", "E3:E4", "F3:F4"), merges(sheet));
		assertEquals(Arrays.asList("客户名称", "交易信息", "", "", "机构", "数据日期"), cells(sheet.getRow(2)));
		assertEquals(Arrays.asList("", "交易日期", "币种", "交易金额", "", ""), cells(sheet.getRow(3)));
		assertEquals(Arrays.asList("张三", "2024/03/01", "人民币", "1,234.50", "总行", "2024-12-31"), cells(sheet.getRow(4)));
		assertEquals(Arrays.asList("张四", "2024/03/05", "美元", "200.00", "总行", "2024-12-31"), cells(sheet.getRow(5)));
		// The sheet ends at the second data row; nothing is written after it.
		assertEquals(5, sheet.getLastRowNum());
	}

	@Test
	public void downloadWhoseFileCannotBeWrittenOffersNoFile() throws Exception {
		// 标题含“/”，文件建不成：不给出一个并不存在的文件
		String rptuid = importDetailReport("收入/支出" + System.nanoTime());
		assertNull(call(request(ACTION, "queryReport", "rptuid", rptuid, "isdownload", "true", "CUSTNA", "张")).getChild("File"));
	}

	@Test
	public void oneColumnReportDownloads() throws Exception {
		String title = "一列" + System.nanoTime();
		String rptuid = ExportDefinitionTest.importOneColumnReport(title);
		File path = new File(call(request(ACTION, "queryReport", "rptuid", rptuid, "isdownload", "true")).getChild("File").getAttributeValue("path"));
		XSSFSheet sheet = new XSSFWorkbook(path.getPath()).getSheetAt(0);
		path.delete();
		assertEquals(Arrays.asList(title, "统计数据", "客户名称"), Arrays.asList(sheet.getRow(0).getCell(0).getStringCellValue(),
				sheet.getRow(1).getCell(0).getStringCellValue(), sheet.getRow(2).getCell(0).getStringCellValue()));
		assertEquals(6, sheet.getLastRowNum());
	}

	/**
	 * Sorted, so the check does not depend on the order in which the regions were stored.
	 */
	static List<String> merges(XSSFSheet sheet) {
		List<String> merges = new ArrayList<String>();
		for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
			merges.add(sheet.getMergedRegion(i).formatAsString());
		}
		java.util.Collections.sort(merges);
		return merges;
	}

	static List<String> cells(XSSFRow row) {
		List<String> cells = new ArrayList<String>();
		for (int c = 0; c < 6; c++) {
			// getStringCellValue fails on numeric cells, so every written cell must be text such
			// as 1,234.50; absent cells read as empty.
			cells.add(row.getCell(c) == null ? "" : row.getCell(c).getStringCellValue());
		}
		return cells;
	}
}
