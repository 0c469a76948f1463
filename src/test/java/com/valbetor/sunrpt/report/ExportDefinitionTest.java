/*
 * Checks that a definition exported through ExportDefinitionExample fills the import template
 * layout, with labels in column A, values from column C and merged header cells. It then checks
 * that importing that file again stores the same field and header rows. A KPI report is shown to
 * survive the round trip with identical query results. The number of header rows in the export
 * follows the report: two rows, one row, or a single blank row for a link report that has no
 * headers.
 */
package com.valbetor.sunrpt.report;

import static com.valbetor.sunrpt.report.ReportFixture.*;
import static org.junit.Assert.assertEquals;

import com.valbetor.sunrpt.example.ExportDefinitionExample;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jdom.Element;
import org.junit.Test;

/**
 * 报表定义按模板格式导出，再导入
 */
public class ExportDefinitionTest {

	/** 第 row 行 C..H 列（各列定义所在的列）的文本。 */
	static List<String> columns(XSSFSheet sheet, int row) {
		// c from 2 to 7 covers columns C to H, the six columns of the detail report; a missing row
		// or cell throws NullPointerException.
		List<String> texts = new ArrayList<String>();
		for (int c = 2; c < 8; c++) {
			texts.add(sheet.getRow(row).getCell(c).getStringCellValue());
		}
		return texts;
	}

	/**
	 * Every stored field attribute plus the source table, ordered by display order, so two imports
	 * compare row by row.
	 */
	static final String DEFINITION = "SELECT F.DSPSORT, F.FLDSNA, F.FLDCHN, F.PRO_DESC, F.COL_COND, F.COL_FOMAT, F.ISOSUM, F.ORDER_INFO,"
			+ " F.AHERF_INFO, S.TABSQL, S.DTSCHN FROM SYS_RPT_FIELD F JOIN SYS_RPT_DEFINE D ON D.RPTUID = F.RPTUID"
			+ " JOIN SYS_RPT_DTS S ON S.TABLNA = D.TABLNA WHERE D.RPTUID = ? ORDER BY F.DSPSORT";
	static final String HEADERS = "SELECT TH_NAME, TH_LEVEL, TH_ROWSPAN, TH_COLSPAN FROM SYS_PLN_THSET WHERE RPTUID = ? ORDER BY TH_LEVEL, TH_ID";

	@Test
	public void definitionGoesBackIntoTheTemplateAndImportsAgain() throws Exception {
		String link = "导出链接" + System.nanoTime();
		// The link report is created first so the detail report's hyperlink can name it.
		call(request(ACTION, "addRpt", "rptName", link, "linkUrl", "/x.jsp"));
		String title = "定义导出" + System.nanoTime();
		importFile(detailReport(title, link));
		String rptuid = rows("SELECT RPTUID FROM SYS_RPT_DEFINE WHERE RPTSNA = ?", title).get(0);
		String linkUid = rows("SELECT RPTUID FROM SYS_RPT_DEFINE WHERE RPTSNA = ?", link).get(0);
		// The stored hyperlink holds the link report's rptuid, not its title, joined to the column
		// by _@_.
		assertEquals("1_@_" + linkUid + "_@_CUSTNA", rows("SELECT AHERF_INFO FROM SYS_RPT_FIELD WHERE RPTUID = ? AND DSPSORT = 1",
				rptuid).get(0));

		File file = ExportDefinitionExample.export(rptuid, File.createTempFile("def", ".xlsx"));
		XSSFSheet sheet = new XSSFWorkbook(file.getPath()).getSheetAt(0);
		// getLastRowNum is zero-based. Two header rows give 15, one more than the one-header case
		// checked below.
		assertEquals(15, sheet.getLastRowNum());
		assertEquals(title, sheet.getRow(0).getCell(2).getStringCellValue());
		assertEquals("统计数据", sheet.getRow(1).getCell(2).getStringCellValue());
		assertEquals(Arrays.asList("HEAD", "HEAD"), Arrays.asList(sheet.getRow(2).getCell(0).getStringCellValue(),
				sheet.getRow(3).getCell(0).getStringCellValue()));
		assertEquals(Arrays.asList("客户名称", "交易信息", "", "", "机构", "数据日期"), columns(sheet, 2));
		assertEquals(Arrays.asList("", "交易日期", "币种", "交易金额", "", ""), columns(sheet, 3));
		// A3:A4 and B3:B4 span the two header rows in the label columns, C1:H1 and C2:H2 hold the
		// title and type, and D3:F3 is the parent header over its three children.
		assertEquals(Arrays.asList("A3:A4", "B3:B4", "C12:H12", "C14:H14", "C16:H16", "C1:H1", "C2:H2", "C3:C4", "D3:F3",
				"G3:G4", "H3:H4"), QueryReportTest.merges(sheet));
		assertEquals(Arrays.asList("客户", "交易日", "交易币种", "金额", "所属机构", "数据日期"), columns(sheet, 4));
		// The stored code form of the condition comes back in the template's readable form, with
		// control, pattern, required flag and default value.
		assertEquals("Y(区间日期控件,yyyy-MM-dd,非必填,$系统日期$-1)", sheet.getRow(5).getCell(3).getStringCellValue());
		// Formats translate back: D:yyyy/MM/dd becomes D:YYYY/MM/DD, S:PAMS,CRCYCD becomes
		// S:币种(PAMS_CRCYCD), and M:, becomes M:2.
		assertEquals(Arrays.asList("", "D:YYYY/MM/DD", "S:币种(PAMS_CRCYCD)", "M:2", "", ""), columns(sheet, 6));
		assertEquals("单页小计|所有合计", sheet.getRow(7).getCell(5).getStringCellValue());
		assertEquals("ORDER(1,降序)", sheet.getRow(8).getCell(5).getStringCellValue());
		// The hyperlink is shown again by the link report's title.
		assertEquals("A(是," + link + ",客户名称)", sheet.getRow(9).getCell(2).getStringCellValue());
		assertEquals("平衡关系校验规则", sheet.getRow(11).getCell(2).getStringCellValue());
		assertEquals(Arrays.asList("CUSTNA", "TRANDT", "CRCYCD", "TRANAM", "GETNA(ORG_NO,PCMC_DEPT,DEPTCODE,DEPTNAME)", "DATA_DT"),
				columns(sheet, 12));
		assertEquals("RPT_TRAN_DTL(交易明细)", sheet.getRow(13).getCell(2).getStringCellValue());

		// 导出的文件再导入：通过，得到相同的定义
		Element rsp = importFile(file).getChild("RspData");
		file.delete();
		assertEquals("导入成功", rsp.getChildText("retMessage"));
		List<String> uids = rows("SELECT RPTUID FROM SYS_RPT_DEFINE WHERE RPTSNA = ? ORDER BY RPTUID", title);
		// The original and the re-import share the title, so exactly two definitions exist.
		assertEquals(2, uids.size());
		// Equal row lists mean the second import stored the same definition.
		assertEquals(rows(DEFINITION, uids.get(0)), rows(DEFINITION, uids.get(1)));
		assertEquals(rows(HEADERS, uids.get(0)), rows(HEADERS, uids.get(1)));
	}

	@Test
	public void kpiDefinitionImportsAgainAndQueriesTheSameRows() throws Exception {
		KpiReportTest.kpiData();
		// A KPI report with a department column, a deposit KPI named by its title and a loan KPI
		// named by its code.
		String rptuid = KpiReportTest.kpiReport("PI_ORG_KPI(机构指标)", "HKPI_VW(机构权限,ORG_NO,ORG_NO)",
				new String[] { "机构", "", "", "", "", "GETNA(ORG_NO,PCMC_DEPT,DEPTCODE,DEPTNAME)" },
				new String[] { "存款", "", "M:2", "", "", "KPINA(存款HK)" }, new String[] { "贷款", "", "M:2", "", "", "KPICODE(HKPI_B)" });
		String title = rows("SELECT RPTSNA FROM SYS_RPT_DEFINE WHERE RPTUID = ?", rptuid).get(0);
		File file = ExportDefinitionExample.export(rptuid, File.createTempFile("def", ".xlsx"));
		importFile(file);
		file.delete();
		String again = rows("SELECT MAX(RPTUID) FROM SYS_RPT_DEFINE WHERE RPTSNA = ?", title).get(0);
		List<String> lines = KpiReportTest.lines(KpiReportTest.query(rptuid, "DATA_DATE", "2024-12-31"), true);
		assertEquals(Arrays.asList("丙HK||", "乙HK|50.00|", "甲HK|100.00|200.00"), lines);
		// The re-imported definition returns the same rows as the original.
		assertEquals(lines, KpiReportTest.lines(KpiReportTest.query(again, "DATA_DATE", "2024-12-31"), true));
	}

	/** 导出报表 rptuid 的定义，返回其工作表。 */
	static XSSFSheet exportDefinition(String rptuid) throws Exception {
		File file = ExportDefinitionExample.export(rptuid, File.createTempFile("def", ".xlsx"));
		XSSFSheet sheet = new XSSFWorkbook(file.getPath()).getSheetAt(0);
		file.delete();
		return sheet;
	}

	/** 按模板填写并导入一张只有一列（客户名称，一行表头）的明细报表，返回其 rptuid。 */
	static String importOneColumnReport(String title) throws Exception {
		tranTable();
		XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(TEMPLATE));
		// Thirteen values for template rows 0 to 12 in column C: title, type, one header,
		// description, seven empty rows, the field name and the source table.
		String[] cells = { title, "统计数据", "客户名称", "客户", "", "", "", "", "", "", "", "CUSTNA", "RPT_TRAN_DTL(交易明细)" };
		for (int r = 0; r < cells.length; r++) {
			// Empty entries create no cell, leaving the template row blank.
			if (cells[r].length() > 0) {
				wb.getSheetAt(0).getRow(r).createCell(2).setCellValue(cells[r]);
			}
		}
		File file = File.createTempFile("rpt", ".xlsx");
		wb.write(new FileOutputStream(file));
		importFile(file);
		return rows("SELECT RPTUID FROM SYS_RPT_DEFINE WHERE RPTSNA = ?", title).get(0);
	}

	@Test
	public void headerRowsAreAsManyAsTheReportHas() throws Exception {
		// 第一个表头下有三个子表头：两行表头
		String title = "表头" + System.nanoTime();
		File file = detailReport(title, null);
		XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(file));
		XSSFSheet sheet = wb.getSheetAt(0);
		// Iterates backwards because removing a region shifts the indexes of the later ones.
		for (int i = sheet.getNumMergedRegions() - 1; i >= 0; i--) {
			// Drops the header merges in row 3 to the right of column A, keeping the label merge.
			if (sheet.getMergedRegion(i).getFirstRow() == 2 && sheet.getMergedRegion(i).getFirstColumn() > 0) {
				sheet.removeMergedRegion(i);
			}
		}
		// Reordered headers: the parent 交易信息 now sits over columns C to E with its three children,
		// and the other three headers span both rows.
		String[][] head = { { "交易信息", "", "", "客户名称", "机构", "数据日期" }, { "交易日期", "币种", "交易金额", "", "", "" } };
		for (int c = 0; c < 6; c++) {
			sheet.getRow(2).createCell(c + 2).setCellValue(head[0][c]);
			sheet.getRow(3).createCell(c + 2).setCellValue(head[1][c]);
		}
		// Columns F to H span both header rows, and C to E are merged in the first header row as
		// the parent.
		for (int c = 5; c < 8; c++) {
			sheet.addMergedRegion(new CellRangeAddress(2, 3, c, c));
		}
		sheet.addMergedRegion(new CellRangeAddress(2, 2, 2, 4));
		wb.write(new FileOutputStream(file));
		importFile(file);
		sheet = exportDefinition(rows("SELECT RPTUID FROM SYS_RPT_DEFINE WHERE RPTSNA = ?", title).get(0));
		// Two header rows again give 15.
		assertEquals(15, sheet.getLastRowNum());
		assertEquals(Arrays.asList(head[0]), columns(sheet, 2));
		assertEquals(Arrays.asList(head[1]), columns(sheet, 3));
		assertEquals("DATA_DESC", sheet.getRow(4).getCell(0).getStringCellValue());

		// 一列、一行表头
		title = "一列" + System.nanoTime();
		sheet = exportDefinition(importOneColumnReport(title));
		// One header row gives 14.
		assertEquals(14, sheet.getLastRowNum());
		assertEquals(Arrays.asList(title, "统计数据", "客户名称", "客户"), Arrays.asList(sheet.getRow(0).getCell(2).getStringCellValue(),
				sheet.getRow(1).getCell(2).getStringCellValue(), sheet.getRow(2).getCell(2).getStringCellValue(),
				sheet.getRow(3).getCell(2).getStringCellValue()));

		// 链接报表没有表头：模板的表头行留作一行空行
		String link = "无表头" + System.nanoTime();
		call(request(ACTION, "addRpt", "rptName", link, "linkUrl", "/x.jsp"));
		sheet = exportDefinition(rows("SELECT RPTUID FROM SYS_RPT_DEFINE WHERE RPTSNA = ?", link).get(0));
		// A report with no headers still gives 14, because the header row stays as an empty row
		// before DATA_DESC.
		assertEquals(14, sheet.getLastRowNum());
		assertEquals(Arrays.asList("HEAD", "DATA_DESC"), Arrays.asList(sheet.getRow(2).getCell(0).getStringCellValue(),
				sheet.getRow(3).getCell(0).getStringCellValue()));
	}
}
