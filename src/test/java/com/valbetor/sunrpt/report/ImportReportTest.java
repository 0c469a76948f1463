/*
 * Covers the template download and the import of filled templates. It checks a detail report's
 * stored definition, fields, headers and queried definition, and label rows that lack their last
 * cell. It also checks that a non-Excel file, a missing ORDER row, an unknown control type and a
 * numeric header cell are refused without inserting a report.
 */
package com.valbetor.sunrpt.report;

import static com.valbetor.sunrpt.report.ReportFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jdom.Element;
import org.junit.Test;

/**
 * 下载模板，导入填好的模板
 */
public class ImportReportTest {

	@Test
	public void templateDownloadsAsTheTemplate() throws Exception {
		// The response carries the template as a File element with name and path attributes.
		Element rsp = call(request(ACTION, "exportExcelTp"));
		Element file = rsp.getChild("File");
		assertEquals("报表模板.xlsx", file.getAttributeValue("name"));
		XSSFWorkbook wb = new XSSFWorkbook(file.getAttributeValue("path"));
		// The labels TITLE in row 0 and DATAVW in row 14 mark the template's first and last rows.
		assertEquals("TITLE", wb.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
		assertEquals("DATAVW", wb.getSheetAt(0).getRow(14).getCell(0).getStringCellValue());
	}

	@Test
	public void filledTemplateBecomesAReportDefinition() throws Exception {
		// 只填了报表要用的单元格，超链接、分组、权限视图空着
		String title = "交易明细" + System.nanoTime();
		tranTable();
		Element rsp = importFile(detailReport(title, null)).getChild("RspData");
		assertEquals("导入成功", rsp.getChildText("retMessage"));
		assertEquals("200", rsp.getChildText("retCode"));

		// The imported report must be stored with REPTYPE '1' and ISPAGE '1'.
		String rptuid = rows("SELECT RPTUID FROM SYS_RPT_DEFINE WHERE RPTSNA = ? AND REPTYPE = '1' AND ISPAGE = '1'", title).get(0);
		assertEquals(Arrays.asList("RPT_TRAN_DTL|交易明细"), rows("SELECT S.TABSQL, S.DTSCHN FROM SYS_RPT_DTS S"
				+ " JOIN SYS_RPT_DEFINE D ON D.TABLNA = S.TABLNA WHERE D.RPTUID = ?", rptuid));
		// Each string is the seven columns joined by "|". ISOSUM "lsum|sum" itself contains a bar,
		// which is why the TRANAM row has one field more than the others. Conditions are stored as
		// code parts joined by _@_.
		assertEquals(Arrays.asList(
				"1|CUSTNA|客户名称|Y(text_@_0_@_1_@_$CURRENT_USER$_@_LIKE)|||",
				"2|TRANDT|交易日期|Y(bwdt_@_yyyy-MM-dd_@_0_@_$SYS_DATE$-1_@_=)|D:yyyy/MM/dd||",
				"3|CRCYCD|币种|Y(select_@_PAMS,CRCYCD_@_0_@_CNY_@_=)|S:PAMS,CRCYCD||",
				"4|TRANAM|交易金额|Y(bwtx_@_0_@_0_@_##_@_=)|M:,|lsum|sum|",
				"5|GETNA(ORG_NO,PCMC_DEPT,DEPTCODE,DEPTNAME)|机构|Y(dialog_@_brchno_@_0_@_$CURRENT_DEPT$_@_=)|||",
				"6|DATA_DT|数据日期|Y(dt_@_yyyy-MM-dd_@_0_@_$DATA_DATE$_@_=)|||"),
				rows("SELECT DSPSORT, FLDSNA, FLDCHN, COL_COND, COL_FOMAT, ISOSUM, AHERF_INFO FROM SYS_RPT_FIELD WHERE RPTUID = ?"
						+ " ORDER BY DSPSORT", rptuid));
		// The template's descending order is stored as DESC.
		assertEquals("ORDER(1,DESC)", rows("SELECT ORDER_INFO FROM SYS_RPT_FIELD WHERE RPTUID = ? AND DSPSORT = 4", rptuid).get(0));
		// One config row per column, six in all.
		assertEquals(6, rows("SELECT 1 FROM SYS_RPT_CONFIG C JOIN SYS_RPT_DEFINE D ON D.TABLNA = C.TABLNA WHERE D.RPTUID = ?",
				rptuid).size());
		// 表头：层级、跨行跨列、路径与上级
		assertEquals(Arrays.asList("客户名称|1|2|1|0", "交易信息|1|1|3|0", "机构|1|2|1|0", "数据日期|1|2|1|0", "交易日期|2|1|1|P",
				"币种|2|1|1|P", "交易金额|2|1|1|P"), rows("SELECT T.TH_NAME, T.TH_LEVEL, T.TH_ROWSPAN, T.TH_COLSPAN,"
				+ " IF(T.TH_PARENT_ID = 0, '0', IF(P.TH_NAME = '交易信息' AND T.TH_SEQ = CONCAT(P.TH_SEQ, T.TH_ID, '.'), 'P', 'X'))"
				+ " FROM SYS_PLN_THSET T LEFT JOIN SYS_PLN_THSET P ON P.TH_ID = T.TH_PARENT_ID WHERE T.RPTUID = ?"
				+ " ORDER BY T.TH_LEVEL, T.TH_ID", rptuid));
		// 同级表头的排序号随列（表头 ID 依列取号）递增
		assertEquals(Arrays.asList("0"), rows("SELECT COUNT(*) FROM SYS_PLN_THSET A JOIN SYS_PLN_THSET B ON B.RPTUID = A.RPTUID"
				+ " AND B.TH_PARENT_ID = A.TH_PARENT_ID AND B.TH_ID > A.TH_ID WHERE A.RPTUID = ? AND B.TH_SORT_ID <= A.TH_SORT_ID", rptuid));

		// 打开导入的报表，定义相同
		Element data = call(request(ACTION, "queryReport", "rptuid", rptuid)).getChild("RspData");
		assertEquals(title, data.getChild("expReportBaseInfo").getChildText("title"));
		assertEquals("RPT_TRAN_DTL(交易明细)", data.getChild("expReportBaseInfo").getChildText("tab"));
		assertEquals(6, data.getChild("expReportPropertyList").getChildren("Record").size());
		assertEquals(7, data.getChild("expReportHeaderList").getChildren("Record").size());
	}

	@Test
	public void labelRowsWithoutTheirLastCellsImport() throws Exception {
		// 如同填写栏只到 G 列的文件：各标签行 H 列的格子不存在，按空着处理
		String title = "缺格" + System.nanoTime();
		File file = detailReport(title, null);
		XSSFWorkbook wb = new XSSFWorkbook(new java.io.FileInputStream(file));
		// Removes the column H cell, the last column, from each label row. The sixth field then
		// imports with an empty description, condition and quality rule.
		for (int r : new int[] { 4, 5, 6, 7, 8, 9, 10, 14 }) {
			org.apache.poi.ss.usermodel.Row row = wb.getSheetAt(0).getRow(r);
			row.removeCell(row.getCell(7));
		}
		wb.write(new java.io.FileOutputStream(file));
		assertEquals("导入成功", importFile(file).getChild("RspData").getChildText("retMessage"));
		assertEquals(Arrays.asList("DATA_DT|||"), rows("SELECT F.FLDSNA, F.PRO_DESC, F.COL_COND, F.QUAL_RULE FROM SYS_RPT_FIELD F"
				+ " JOIN SYS_RPT_DEFINE D ON D.RPTUID = F.RPTUID WHERE D.RPTSNA = ? AND F.DSPSORT = 6", title));
	}

	@Test
	public void badUploadsAreRefusedAndNothingIsInserted() throws Exception {
		// The report count taken here must be unchanged after all four refused uploads.
		int reports = rows("SELECT 1 FROM SYS_RPT_DEFINE").size();
		File txt = File.createTempFile("rpt", ".txt");
		Element rsp = importFile(txt).getChild("RspData");
		assertEquals("300", rsp.getChildText("retCode"));
		assertEquals("导入的必须是.xls或者.xlsx格式的文件", rsp.getChildText("retMessage"));
		// A refused text upload also leaves no upload record.
		assertTrue(rows("SELECT 1 FROM PCMC_UPFILE WHERE FILENAME = ?", txt.getName()).isEmpty());

		File noOrder = detailReport("缺行" + System.nanoTime(), null);
		XSSFWorkbook wb = new XSSFWorkbook(new java.io.FileInputStream(noOrder));
		// Clearing the ORDER label in column A of the ninth row trips the integrity check.
		wb.getSheetAt(0).getRow(8).getCell(0).setCellValue("");
		wb.write(new java.io.FileOutputStream(noOrder));
		rsp = importFile(noOrder).getChild("RspData");
		assertEquals("300", rsp.getChildText("retCode"));
		assertTrue(rsp.getChildText("retMessage"), rsp.getChildText("retMessage").contains("完整性校验错误，缺少行：ORDER"));

		File badCell = detailReport("坏格" + System.nanoTime(), null);
		wb = new XSSFWorkbook(new java.io.FileInputStream(badCell));
		// 文本框 is not a supported control; the message names row 6 and column C counted from 1.
		wb.getSheetAt(0).getRow(5).getCell(2).setCellValue("Y(文本框,无,必填,无)");
		wb.write(new java.io.FileOutputStream(badCell));
		rsp = importFile(badCell).getChild("RspData");
		assertEquals("300", rsp.getChildText("retCode"));
		assertTrue(rsp.getChildText("retMessage"), rsp.getChildText("retMessage").contains("【行：6 列：C 查询条件格式】 参数1不支持控件类型：文本框"));

		File numberHead = detailReport("数字表头" + System.nanoTime(), null);
		wb = new XSSFWorkbook(new java.io.FileInputStream(numberHead));
		// A numeric header cell is refused, and the message names the NUMERIC cell type.
		wb.getSheetAt(0).getRow(2).getCell(6).setCellValue(2024);
		wb.write(new java.io.FileOutputStream(numberHead));
		rsp = importFile(numberHead).getChild("RspData");
		assertEquals("300", rsp.getChildText("retCode"));
		assertTrue(rsp.getChildText("retMessage"), rsp.getChildText("retMessage").contains("NUMERIC"));
		assertEquals(reports, rows("SELECT 1 FROM SYS_RPT_DEFINE").size());
	}
}
