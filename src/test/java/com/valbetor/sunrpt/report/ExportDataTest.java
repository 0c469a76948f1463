/*
 * Runs the expReportExcel action against imported detail reports and compares the exported sheet
 * rows, joined by "|", with expected text. It covers conditions filtering the rows, a missing
 * required condition giving only the header row, a range bound that is not a number giving no File
 * element, and a source table named with $AREA_NO$.
 */
package com.valbetor.sunrpt.report;

import static com.valbetor.sunrpt.report.ReportFixture.*;
import static org.junit.Assert.assertEquals;

import org.jdom.Element;
import org.junit.Test;

/**
 * 导出报表数据
 */
public class ExportDataTest {

	@Test
	public void detailReportExportsItsHeadersAndTheRowsTheConditionsLetThrough() throws Exception {
		// The nanoTime suffix keeps each imported title unique across runs.
		String rptuid = importDetailReport("导出" + System.nanoTime());
		Element rsp = call(request(ACTION, "expReportExcel", "rptuid", rptuid, "DATA_DATE", "2024-12-31", "CUSTNA", "张",
				"TRANDT_1", "2024-03-01", "TRANDT_2", "2024-03-31"));
		String head = "客户名称|交易日期|币种|交易金额|机构|数据日期";
		assertEquals(java.util.Arrays.asList(head, "张三|2024/03/01|人民币|1234.50|0001|2024-12-31", "张四|2024/03/05|美元|200.00|0001|2024-12-31"),
				exportedRows(rsp));
		// 必填条件未输入：导出没有数据行的文件
		rsp = call(request(ACTION, "expReportExcel", "rptuid", rptuid, "CRCYCD", "CNY"));
		assertEquals(java.util.Arrays.asList(head), exportedRows(rsp));
	}

	@Test
	public void aConditionThatIsNoNumberGivesNoFile() throws Exception {
		String rptuid = importDetailReport("导出出错" + System.nanoTime());
		// "一百" as the lower bound of the TRANAM range cannot be parsed as a number.
		Element rsp = call(request(ACTION, "expReportExcel", "rptuid", rptuid, "CUSTNA", "张", "TRANAM_1", "一百"));
		org.junit.Assert.assertNull(rsp.getChild("File"));
	}

	@Test
	public void aSourceTableNamedByTheUsersAreaIsFiltered() throws Exception {
		String rptuid = importDetailReport("地区导出" + System.nanoTime());
		sql("CREATE TABLE IF NOT EXISTS RPT_TRAN_0001 LIKE RPT_TRAN_DTL");
		sql("DELETE FROM RPT_TRAN_0001");
		sql("INSERT INTO RPT_TRAN_0001 SELECT * FROM RPT_TRAN_DTL");
		// The report's source table becomes RPT_TRAN_$AREA_NO$. 李四 is exported only if the name
		// resolves to RPT_TRAN_0001, the copy filled above.
		sql("UPDATE SYS_RPT_DTS S JOIN SYS_RPT_DEFINE D ON D.TABLNA = S.TABLNA SET S.TABSQL = 'RPT_TRAN_$AREA_NO$' WHERE D.RPTUID = ?", rptuid);
		Element rsp = call(request(ACTION, "expReportExcel", "rptuid", rptuid, "CUSTNA", "李"));
		assertEquals(java.util.Arrays.asList("客户名称|交易日期|币种|交易金额|机构|数据日期", "李四|2024/03/02|人民币|999.00|0001|2024-12-31"),
				exportedRows(rsp));
	}
}
