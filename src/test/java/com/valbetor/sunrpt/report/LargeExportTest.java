/*
 * Drives LargeExportExample.export end to end against the database. Each test imports a report
 * definition through the ReportFixture helpers, exports it, opens the .xlsx or .zip that was
 * written, checks cell text and row counts, and deletes the file. importReport reuses the
 * detail-report template but points it at a per-run table and currency dictionary, so the large
 * case can hold 40005 rows without touching RPT_TRAN_DTL. export answers with a map of fileName
 * and filePath, or null when no file could be written.
 */
package com.valbetor.sunrpt.report;

import static com.valbetor.sunrpt.report.ReportFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.valbetor.sunrpt.example.LargeExportExample;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

/**
 * 大报表导出：不超过 40000 行为一个工作簿，超过时每 40000 行一个工作簿，打成一个 zip
 */
public class LargeExportTest {

	/** 明细报表改用自己的数据表与币种字典；orgColumn 为机构列的属性名称。 */
	static String importReport(String title, String table, String dict, String orgColumn) throws Exception {
		// detailReport writes array entry [r][c] into cell (r, c+2). That makes (6,4) the currency
		// format, (12,6) the org column expression and (13,2) the source table. The temp file is
		// overwritten in place before it is imported.
		File file = detailReport(title, null);
		XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(file));
		wb.getSheetAt(0).getRow(6).getCell(4).setCellValue("S:币种(" + dict + "_CRCYCD)");
		wb.getSheetAt(0).getRow(12).getCell(6).setCellValue(orgColumn);
		wb.getSheetAt(0).getRow(13).getCell(2).setCellValue(table + "(大表)");
		wb.write(new FileOutputStream(file));
		importFile(file);
		// Titles carry a nanoTime suffix, so the first RPTUID for the title belongs to this
		// import; get(0) throws if the import stored no definition.
		return rows("SELECT RPTUID FROM SYS_RPT_DEFINE WHERE RPTSNA = ?", title).get(0);
	}

	/** 第 row 行六列显示的文本。 */
	static List<String> cells(Sheet sheet, int row) {
		List<String> cells = new ArrayList<String>();
		// DataFormatter returns the text as the cell would display it, so the comparisons below
		// work on shown values such as 40,005.00 whatever the cell type.
		for (int c = 0; c < 6; c++) {
			cells.add(new DataFormatter().formatCellValue(sheet.getRow(row).getCell(c)));
		}
		return cells;
	}

	@Test
	public void oneWorkbookUpTo40000RowsAndAZipOfWorkbooksBeyond() throws Exception {
		// One nanoTime suffix names both the table and the dictionary code, so runs cannot
		// collide; the finally block drops the table and deletes the dictionary rows.
		long n = System.nanoTime();
		String table = "RPT_BIG_" + n, dict = "HX" + n;
		sql("CREATE TABLE " + table + " (CUSTNA VARCHAR(50), TRANDT DATE, CRCYCD VARCHAR(10), TRANAM DECIMAL(18,2), ORG_NO VARCHAR(20),"
				+ " DATA_DT DATE)");
		try {
			// S yields 0..200 (201 values), T pairs them as A.N*201+B.N+1 to cover 1..40401, and
			// the filter keeps 1..40005. Row N gets March 1 plus N%28 days, USD when N is even and
			// CNY when odd, and amount N. For N=40005: 40005%28=21, so 2024-03-22, odd, CNY.
			sql("INSERT INTO " + table + " WITH RECURSIVE S (N) AS (SELECT 0 UNION ALL SELECT N + 1 FROM S WHERE N < 200),"
					+ " T AS (SELECT A.N * 201 + B.N + 1 AS N FROM S A, S B) SELECT CONCAT('客户', N), DATE '2024-03-01' + INTERVAL (N % 28) DAY,"
					+ " IF(N % 2 = 0, 'USD', 'CNY'), N, '0001', '2024-12-31' FROM T WHERE N <= 40005");
			// Entries are keyed by the per-run code that importReport writes into the currency
			// format cell.
			sql("INSERT INTO KNP_PARA (SUBSCD, PARATP, PARACD, PARANA, CORPCODE) VALUES (?, 'CRCYCD', 'CNY', '人民币', '1000'),"
					+ " (?, 'CRCYCD', 'USD', '美元', '1000')", dict, dict);

			// 7 行：一个 .xlsx，机构代码转为名称
			String title = "小导出" + n;
			// The fuzzy match on 客户4000 finds 客户4000 and 客户40000 to 客户40005, seven rows.
			// Descending amount puts 40005 at sheet row 4, below the title, 统计数据 and two header
			// rows, and 4000 at row 10.
			Map<String, Object> file = LargeExportExample.export(importReport(title, table, dict,
					"GETNA(ORG_NO,PCMC_DEPT,DEPTCODE,DEPTNAME)"), "2024-12-31", "CUSTNA=客户4000");
			assertEquals(title + "2024-12-31.xlsx", file.get("fileName"));
			File path = new File((String) file.get("filePath"));
			Sheet sheet = new XSSFWorkbook(path.getPath()).getSheetAt(0);
			path.delete();
			assertEquals(Arrays.asList(title, "", "", "", "", ""), cells(sheet, 0));
			assertEquals(Arrays.asList("统计数据", "", "", "", "", ""), cells(sheet, 1));
			assertEquals(Arrays.asList("客户名称", "交易信息", "", "", "机构", "数据日期"), cells(sheet, 2));
			assertEquals(Arrays.asList("", "交易日期", "币种", "交易金额", "", ""), cells(sheet, 3));
			assertEquals(Arrays.asList("客户40005", "2024/03/22", "人民币", "40,005.00", "总行", "2024-12-31"), cells(sheet, 4));
			assertEquals(Arrays.asList("客户4000", "2024/03/25", "美元", "4,000.00", "总行", "2024-12-31"), cells(sheet, 10));
			assertEquals(10, sheet.getLastRowNum());

			// 40005 行：两个工作簿（40000 行与 5 行）打成一个 zip，工作簿删去
			title = "大导出" + n;
			// All 40005 rows match. In descending amount order, part 1 holds 客户40005 down to 客户6
			// (rows 4 to 40003) and part 2 holds 客户5 to 客户1 (rows 4 to 8), each with its own title
			// and headers. With plain ORG_NO the code 0001 is shown untranslated.
			file = LargeExportExample.export(importReport(title, table, dict, "ORG_NO"), "2024-12-31", "CUSTNA=客户");
			assertEquals(title + "2024-12-31.zip", file.get("fileName"));
			path = new File((String) file.get("filePath"));
			ZipFile zip = new ZipFile(path);
			List<String> names = new ArrayList<String>();
			List<Sheet> parts = new ArrayList<Sheet>();
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				names.add(entry.getName());
				parts.add(new XSSFWorkbook(zip.getInputStream(entry)).getSheetAt(0));
				// Each part is read straight from the zip; no file of that name may remain beside
				// the zip.
				assertFalse(new File(path.getParentFile(), entry.getName()).exists());
			}
			zip.close();
			path.delete();
			// Names are compared in entry order, so _1 must be stored before _2.
			assertEquals(Arrays.asList(title + "2024-12-31_1.xlsx", title + "2024-12-31_2.xlsx"), names);
			assertEquals(Arrays.asList(title, "", "", "", "", ""), cells(parts.get(1), 0));
			assertEquals(Arrays.asList("客户40005", "2024/03/22", "人民币", "40,005.00", "0001", "2024-12-31"), cells(parts.get(0), 4));
			assertEquals("客户6", cells(parts.get(0), 40003).get(0));
			assertEquals(40003, parts.get(0).getLastRowNum());
			assertEquals(Arrays.asList("客户5", "2024/03/06", "人民币", "5.00", "0001", "2024-12-31"), cells(parts.get(1), 4));
			assertEquals("客户1", cells(parts.get(1), 8).get(0));
			assertEquals(8, parts.get(1).getLastRowNum());
		} finally {
			sql("DROP TABLE " + table);
			sql("DELETE FROM KNP_PARA WHERE SUBSCD = ?", dict);
		}
	}

	@Test
	public void aWorkbookThatCannotBeWrittenGivesNull() throws Exception {
		// 标题含“/”，文件建不成：deal 返回 null，不给出一个并不存在的文件
		assertNull(LargeExportExample.export(importDetailReport("收入/支出" + System.nanoTime()), "2024-12-31", "CUSTNA=张"));
	}

	@Test
	public void oneColumnReportExports() throws Exception {
		String title = "一列" + System.nanoTime();
		Map<String, Object> file = LargeExportExample.export(ExportDefinitionTest.importOneColumnReport(title), "2024-12-31");
		File path = new File((String) file.get("filePath"));
		Sheet sheet = new XSSFWorkbook(path.getPath()).getSheetAt(0);
		path.delete();
		assertEquals(Arrays.asList(title, "统计数据", "客户名称"), Arrays.asList(sheet.getRow(0).getCell(0).getStringCellValue(),
				sheet.getRow(1).getCell(0).getStringCellValue(), sheet.getRow(2).getCell(0).getStringCellValue()));
		assertEquals(6, sheet.getLastRowNum());
	}
}
