/*
 * Static helpers for XSSF sheets. They find the merged region that covers a cell, fetch the cell
 * that holds a merged region's value, read cell text, add merges only when they span more than one
 * cell, and turn 1-based column numbers into letters. getCellInMergedRegions is built on
 * getCellRangeAddressRowCol.
 */
package com.valbetor.sunrpt.util;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * Excel 合并单元格与列名的公用方法
 */
public class ExcelUtil {

	/**
	 * 包含该单元格的合并区域，不在合并区域中时返回 null
	 */
	public static CellRangeAddress getCellRangeAddressRowCol(XSSFSheet sheet, int row, int col) {
		// Linear scan of every merged region; the first region that contains the cell wins.
		for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
			CellRangeAddress cra = sheet.getMergedRegion(i);
			if (cra.isInRange(row, col)) {
				return cra;
			}
		}
		return null;
	}

	/**
	 * 单元格在合并区域中时取合并区域左上角的单元格，否则取该单元格本身
	 */
	public static XSSFCell getCellInMergedRegions(XSSFSheet sheet, int row, int col) {
		CellRangeAddress cra = getCellRangeAddressRowCol(sheet, row, col);
		if (cra != null) {
			row = cra.getFirstRow();
			col = cra.getFirstColumn();
		}
		// An absent row gives null rather than an exception.
		XSSFRow r = sheet.getRow(row);
		return r == null ? null : r.getCell(col);
	}

	/**
	 * 单元格的文本，单元格不存在时为空串
	 */
	public static String getCellText(Row row, int col) {
		// A numeric cell makes POI throw an exception rather than return converted text.
		return row.getCell(col) == null ? "" : row.getCell(col).getStringCellValue();
	}

	/**
	 * 合并区域多于一个单元格时才合并（POI 不接受只有一个单元格的合并区域）
	 */
	public static void addMergedRegion(Sheet sheet, int firstRow, int lastRow, int firstCol, int lastCol) {
		if (lastRow > firstRow || lastCol > firstCol) {
			sheet.addMergedRegion(new CellRangeAddress(firstRow, lastRow, firstCol, lastCol));
		}
	}

	/**
	 * 列序号转为列名，如 1 -> A，27 -> AA
	 */
	public static String indexToColumn(int index) {
		String column = "";
		while (index > 0) {
			// Bijective base 26. For 28: n = 1 gives B and index becomes 1; then n = 0 gives A, so
			// the result is "AB". Zero or a negative index gives "".
			int n = (index - 1) % 26;
			column = (char) ('A' + n) + column;
			index = (index - 1) / 26;
		}
		return column;
	}
}
