/*
 * Seeds HK-prefixed departments, users, managers, KPI definitions and KPI values. It then imports
 * KPI reports through the template and checks query rows, page and grand totals, filtering through
 * the permission view, the downloaded file and the expReportExcel export. kpiReport builds and
 * imports a report from column arrays. query, lines and export turn responses into "|"-joined text
 * so they can be compared. kpiData runs once before the class and is also called directly from
 * ExportDefinitionTest.
 */
package com.valbetor.sunrpt.report;

import static com.valbetor.sunrpt.report.ReportFixture.*;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jdom.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 查询指标报表（机构、客户经理），导出指标报表。数据均为本测试所建（代码以 HK 开头）。
 */
public class KpiReportTest {

	@BeforeClass
	public static void kpiData() throws Exception {
		// The permission view gives user 1 the three HK departments; HKD3 has no manager.
		sql("CREATE TABLE IF NOT EXISTS HKPI_VW (USERID BIGINT, ORG_NO VARCHAR(50), MANAGER_NO VARCHAR(50))");
		sql("DELETE FROM HKPI_VW");
		sql("INSERT INTO HKPI_VW VALUES (1,'HKD1','hkm1'),(1,'HKD2','hkm2'),(1,'HKD3',NULL)");
		// Each delete comes before its insert, so rerunning does not duplicate rows.
		sql("DELETE FROM PI_KPI_DEFINE WHERE KPI_CODE LIKE 'HKPI%'");
		sql("INSERT INTO PI_KPI_DEFINE (KPI_CODE,KPI_NAME,AREA_NO) VALUES ('HKPI_A','存款HK','0001'),('HKPI_B','贷款HK','0001')");
		sql("DELETE FROM PCMC_DEPT WHERE DEPTCODE LIKE 'HKD%'");
		sql("INSERT INTO PCMC_DEPT (DEPTID,DEPTCODE,DEPTNAME) VALUES (73100001,'HKD1','甲HK'),(73100002,'HKD2','乙HK'),(73100003,'HKD3','丙HK')");
		sql("DELETE FROM PCMC_USER WHERE USERCODE LIKE 'hkm%'");
		sql("INSERT INTO PCMC_USER (USERID,USERCODE,USERNAME,DEPTID,AREA_NO,CORPCODE) VALUES (73100011,'hkm1','张HK',73100001,'0001','1000'),(73100012,'hkm2','李HK',73100002,'0001','1000')");
		sql("DELETE FROM SYS_PUB_MANAGER WHERE MANAGER_NO LIKE 'hkm%'");
		// hkm3's end date falls before the data date used below, so hkm3 never appears among the
		// managers.
		sql("INSERT INTO SYS_PUB_MANAGER (MANAGER_NO,MANAGER_NAME,ORG_NO,ORG_NAME,START_DATE,END_DATE) VALUES ('hkm1','张HK','HKD1','甲HK','2024-01-01','2099-12-31'),"
				+ " ('hkm2','李HK','HKD2','乙HK','2024-01-01','2099-12-31'), ('hkm3','王HK','HKD1','甲HK','2024-01-01','2024-06-30')");
		sql("DELETE FROM PI_ORG_KPI WHERE KPI_CODE LIKE 'HKPI%'");
		// HKD1 has both KPIs, HKD2 only deposits, and HKD3 only a deposit on the earlier date.
		sql("INSERT INTO PI_ORG_KPI (DATA_DATE,ORG_NO,AREA_NO,KPI_CODE,KPI_VALUE) VALUES ('2024-12-31','HKD1','0001','HKPI_A',100),"
				+ " ('2024-12-31','HKD1','0001','HKPI_B',200), ('2024-12-31','HKD2','0001','HKPI_A',50), ('2024-11-30','HKD3','0001','HKPI_A',9)");
		sql("DELETE FROM PI_ORG_KPI_PERSON WHERE KPI_CODE LIKE 'HKPI%'");
		// KPI_VALUE_US is the second value column, which US columns read.
		sql("INSERT INTO PI_ORG_KPI_PERSON (DATA_DATE,MANAGER_NO,MANAGER_ORG,AREA_NO,KPI_CODE,KPI_VALUE,KPI_VALUE_US) VALUES"
				+ " ('2024-12-31','hkm1','HKD1','0001','HKPI_A',10,1.5), ('2024-12-31','hkm1','HKD1','0001','HKPI_B',20,3),"
				+ " ('2024-12-31','hkm2','HKD2','0001','HKPI_A',7,1), ('2024-11-30','hkm2','HKD2','0001','HKPI_A',3,0.5)");
	}

	/** 按模板填写并导入一张单层表头的指标报表；每列为 {表头, 查询条件, 格式, 合计, 排序, 数据}。 */
	static String kpiReport(String tab, String datavw, String[]... cols) throws Exception {
		String title = "HK指标" + System.nanoTime();
		XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(TEMPLATE));
		XSSFSheet sheet = wb.getSheetAt(0);
		// Maps the six entries of a column array to template rows: header 2, condition 4, format
		// 5, totals 6, order 7, data 11. Arrays.binarySearch needs this array sorted ascending.
		int[] rowOf = { 2, 4, 5, 6, 7, 11 };
		for (int r = 0; r < 15; r++) {
			for (int c = 0; c < cols.length; c++) {
				int k = Arrays.binarySearch(rowOf, r);
				// The first column also carries the title (row 0), type (1), table (12) and
				// permission view (14). Any other row not in rowOf gives "". For r = 11 and c = 2,
				// k is 5, so the cell takes cols[2][5].
				String text = r == 0 && c == 0 ? title : r == 1 && c == 0 ? "指标数据"
						: r == 12 && c == 0 ? tab : r == 14 && c == 0 ? datavw : k >= 0 ? cols[c][k] : "";
				if (text.length() > 0) {
					sheet.getRow(r).createCell(c + 2).setCellValue(text);
				}
			}
		}
		// The title is merged from C across the used columns: three columns give C to E (2 to 4).
		sheet.addMergedRegion(new CellRangeAddress(0, 0, 2, cols.length + 1));
		File file = File.createTempFile("kpi", ".xlsx");
		FileOutputStream out = new FileOutputStream(file);
		wb.write(out);
		out.close();
		importFile(file);
		return rows("SELECT RPTUID FROM SYS_RPT_DEFINE WHERE RPTSNA = ?", title).get(0);
	}

	/** 查询，返回 showDataList。 */
	static Element query(String rptuid, String... fields) throws Exception {
		return ReportFixture.query(rptuid, 1000, 1, fields).getChild("showDataList");
	}

	/** 每条记录的值以 | 连接；mine 为 true 时只取本测试的行（首列以 HK 结尾）并排序。 */
	static List<String> lines(Element parent, boolean mine) {
		List<String> lines = new ArrayList<String>();
		for (Object r : parent.getChildren("Record")) {
			StringBuffer sb = new StringBuffer();
			for (Object e : ((Element) r).getChildren()) {
				// Child texts are joined in order, and empty values leave empty segments, as in
				// "丙HK||".
				sb.append(sb.length() > 0 ? "|" : "").append(((Element) e).getText());
			}
			// The bar is escaped for split; a first field ending in HK marks a seeded row.
			if (!mine || sb.toString().split("\\|")[0].endsWith("HK")) {
				lines.add(sb.toString());
			}
		}
		if (mine) {
			// Sorting happens only when filtering, so mine false keeps the report's own order.
			Collections.sort(lines);
		}
		return lines;
	}

	@Test
	public void orgKpiReportShowsEachDepartmentOnceWithTheValuesOfTheDate() throws Exception {
		String rptuid = kpiReport("PI_ORG_KPI(机构指标)", "HKPI_VW(机构权限,ORG_NO,ORG_NO)",
				new String[] { "机构", "Y(弹出框,机构,非必填,无)", "", "", "", "GETNA(ORG_NO,PCMC_DEPT,DEPTCODE,DEPTNAME)" },
				new String[] { "存款", "", "M:2", "", "", "KPINA(存款HK)" },
				new String[] { "贷款", "Y(区间输入框,无,非必填,无)", "M:2", "单页小计|所有合计", "ORDER(1,降序)", "KPICODE(HKPI_B,RMB)" });
		Element data = query(rptuid, "DATA_DATE", "2024-12-31");
		// Each department appears once, although HKD1 has two KPI rows; HKD3 shows with empty
		// values on this date.
		assertEquals(Arrays.asList("丙HK||", "乙HK|50.00|", "甲HK|100.00|200.00"), lines(data, true));
		// The loan column sorted descending puts 甲HK first.
		assertEquals("甲HK|100.00|200.00", lines(data, false).get(0));
		// In the totals the loan column is named K plus its KPI code.
		assertEquals("200.00", data.getChild("expLsum").getChild("Record").getChildText("KHKPI_B"));
		assertEquals("200.00", data.getChild("expSum").getChild("Record").getChildText("KHKPI_B"));

		// On the earlier date only HKD3 has a deposit value.
		assertEquals(Arrays.asList("丙HK|9.00|", "乙HK||", "甲HK||"), lines(query(rptuid, "DATA_DATE", "2024-11-30"), true));
		// 条件：机构（经权限视图）与贷款下限
		data = query(rptuid, "DATA_DATE", "2024-12-31", "ORG_NO", "HKD1", "KHKPI_B_1", "150");
		assertEquals(Arrays.asList("甲HK|100.00|200.00"), lines(data, false));
	}

	@Test
	public void kpiColumnsWithoutACurrencyTotalFilterSortAndDownload() throws Exception {
		String rptuid = kpiReport("PI_ORG_KPI(机构指标)", "HKPI_VW(机构权限,ORG_NO,ORG_NO)",
				new String[] { "机构", "", "", "", "", "GETNA(ORG_NO,PCMC_DEPT,DEPTCODE,DEPTNAME)" },
				new String[] { "存款", "Y(区间输入框,无,非必填,无)", "M:2", "单页小计|所有合计", "", "KPINA(存款HK)" },
				new String[] { "贷款", "", "M:2", "单页小计|所有合计", "ORDER(1,降序)", "KPICODE(HKPI_B)" });
		Element data = query(rptuid, "DATA_DATE", "2024-12-31");
		assertEquals("甲HK|100.00|200.00", lines(data, false).get(0));
		// The totals row shows -- in the first column, deposits 100 + 50 = 150 and loans 200.
		assertEquals(Arrays.asList("--|150.00|200.00"), lines(data.getChild("expLsum"), false));
		assertEquals(Arrays.asList("--|150.00|200.00"), lines(data.getChild("expSum"), false));
		// 下限经 K加指标代码 读入
		assertEquals(Arrays.asList("甲HK|100.00|200.00"), lines(query(rptuid, "DATA_DATE", "2024-12-31", "KHKPI_A_1", "60"), false));

		File path = new File(call(request(ACTION, "queryReport", "rptuid", rptuid, "isdownload", "true", "DATA_DATE", "2024-12-31"))
				.getChild("File").getAttributeValue("path"));
		XSSFSheet sheet = new XSSFWorkbook(path.getPath()).getSheetAt(0);
		path.delete();
		// The fourth sheet row holds the first data record, in the same descending loan order.
		assertEquals(Arrays.asList("甲HK", "100.00", "200.00"), QueryReportTest.cells(sheet.getRow(3)).subList(0, 3));
	}

	@Test
	public void managerKpiReportShowsEachManagerOnceWithTheirDepartment() throws Exception {
		String rptuid = kpiReport("PI_ORG_KPI_PERSON(客户经理指标)", "HKPI_VW(客户经理权限,MANAGER_NO,MANAGER_NO)",
				new String[] { "客户经理", "Y(弹出框,客户经理,非必填,无)", "", "", "", "GETNA(MANAGER_NO,PCMC_USER,USERCODE,USERNAME)" },
				new String[] { "机构", "", "", "", "", "GETNA(MANAGER_ORG,PCMC_DEPT,DEPTCODE,DEPTNAME)" },
				new String[] { "存款(美元)", "", "M:2", "", "", "KPINA(存款HK,US)" },
				new String[] { "贷款", "", "M:2", "单页小计|所有合计", "", "KPICODE(HKPI_B,RMB)" });
		Element data = query(rptuid, "DATA_DATE", "2024-12-31");
		// Deposits come from the US value column (1.5 and 1); hkm2 has no loan value.
		assertEquals(Arrays.asList("张HK|甲HK|1.50|20.00", "李HK|乙HK|1.00|"), lines(data, true));
		assertEquals("20.00", data.getChild("expLsum").getChild("Record").getChildText("KHKPI_B"));
		assertEquals("20.00", data.getChild("expSum").getChild("Record").getChildText("KHKPI_B"));
		// On the earlier date only hkm2 has a US deposit value (0.5).
		assertEquals(Arrays.asList("张HK|甲HK||", "李HK|乙HK|0.50|"), lines(query(rptuid, "DATA_DATE", "2024-11-30"), true));
		data = query(rptuid, "DATA_DATE", "2024-12-31", "MANAGER_NO", "hkm1");
		assertEquals(Arrays.asList("张HK|甲HK|1.50|20.00"), lines(data, false));
	}

	@Test
	public void exportWritesTheKpiValuesOfTheDatePerDepartmentAndPerValidManager() throws Exception {
		String org = kpiReport("PI_ORG_KPI(机构指标)", "", new String[] { "机构代码", "Y(弹出框,机构,非必填,无)", "", "", "", "DEPTCODE" },
				new String[] { "机构名称", "", "", "", "", "DEPTNAME" }, new String[] { "存款", "", "", "", "", "KPINA(存款HK)" },
				new String[] { "贷款", "Y(区间输入框,无,非必填,无)", "", "", "", "KPICODE(HKPI_B,RMB)" });
		// Without an M:2 format the values are exported with six decimals.
		assertEquals(Arrays.asList("机构代码|机构名称|存款|贷款", "HKD1|甲HK|100.000000|200.000000", "HKD2|乙HK|50.000000|", "HKD3|丙HK||"),
				export(org, "DATA_DATE", "2024-12-31", "DEPTCODE", "HKD1,HKD2,HKD3"));
		// A loan lower bound of 150 keeps only HKD1.
		assertEquals(Arrays.asList("机构代码|机构名称|存款|贷款", "HKD1|甲HK|100.000000|200.000000"),
				export(org, "DATA_DATE", "2024-12-31", "DEPTCODE", "HKD1,HKD2,HKD3", "KHKPI_B_1", "150"));
		String person = kpiReport("PI_ORG_KPI_PERSON(客户经理指标)", "",
				new String[] { "客户经理", "", "", "", "", "MANAGER_NO" }, new String[] { "姓名", "", "", "", "", "MANAGER_NAME" },
				new String[] { "机构", "Y(弹出框,机构,非必填,无)", "", "", "", "ORG_NO" },
				new String[] { "存款", "", "", "", "", "KPINA(存款HK)" }, new String[] { "贷款", "", "", "", "", "KPICODE(HKPI_B)" });
		assertEquals(Arrays.asList("客户经理|姓名|机构|存款|贷款", "hkm1|张HK|HKD1|10.000000|20.000000"),
				export(person, "DATA_DATE", "2024-12-31", "ORG_NO", "HKD1"));
	}

	@Test
	public void exportTakesADataDateWithSlashesAndTodayWhenNoneIsGiven() throws Exception {
		String org = kpiReport("PI_ORG_KPI(机构指标)", "", new String[] { "机构代码", "Y(弹出框,机构,非必填,无)", "", "", "", "DEPTCODE" },
				new String[] { "数据日期", "", "", "", "", "DATA_DATE" }, new String[] { "存款", "", "", "", "", "KPINA(存款HK)" });
		// A date with slashes matches the stored date; HKD3 has no value on it, so its cell is
		// empty.
		assertEquals(Arrays.asList("机构代码|数据日期|存款", "HKD1|2024-12-31|100.000000", "HKD3|2024-12-31|"),
				export(org, "DATA_DATE", "2024/12/31", "DEPTCODE", "HKD1,HKD3"));
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		// With no DATA_DATE, today's date is used, and there are no KPI values for it.
		assertEquals(Arrays.asList("机构代码|数据日期|存款", "HKD1|" + today + "|"), export(org, "DEPTCODE", "HKD1"));
	}

	/** 经 expReportExcel 导出，返回工作表各行（按文本排序，表头在前）。 */
	static List<String> export(String rptuid, String... fields) throws Exception {
		List<String> all = new ArrayList<String>(Arrays.asList("rptuid", rptuid));
		all.addAll(Arrays.asList(fields));
		List<String> lines = exportedRows(call(request(ACTION, "expReportExcel", all.toArray(new String[0]))));
		// Only the data rows are sorted, so the header stays at index 0.
		Collections.sort(lines.subList(1, lines.size()));
		return lines;
	}
}
