/*
 * Runs AnalyzeReportExcel.checkRptExcel on a filled template and checks its pass flag and error
 * text. Each test loads a fresh workbook, edits one cell or adds a merge, then runs the check. The
 * expected messages give one-based row numbers and letter columns for the zero-based cell indexes
 * the tests edit.
 */
package com.valbetor.sunrpt.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbetor.sunrpt.util.ReportExcelErrorInfo;

import java.io.FileInputStream;
import java.util.Collections;
import java.util.Map;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

/**
 * 导入前对填好的模板的校验（不需要数据库）
 */
public class RptExcelCheckTest {
	/**
	 * Maps report names to report ids. A hyperlink cell passes only when it names a report found
	 * here, so '客户信息' passes and '没有的报表' fails.
	 */
	static final Map<String, String> REPORTS = Collections.singletonMap("客户信息", "5");

	/**
	 * Each call reads the file again, so every caller gets its own workbook to edit and no test
	 * sees another's changes.
	 */
	static XSSFWorkbook filled() throws Exception {
		return new XSSFWorkbook(new FileInputStream(ReportFixture.detailReport("校验", null)));
	}

	/** 两层表头时标签行扫描到第 16 行（不含） */
	static ReportExcelErrorInfo check(XSSFWorkbook wb) {
		return new AnalyzeReportExcel().checkRptExcel(wb, REPORTS, 0, 16);
	}

	/**
	 * Writes text into one zero-based cell of the first sheet, asserts that the check fails and
	 * returns the joined error text. For example, row 5, col 3 is reported as 行：6 列：D.
	 */
	static String errors(int row, int col, String text) throws Exception {
		XSSFWorkbook wb = filled();
		wb.getSheetAt(0).getRow(row).getCell(col).setCellValue(text);
		ReportExcelErrorInfo info = check(wb);
		assertTrue(!info.isCheckpass());
		return info.getErrorinfo();
	}

	@Test
	public void aFilledTemplatePasses() throws Exception {
		XSSFWorkbook wb = filled();
		// Points the hyperlink cell (行：10 列：C) at the known report '客户信息', so the edited template
		// stays valid.
		wb.getSheetAt(0).getRow(9).getCell(2).setCellValue("A(是,客户信息,客户名称|交易日期)");
		ReportExcelErrorInfo info = check(wb);
		// The error text is the assertion message, so a failure shows what the check found.
		assertTrue(info.getErrorinfo(), info.isCheckpass());
	}

	@Test
	public void missingLabelRowsAreAllListed() throws Exception {
		XSSFWorkbook wb = filled();
		// Two label edits in column A must give both missing-row messages, ORDER and TAB, in one
		// result, so the check does not stop at the first missing label.
		wb.getSheetAt(0).getRow(8).getCell(0).setCellValue("");
		wb.getSheetAt(0).getRow(13).getCell(0).setCellValue("SOURCE");
		ReportExcelErrorInfo info = check(wb);
		assertTrue(!info.isCheckpass());
		assertTrue(info.getErrorinfo(), info.getErrorinfo().contains("完整性校验错误，缺少行：ORDER"));
		assertTrue(info.getErrorinfo(), info.getErrorinfo().contains("完整性校验错误，缺少行：TAB"));
	}

	@Test
	public void badCellsAreReportedWithTheirRowAndColumn() throws Exception {
		// Each case edits one cell and expects the exact message. Zero-based (5,3) shows as 行：6
		// 列：D because rows count from one and columns become letters.
		assertEquals("错误信息 【行：6 列：D 查询条件格式】 参数1不支持控件类型：文本框!", errors(5, 3, "Y(文本框,无,必填,无)"));
		assertEquals("错误信息 【行：6 列：C 查询条件格式】 参数3只允许填写：必填或非必填!", errors(5, 2, "Y(输入框,无,可选,无)"));
		assertEquals("错误信息 【行：6 列：C 查询条件格式】 查询条件默认值错误", errors(5, 2, "Y(输入框,无,必填,$系统日期$+x)"));
		assertEquals("错误信息 【行：7 列：E 列表格式】 参数1不支持格式类型：X!", errors(6, 4, "X:2"));
		assertEquals("错误信息 【行：8 列：F 统计要求】 统计类型只支持单页小计和所有合计!", errors(7, 5, "平均"));
		assertEquals("错误信息 【行：9 列：F 列表排序】 参数2 只允许填写‘升序’或者‘降序’!", errors(8, 5, "ORDER(1,DESC)"));
		assertEquals("错误信息 【行：10 列：C 超链接信息】 参数2,未查询到报表：没有的报表!", errors(9, 2, "A(是,没有的报表,无)"));
		// Writing CUSTNA into column E makes a repeated column name, and the error is reported
		// against the edited cell.
		assertTrue(errors(12, 4, "CUSTNA").endsWith("【行：13 列：E 属性名称】 存在重复的列！"));
		// A source table without brackets gives two messages for the same cell, one per missing
		// bracket, joined by '；'.
		assertEquals("错误信息 【行：14 列：C 数据来源表】 需要包含'('！；【行：14 列：C 数据来源表】 需要包含')'！", errors(13, 2, "RPT_TRAN_DTL"));
		assertEquals("错误信息 【行：15 列：G 统计要求】 参数不支持函数MEDIAN!", errors(14, 6, "MEDIAN"));
		// 只写到 '(' 的格子
		assertEquals("错误信息 【行：6 列：D 查询条件格式】 参数个数不对！", errors(5, 3, "Y("));
		// Each parameter parser reports a wrong argument count when nothing follows '(' instead of
		// throwing, since a thrown exception would fail the test.
		assertEquals("错误信息 【行：9 列：F 列表排序】 参数个数错误!", errors(8, 5, "ORDER("));
		assertEquals("错误信息 【行：10 列：C 超链接信息】 参数个数不对！", errors(9, 2, "A("));
		assertTrue(errors(15, 2, "VW(").endsWith("【行：16 列：C 权限视图】 参数个数错误！"));
		// 表头最下一行两列合并
		XSSFWorkbook wb = filled();
		wb.getSheetAt(0).addMergedRegion(new CellRangeAddress(3, 3, 4, 5));
		assertTrue(check(wb).getErrorinfo().contains("【行：4 列：E 表头】 表头字段为空或者是！"));
	}

	@Test
	public void eachCheckKeepsItsOwnResult() throws Exception {
		// 两个用户的校验：后一个不改前一个的结果
		XSSFWorkbook bad = filled();
		bad.getSheetAt(0).getRow(14).getCell(6).setCellValue("MEDIAN");
		ReportExcelErrorInfo first = check(bad);
		// The passing check runs between the failing one and the assertion on its result, so a
		// result shared between calls would make first pass.
		assertTrue(check(filled()).isCheckpass());
		assertTrue(!first.isCheckpass());
	}
}
