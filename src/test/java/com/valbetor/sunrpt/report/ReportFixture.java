/*
 * Shared test helpers: build JDOM Request elements and pass them to ActorHost.handle, run SQL on
 * connections from the root JrafSession, and create and import detail reports from the rptTp.xlsx
 * template. A typical test calls importDetailReport, which reloads RPT_TRAN_DTL and the PAMS
 * currency entries. It then fills the template, imports it through impReport and finds the new
 * RPTUID by title, and the test goes on with query or call. Every request runs as user admin.
 */
package com.valbetor.sunrpt.report;

import com.valbetor.jraf.services.ActorHost;
import com.valbetor.jraf.services.JrafSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jdom.Element;

/**
 * 测试公用：经宿主（ActorHost）发请求，执行 SQL，按模板填写一张明细报表。
 */
public class ReportFixture {
	static final String ACTION = "com.valbetor.sunrpt.report.ReprotAction";
	/**
	 * Relative path, resolved against the working directory.
	 */
	static final String TEMPLATE = "src/main/webapp/WEB-INF/config/excel/rptTp.xlsx";

	/** 请求：字段名、值交替给出，同名字段可重复。 */
	static Element request(String actor, String method, String... fields) {
		// fields must have even length; an odd count throws at fields[i + 1]. Repeated names
		// become sibling elements, kept in the given order.
		Element reqData = new Element("ReqData");
		for (int i = 0; i < fields.length; i += 2) {
			reqData.addContent(new Element(fields[i]).setText(fields[i + 1]));
		}
		// The admin user is what the add and condition tests later expect as creator and as the
		// current-user default.
		return new Element("Request").setAttribute("actor", actor).setAttribute("method", method)
				.setAttribute("user", "admin").addContent(reqData);
	}

	static Element page(Element request, int pageSize, int pageNo) {
		// Appends PageInfo to the same request and returns it, so it can wrap request(...) inline.
		return request.addContent(new Element("PageInfo").addContent(new Element("PageSize").setText("" + pageSize))
				.addContent(new Element("PageNo").setText("" + pageNo)));
	}

	/** 处理请求，返回响应（RspData 与 File）。 */
	static Element call(Element request) throws Exception {
		return ActorHost.handle(request);
	}

	/** 经 queryReport 查询数据（isqrdata=true），返回 RspData。 */
	static Element query(String rptuid, int pageSize, int pageNo, String... fields) throws Exception {
		// rptuid and isqrdata=true come first, followed by the caller's name/value pairs.
		List<String> all = new ArrayList<String>(Arrays.asList("rptuid", rptuid, "isqrdata", "true"));
		all.addAll(Arrays.asList(fields));
		return call(page(request(ACTION, "queryReport", all.toArray(new String[0])), pageSize, pageNo)).getChild("RspData");
	}

	/** 导出的文件（在 generalReport 下，以文件名下载）各行的文本，以 | 连接；读后删除文件。 */
	static List<String> exportedRows(Element rsp) throws Exception {
		Element file = rsp.getChild("File");
		File path = new File(file.getAttributeValue("path"));
		// The file must lie in WEB-INF/config/excel/generalReport, with separators adapted to the
		// platform, and be offered under its own file name.
		assertTrue(path.getPath(), path.getParent().endsWith("WEB-INF/config/excel/generalReport".replace('/', File.separatorChar)));
		assertEquals(path.getName(), file.getAttributeValue("name"));
		assertTrue(path.getName().endsWith(".xlsx"));
		XSSFSheet sheet = new XSSFWorkbook(path.getPath()).getSheetAt(0);
		path.delete();
		List<String> rows = new ArrayList<String>();
		// The iterator visits only rows that exist. Every row is read up to row 0's cell count,
		// with absent cells as empty strings.
		for (Row row : sheet) {
			StringBuffer sb = new StringBuffer();
			for (int c = 0; c < sheet.getRow(0).getLastCellNum(); c++) {
				sb.append(c > 0 ? "|" : "").append(row.getCell(c) == null ? "" : row.getCell(c).getStringCellValue());
			}
			rows.add(sb.toString());
		}
		return rows;
	}

	static void sql(String sql, Object... values) throws Exception {
		// Each call opens a fresh connection and closes it in finally, even when the statement
		// fails; values bind to parameters 1, 2, … in order.
		Connection conn = JrafSession.getCurrentRootSession().getConnection();
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.execute();
		} finally {
			conn.close();
		}
	}

	/** 查询结果，每行各列的文本以 | 连接。 */
	static List<String> rows(String sql, Object... values) throws Exception {
		List<String> rows = new ArrayList<String>();
		Connection conn = JrafSession.getCurrentRootSession().getConnection();
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				StringBuffer sb = new StringBuffer();
				for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
					// A SQL NULL shows up as the text null, since a null String appends that way.
					sb.append(c > 1 ? "|" : "").append(rs.getString(c));
				}
				rows.add(sb.toString());
			}
		} finally {
			conn.close();
		}
		return rows;
	}

	/** 明细数据表 RPT_TRAN_DTL 与币种字典，每次重建。 */
	static void tranTable() throws Exception {
		// Created only if absent and then emptied, so every call starts from the same four rows.
		// The PAMS currency entries are deleted before they are inserted again, so they never
		// double.
		sql("CREATE TABLE IF NOT EXISTS RPT_TRAN_DTL (CUSTNA VARCHAR(50), TRANDT DATE, CRCYCD VARCHAR(10), TRANAM DECIMAL(18,2),"
				+ " ORG_NO VARCHAR(20), DATA_DT DATE)");
		sql("DELETE FROM RPT_TRAN_DTL");
		sql("INSERT INTO RPT_TRAN_DTL VALUES ('张三','2024-03-01','CNY',1234.5,'0001','2024-12-31'),"
				+ " ('张四','2024-03-05','USD',200,'0001','2024-12-31'), ('张五','2024-04-01','CNY',50,'0001','2024-12-31'),"
				+ " ('李四','2024-03-02','CNY',999,'0001','2024-12-31')");
		sql("DELETE FROM KNP_PARA WHERE SUBSCD = 'PAMS' AND PARATP = 'CRCYCD'");
		sql("INSERT INTO KNP_PARA (SUBSCD, PARATP, PARACD, PARANA, CORPCODE) VALUES ('PAMS','CRCYCD','CNY','人民币','1000'),"
				+ " ('PAMS','CRCYCD','USD','美元','1000')");
	}

	/**
	 * 按模板填写的明细报表：两层表头（客户名称 | 交易信息: 交易日期 币种 交易金额 | 机构 | 数据日期），
	 * 数据来源 RPT_TRAN_DTL；link 为超链接的报表名，null 时不链接。
	 */
	static File detailReport(String title, String link) throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(TEMPLATE));
		XSSFSheet sheet = wb.getSheetAt(0);
		// Rows from 3 on move down one and a new row 3 is added for the second header level. The
		// loop below uses getRow without creating rows, so every row that gets text, up to row 13,
		// must exist in the template.
		sheet.shiftRows(3, sheet.getLastRowNum(), 1);
		sheet.createRow(3);
		// Entry [r][c] lands in cell (r, c+2), starting at column C. Rows 2 and 3 hold the header
		// levels, 5 the condition definitions, 12 the column expressions and 13 the source table;
		// the empty rows are left untouched.
		String[][] cells = {
				{ title }, { "统计数据" },
				{ "客户名称", "交易信息", "", "", "机构", "数据日期" },
				{ "", "交易日期", "币种", "交易金额" },
				{ "客户", "交易日", "交易币种", "金额", "所属机构", "数据日期" },
				{ "Y(输入框,无,必填,$当前用户$,模糊匹配)", "Y(区间日期控件,yyyy-MM-dd,非必填,$系统日期$-1)", "Y(下拉框,币种(PAMS_CRCYCD),非必填,CNY)",
						"Y(区间输入框,无,非必填,无)", "Y(弹出框,机构,非必填,$当前机构$)", "Y(日期控件,yyyy-MM-dd,非必填,$数据日期$)" },
				{ "", "D:YYYY/MM/DD", "S:币种(PAMS_CRCYCD)", "M:2" },
				{ "", "", "", "单页小计|所有合计" },
				{ "", "", "", "ORDER(1,降序)" },
				{ link == null ? "" : "A(是," + link + ",客户名称)" },
				{}, {},
				{ "CUSTNA", "TRANDT", "CRCYCD", "TRANAM", "GETNA(ORG_NO,PCMC_DEPT,DEPTCODE,DEPTNAME)", "DATA_DT" },
				{ "RPT_TRAN_DTL(交易明细)" }, {}, {} };
		// 如同用户的文件：只有填了文字的单元格，不建空单元格
		for (int r = 0; r < cells.length; r++) {
			for (int c = 0; c < cells[r].length; c++) {
				if (cells[r][c].length() > 0) {
					sheet.getRow(r).createCell(c + 2).setCellValue(cells[r][c]);
				}
			}
		}
		// Merges use sheet columns, two to the right of the array: C1:H1 for the title, C3:C4,
		// D3:F3, G3:G4 and H3:H4 for the headers, plus A3:A4.
		sheet.addMergedRegion(new CellRangeAddress(0, 0, 2, 7));
		sheet.addMergedRegion(new CellRangeAddress(2, 3, 0, 0));
		sheet.addMergedRegion(new CellRangeAddress(2, 3, 2, 2));
		sheet.addMergedRegion(new CellRangeAddress(2, 2, 3, 5));
		sheet.addMergedRegion(new CellRangeAddress(2, 3, 6, 6));
		sheet.addMergedRegion(new CellRangeAddress(2, 3, 7, 7));
		// A new temp file on each call; importReport edits it further before importing.
		File file = File.createTempFile("rpt", ".xlsx");
		FileOutputStream out = new FileOutputStream(file);
		wb.write(out);
		out.close();
		return file;
	}

	/** 经 impReport 导入，返回响应。 */
	static Element importFile(File file) throws Exception {
		Element req = request(ACTION, "impReport");
		// The workbook is attached as an Upload element naming the form field impFile and the file
		// path.
		req.addContent(new Element("Upload").setAttribute("field", "impFile").setAttribute("path", file.getPath()));
		return call(req);
	}

	/** 导入一张明细报表（数据表随之重建），返回其 rptuid。 */
	static String importDetailReport(String title) throws Exception {
		tranTable();
		importFile(detailReport(title, null));
		// Titles carry a nanoTime suffix, so get(0) is the report just imported; it throws if the
		// import stored nothing.
		return rows("SELECT RPTUID FROM SYS_RPT_DEFINE WHERE RPTSNA = ?", title).get(0);
	}
}
