/*
 * Builds an .xlsx description of a report definition and streams it as a download. beginExport
 * loads a template workbook from the web application's WEB-INF/config/excel folder.
 * writeReportSheet copies the template's layout into a new sheet, widening it to one column per
 * detail property and expanding its single header row to as many rows as the header tree needs.
 * Rows are then found by the label text in column 0 (TITLE, HEAD, DATA and so on), and the base
 * info, header cells and property values are written into them. The copy must finish before the
 * labels are scanned, and without a template the download holds only an error sheet.
 */
package com.valbetor.sunrpt.report;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.util.FileUtil;
import com.valbetor.jraf.util.StringUtil;
import com.valbetor.sunrpt.util.ExcelUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jdom.Element;

public class ExportReport {

	public static final String GROUP_EXCEL = "config/excel";
	/*
	 * 导出excel的模板文件名
	 */
	public static final String TEMPLATE_NAME = "rptTp.xlsx";

	/**
	 * 开始导出
	 * 
	 * @param rptuid 表代码
	 * @param expReportBaseInfo 报表基础信息
	 * @param expReportPropertyList 明细属性列表
	 * @param expReportHeaderList 要导出的表头列表
	 * @param response 响应
	 * @throws IOException IO异常
	 * @throws ParseException 格式异常
	 */
	public static void beginExport(String rptuid, List<Element> expReportBaseInfo, List<Element> expReportPropertyList, List<Element> expReportHeaderList,
	        HttpServletResponse response) throws IOException, BimisException, ParseException, Exception {
		response.setContentType("application/x-msdownload");
		response.setHeader("Content-Disposition", "attachment;filename=报表代码" + rptuid + ".xlsx");

		// Only the first base info element is used. An empty list leaves it null, and
		// setReportBaseInfo then throws NullPointerException at its first getChildText call.
		Element expReportBaseInfoElement = null;
		if (expReportBaseInfo.size() > 0) {
			expReportBaseInfoElement = expReportBaseInfo.get(0);
		}
		ServletOutputStream outputStream = response.getOutputStream();
		XSSFWorkbook wb = new XSSFWorkbook();
		// The template is read from disk on every export. A null result only means the file is
		// absent, since parse errors are thrown.
		XSSFWorkbook tempwb = readTemplate();
		if (tempwb != null) {
			XSSFSheet tempReportSheet = tempwb.getSheetAt(0);
			writeReportSheet(rptuid, expReportBaseInfoElement, expReportPropertyList, expReportHeaderList, wb, tempReportSheet);
		} else {
			XSSFSheet sheet = wb.createSheet("导出错误");
			sheet.createRow(0).createCell(0).setCellValue("没有导出模板，请联系管理员");

		}
		// The workbook is written and the response stream closed in both the template case and the
		// error case.
		wb.write(outputStream);
		outputStream.close();
	}
	/**
	 * 读取模板，模板不存在时返回null
	 * 
	 * @throws IOException 流异常
	 */
	public static XSSFWorkbook readTemplate() throws IOException {
		XSSFWorkbook wb = null;

		// Resolves to the context root's WEB-INF/config/excel/rptTp.xlsx, built with the platform
		// path separator.
		String configPath = FileUtil.getContextRealPath() + File.separator + "WEB-INF" + File.separator + GROUP_EXCEL;
		File file = new File(configPath + File.separator + TEMPLATE_NAME);
		if (file.exists()) {
			InputStream is = new FileInputStream(file);
			wb = new XSSFWorkbook(is);
			is.close();
		}

		return wb;
	}

	/*
	 * 把模板中sheet写入wb中的sheet内
	 * 
	 * @param expReportBaseInfoElement 表基本信息
	 * 
	 * @param expReportPropertyList 明细属性列表
	 * 
	 * @param expReportHeader 要导出的表头列表
	 * 
	 * @param wb 工作簿
	 * 
	 * @param tempReportSheet 模板
	 * 
	 * @throws ParseException 格式异常
	 */
	public static void writeReportSheet(String rptuid, Element expReportBaseInfoElement, List<Element> expReportPropertyList, List<Element> expReportHeader,
	        XSSFWorkbook wb, XSSFSheet tempReportSheet) throws ParseException, IOException {
		int rowNum = 0;// 报表总行
		int colNum = expReportPropertyList.size() + 2; // 表格的列数=元素的id数加2
		int tmplLength = tempReportSheet.getPhysicalNumberOfRows(); // 数据模板的总行数
		// 每个头个部分的层次。
		int level = Math.max(getHeadRowNum(expReportHeader), 1);
		// Template row 2 is a single header row that becomes level rows. For example, a 20-row
		// template with a 3-row header gives 22 rows; without headers it stays one row.
		rowNum = tmplLength + level - 1; // 模板中的一行表头展开为level行。
		XSSFSheet sheet = wb.createSheet("报表");
		XSSFRow row = null;

		// Pre-creates every row and columns 0 to colNum-1 so later getRow/getCell calls find
		// cells. cpSheetForm then replaces these cells and adds one more at index colNum.
		for (int rn = 0; rn < rowNum; rn++) {
			row = sheet.createRow(rn);
			// 在每一行上创建列。
			for (int cn = 0; cn < colNum; cn++) {
				row.createCell(cn);
			}
		}
		Map<String, Integer> nameNumMap = new HashMap<String, Integer>();
		cpSheetForm(wb, sheet, tempReportSheet, rowNum, colNum, level);
		// Maps each column-0 label to its row, and a repeated label keeps its last row. HEAD also
		// records its first row as HEAD_START. Every expanded header row copies template row 2, so
		// HEAD_START and HEAD bound the header block, for example rows 2 and 4 for three levels.
		for (int i = 0; i < sheet.getPhysicalNumberOfRows(); i++) {
			String rowname = sheet.getRow(i).getCell(0).getStringCellValue();
			if ("HEAD".equals(rowname) && !nameNumMap.containsKey("HEAD_START")) {
				nameNumMap.put("HEAD_START", i);
			}
			nameNumMap.put(rowname, i);
		}
		int startColnum = 2;
		setReportBaseInfo(sheet, expReportBaseInfoElement, startColnum, colNum, nameNumMap);
		// The template must contain a HEAD row. Otherwise get returns null and unboxing throws
		// NullPointerException, and the same holds for every label read later.
		int headstart = nameNumMap.get("HEAD_START");
		setRptHeaderList(wb, sheet, expReportHeader, headstart, colNum);
		setReportPropertyList(sheet, expReportPropertyList, startColnum, nameNumMap);
	}

	/*
	 * 获取表头行数。
	 */
	public static int getHeadRowNum(List<Element> expReportHeader) {
		// The last header row, thLevel+thRowspan-1, reached by the first header or any header
		// below it (whose thSeq contains the first header's thSeq). For example, ".1." over ".1.2."
		// and ".1.3.", each at rowspan 1, gives 2. An empty list or a blank first thSeq gives 0.
		int headlen = 0;
		if (expReportHeader != null && !expReportHeader.isEmpty()) {
			String thSeq = expReportHeader.get(0).getChildText("thSeq");
			if (!StringUtil.isNullOrEmpty(thSeq)) {
				// 取序号包含第一个表头序号的表头所到的最后一行。
				for (Element e : expReportHeader) {
					String seq = e.getChildText("thSeq");
					// StringUtils.contains returns false for a null seq, so headers without thSeq
					// are skipped.
					if (StringUtils.contains(seq, thSeq)) {
						// A missing or non-numeric thLevel or thRowspan throws NumberFormatException.
						headlen = Math.max(headlen, Integer.parseInt(e.getChildText("thLevel")) + Integer.parseInt(e.getChildText("thRowspan")) - 1);
					}
				}
			}
		}
		return headlen;
	}

	/*
	 * 复制模板的整个excel。
	 */
	public static void cpSheetForm(XSSFWorkbook wb, XSSFSheet srcSheet, XSSFSheet tempSheet, int rowNum, int colNum, int level) {
		int cn, tempRowNum;
		XSSFRow tempRow, srcRow;
		tempRowNum = rowNum;
		// Rows 0 and 1 copy template rows 0 and 1, all level header rows copy template row 2, and
		// later rows shift back by level-1. With level 3, sheet rows 2 to 4 copy template row 2
		// and sheet row 5 copies template row 3.
		for (int i = 0; i < tempRowNum; i++) {
			// 处理行。
			tempRow = null;
			// 处理模板头部的两行。
			if (i < 2) {
				tempRow = tempSheet.getRow(i);
			}
			// 处理表头在中部的情况，就是模板中指定的那一行。
			if (i >= 2 && i < 2 + level) {
				tempRow = tempSheet.getRow(2);
			}
			// 处理表身。
			if (i >= 2 + level) {
				tempRow = tempSheet.getRow(i - level + 1);
			}
			srcRow = srcSheet.getRow(i);
			// 表头单元格高度小一点。
			if (i >= 2 && i < 2 + level) {
				srcRow.setHeight((short) 350);
			} else {
				srcRow.setHeight((short) 500);
			}
			// Loops over colNum+1 columns and maps them onto the template's four columns: 0 and 1
			// to themselves, each property column to template column 2, and the extra last column
			// to template column 3. With colNum 5, columns 2 to 4 take column 2's width and style,
			// and column 5 takes column 3's.
			for (int n = 0; n < colNum + 1; n++) {
				cn = 0;
				// 处理列，对应模板中的4列。
				if (n < 2) {
					cn = n;
				} else if (n >= 2 && n < colNum) {
					cn = 2;
				} else {
					cn = 3;
				}
				srcSheet.setColumnWidth(n, tempSheet.getColumnWidth(cn));
				// The mapped template row and cell must exist. A gap in the template's rows, or
				// fewer than four cells in a copied row, throws NullPointerException here.
				XSSFCell tempCell = tempRow.getCell(cn);
				XSSFCell srcCell = srcRow.createCell(n);
				// 样式
				XSSFCellStyle tempCellStyle = tempCell.getCellStyle();
				XSSFColor tempcolor = tempCellStyle.getFillBackgroundXSSFColor();
				XSSFFont tempFont = tempCellStyle.getFont();
				// A new font and style are made for each copied cell. Only font height, name,
				// bold, colour, borders, horizontal alignment and fill background colour are
				// carried over, and vertical centring and wrapping are always forced.
				XSSFFont srcFont = wb.createFont();
				srcFont.setFontHeight(tempFont.getFontHeight());
				srcFont.setFontName(tempFont.getFontName());
				srcFont.setBold(tempFont.getBold());
				srcFont.setColor(tempFont.getColor());
				XSSFCellStyle srcCellStyle = wb.createCellStyle();
				srcCellStyle.setBorderBottom(tempCellStyle.getBorderBottom());
				srcCellStyle.setBorderLeft(tempCellStyle.getBorderLeft());
				srcCellStyle.setBorderRight(tempCellStyle.getBorderRight());
				srcCellStyle.setBorderTop(tempCellStyle.getBorderTop());
				srcCellStyle.setFont(srcFont);
				srcCellStyle.setAlignment(tempCellStyle.getAlignment());
				srcCellStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_CENTER);
				srcCellStyle.setWrapText(true);
				srcCellStyle.setFillBackgroundColor(tempcolor);
				// 赋值。
				srcCell.setCellValue(tempCell.getStringCellValue());
				srcCell.setCellStyle(srcCellStyle);
			}
		}
	}

	/**
	 * 写入报表基础信息及单元格的合并。
	 * 
	 * @param sheet
	 * @param baseInfoElement
	 * @param startColnum
	 * @param colNum
	 * @param nameNumMap
	 * @throws ParseException
	 *             不可能的事。忽略
	 */
	public static void setReportBaseInfo(XSSFSheet sheet, Element baseInfoElement, int startColnum, int colNum, Map<String, Integer> nameNumMap)
	        throws ParseException {
		// 报表名
		int rownum = nameNumMap.get("TITLE");
		// Base info values span from the first property column to the last property column,
		// colNum-1, merged when there is more than one.
		ExcelUtil.addMergedRegion(sheet, rownum, rownum, startColnum, colNum - 1);
		XSSFCell titleCell = sheet.getRow(rownum).getCell(startColnum);
		// Each base info value is written into the first property column, where the merged range
		// starts.
		String title = baseInfoElement.getChildText("title");
		titleCell.setCellValue(title);

		// 特别处理表头的两个单元格合并的问题。
		int headRowStartNum = nameNumMap.get("HEAD_START");
		// HEAD is the last header row, so with a single header level the start and end are the
		// same row.
		int headRowEndNum = nameNumMap.get("HEAD");
		// Columns 0 and 1 are merged down the whole expanded header when it has more than one row.
		ExcelUtil.addMergedRegion(sheet, headRowStartNum, headRowEndNum, 0, 0);
		ExcelUtil.addMergedRegion(sheet, headRowStartNum, headRowEndNum, 1, 1);

		// 报表类型
		rownum = nameNumMap.get("TABTYPE");
		// TABTYPE, BALA_RULE, TAB and DATAVW repeat the title's pattern: merge from the first to
		// the last property column, then write the matching child text, typena for TABTYPE.
		ExcelUtil.addMergedRegion(sheet, rownum, rownum, startColnum, colNum - 1);
		XSSFCell tabtypeCell = sheet.getRow(rownum).getCell(startColnum);
		String tabtype = baseInfoElement.getChildText("typena");
		tabtypeCell.setCellValue(tabtype);

		// 报表资产负债冲销规则
		rownum = nameNumMap.get("BALA_RULE");
		ExcelUtil.addMergedRegion(sheet, rownum, rownum, startColnum, colNum - 1);
		XSSFCell bala_ruleCell = sheet.getRow(rownum).getCell(startColnum);
		String bala_rule = baseInfoElement.getChildText("bala_rule");
		bala_ruleCell.setCellValue(bala_rule);

		// 报表数据来源表名
		rownum = nameNumMap.get("TAB");
		ExcelUtil.addMergedRegion(sheet, rownum, rownum, startColnum, colNum - 1);
		XSSFCell tabCell = sheet.getRow(rownum).getCell(startColnum);
		String tab = baseInfoElement.getChildText("tab");
		tabCell.setCellValue(tab);

		// 报表数据来源视图
		rownum = nameNumMap.get("DATAVW");
		ExcelUtil.addMergedRegion(sheet, rownum, rownum, startColnum, colNum - 1);
		XSSFCell datavwCell = sheet.getRow(rownum).getCell(startColnum);
		String datavw = baseInfoElement.getChildText("datavw");
		datavwCell.setCellValue(datavw);
	}

	/**
	 * 写入报表的头部。
	 * 
	 * @throws ParseException
	 */
	public static void setRptHeaderList(XSSFWorkbook wb, XSSFSheet sheet, List<Element> expReportHeader, int startRowNum, int colNum)
	        throws ParseException {
		for (Element element : expReportHeader) {
			// Integer.valueOf throws NumberFormatException when thLevel, thRowspan or thColspan is
			// missing or not a number.
			int thLevel = Integer.valueOf(element.getChildText("thLevel"));

			String thName = element.getChildText("thName");
			// Level 1 lands on startRowNum, the HEAD_START row. With headers starting at row 2, a
			// level-3 header goes in row 4.
			int rownum = thLevel + startRowNum - 1;
			if (null == sheet.getRow(rownum)) {
				sheet.createRow(rownum);
			}
			XSSFRow row = sheet.getRow(rownum);
			int thr = Integer.valueOf(element.getChildText("thRowspan"));
			int thc = Integer.valueOf(element.getChildText("thColspan"));
			// The column comes from RptExcelExport.getEmptyCell on the current sheet and row. It
			// is evaluated after earlier headers were written, so placement depends on list order.
			int n = RptExcelExport.getEmptyCell(sheet, row);
			// 如果列和行不等于1，也就是单元格不只1个。
			if (1 != thc || 1 != thr) {
				// Covers thr rows down and thc columns across from (rownum, n). Rowspan 2 and
				// colspan 3 at row 2, column 4 merge rows 2 to 3 and columns 4 to 6.
				sheet.addMergedRegion(new CellRangeAddress(rownum, rownum + thr - 1, n, n + thc - 1));
			}
			// createCell puts a new cell in place of the one copied from the template, so the
			// header cell takes its style from RptExcelExport.createCellStyle.
			XSSFCell xcell = row.createCell(n);
			XSSFCellStyle cs = RptExcelExport.createCellStyle(wb);
			xcell.setCellStyle(cs);
			xcell.setCellValue(thName);
			// Runs over the whole sheet once per header. Every row from 0 to getLastRowNum must
			// exist, or getRow returns null and this throws.
			for (int i = 0; i <= sheet.getLastRowNum(); i++) {
				for (int j = 0; j <= colNum - 1; j++) {
					// 为全部单元格设置样式以便全部有边框。
					if (sheet.getRow(i).getCell(j) == null) {
						XSSFCell xc = sheet.getRow(i).createCell(j);
						xc.setCellStyle(cs);
					}
				}
			}
		}
	}

	/**
	 * 写入明细的各属性。
	 * 
	 * @param sheet
	 * @param expReportPropertyList
	 * @param startColNum
	 * @param nameNumMap
	 * @throws ParseException
	 *             不可能的事情就忽略掉。
	 */
	public static void setReportPropertyList(XSSFSheet sheet, List<Element> expReportPropertyList, int startColNum, Map<String, Integer> nameNumMap)
	        throws ParseException {
		// Property i fills column i+startColNum in nine labelled rows, so with startColNum 2 the
		// third property goes in column 4. The labels DATA_DESC, QUERYCOND, LISTFORMAT, SUM,
		// ORDER, AHERF_INFO, QUAL_RULE, DATA and GROUP must all exist in the template, or unboxing
		// throws NullPointerException.
		for (int i = 0; i < expReportPropertyList.size(); i++) {
			Element element = expReportPropertyList.get(i);

			int n = nameNumMap.get("DATA_DESC");
			// Every property column lies below colNum and was pre-created, so getCell finds a cell
			// here.
			XSSFCell prodescCell = sheet.getRow(n).getCell(i + startColNum);
			String prodesc = element.getChildText("prodesc");
			prodescCell.setCellValue(prodesc);

			n = nameNumMap.get("QUERYCOND");
			XSSFCell colcondCell = sheet.getRow(n).getCell(i + startColNum);
			String colcond = element.getChildText("colcond_cn");
			colcondCell.setCellValue(colcond);

			n = nameNumMap.get("LISTFORMAT");
			XSSFCell colfomatCell = sheet.getRow(n).getCell(i + startColNum);
			String colfomat = element.getChildText("colfomat_cn");
			colfomatCell.setCellValue(colfomat);

			n = nameNumMap.get("SUM");
			XSSFCell sumCell = sheet.getRow(n).getCell(i + startColNum);
			String sum = element.getChildText("sum_cn");
			sumCell.setCellValue(sum);

			n = nameNumMap.get("ORDER");
			XSSFCell orderCell = sheet.getRow(n).getCell(i + startColNum);
			String orderinfo = element.getChildText("order_info_cn");
			orderCell.setCellValue(orderinfo);

			n = nameNumMap.get("AHERF_INFO");
			XSSFCell ahrefCell = sheet.getRow(n).getCell(i + startColNum);
			String aherf_info = element.getChildText("aherf_info_cn");
			ahrefCell.setCellValue(aherf_info);

			n = nameNumMap.get("QUAL_RULE");
			XSSFCell qual_ruleCell = sheet.getRow(n).getCell(i + startColNum);
			String qual_rule = element.getChildText("qual_rule");
			qual_ruleCell.setCellValue(qual_rule);

			n = nameNumMap.get("DATA");
			XSSFCell fldsnaCell = sheet.getRow(n).getCell(i + startColNum);
			String fldsna = element.getChildText("fldsna");
			fldsnaCell.setCellValue(fldsna);

			n = nameNumMap.get("GROUP");
			XSSFCell groupCell = sheet.getRow(n).getCell(i + startColNum);
			String groupinfo = element.getChildText("group_info");
			groupCell.setCellValue(groupinfo);
		}
	}

	/**
	 * Converts a 1-based template row number n into a 0-based sheet row using cpSheetForm's
	 * mapping: below 3 gives n-1, later rows add level-2. The header row n=3 maps to the last
	 * header row, so with level 3, n=3 gives 4 and n=5 gives 6.
	 */
	@Deprecated
	public static int getTrueRowLength(int n, int level) {
		if (n < 3)
			return n - 1;
		return n + level - 2;
	}

	/**
	 * Returns 1 when some placeholder[k] holds (i, j) in its first two entries, else 0. The scan
	 * always runs to the end, and an empty array gives 0.
	 */
	@Deprecated
	public static int isPlaceholder(int i, int j, int[][] placeholder) {
		int flag = 0;
		for (int k = 0; k < placeholder.length; k++) {
			if (placeholder[k][0] == i && placeholder[k][1] == j) {
				flag = 1;
			}
		}
		return flag;
	}

}
