/*
 * Checks the ExcelUtil helpers that read a cell through merged regions and turn one-based column
 * numbers into letters.
 */
package com.valbetor.sunrpt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

/**
 * 合并单元格的查找与列名
 */
public class ExcelUtilTest {

	@Test
	public void cellsInAMergedRegionResolveToItsTopLeftCell() throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		XSSFSheet sheet = wb.createSheet();
		sheet.createRow(2).createCell(3).setCellValue("合计");
		sheet.getRow(2).createCell(5).setCellValue("单独");
		sheet.createRow(3);
		// The region D3:E4 covers zero-based rows 2–3 and columns 3–4, while F3 stays outside it.
		sheet.addMergedRegion(new CellRangeAddress(2, 3, 3, 4));
		assertEquals("D3:E4", ExcelUtil.getCellRangeAddressRowCol(sheet, 3, 4).formatAsString());
		assertNull(ExcelUtil.getCellRangeAddressRowCol(sheet, 2, 5));
		// Any cell inside the region reads the top-left cell D3. An unmerged cell reads itself,
		// and a cell that was never created outside any region gives null.
		assertEquals("合计", ExcelUtil.getCellInMergedRegions(sheet, 3, 4).getStringCellValue());
		assertEquals("单独", ExcelUtil.getCellInMergedRegions(sheet, 2, 5).getStringCellValue());
		assertNull(ExcelUtil.getCellInMergedRegions(sheet, 3, 5));
		wb.close();
	}

	@Test
	public void columnNumbersBecomeLetters() {
		// Numbers are one-based: 1 is A and 26 is Z, then 27 rolls over to AA and 52 is AZ.
		assertEquals("A", ExcelUtil.indexToColumn(1));
		assertEquals("Z", ExcelUtil.indexToColumn(26));
		assertEquals("AA", ExcelUtil.indexToColumn(27));
		assertEquals("AZ", ExcelUtil.indexToColumn(52));
	}
}
