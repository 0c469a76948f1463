/*
 * Writes a report to an .xlsx file with Apache POI. The sheet gets a title row, a type row and
 * multi-level header rows built from Head entries, then one data row per record with one column
 * per Property. There are two export paths. The first reads Record children of a JDOM element into
 * an in-memory XSSFWorkbook and writes every value as text. The second streams a list of maps
 * through an SXSSFWorkbook, types numeric cells and reuses each column's first-row style. Data
 * rows start just below the last header row, so writeHeadInfo must run before writeDataInfo.
 */
package com.valbetor.sunrpt.report;

import com.valbetor.jraf.util.FileUtil;
import com.valbetor.jraf.util.StringUtil;
import com.valbetor.sunrpt.entity.BaseInfo;
import com.valbetor.sunrpt.entity.Head;
import com.valbetor.sunrpt.entity.Property;
import com.valbetor.sunrpt.util.ExcelUtil;
import com.valbetor.sunrpt.util.SunrptUtil;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.extensions.XSSFCellBorder;
import org.jdom.Element;

public class RptExcelExport {
	/**
	 * Relative folder under WEB-INF of the context real path; the streaming export creates its
	 * file inside it.
	 */
	private static final String EXCEL_PATH = "config"+File.separator+"excel"+File.separator+"generalReport";
	/**
	 * Upper bound for the column scans in getRealCell and getEmptyCell.
	 */
	private static final int MAX_COLUMN = 256;//EXCEL最大列数

	
	
	/**
	 * Builds the whole workbook in memory. The file is created at fileName itself, not inside the
	 * config directory. Any failure is thrown to the caller.
	 */
	public String exportExcel(String fileName,BaseInfo baseInfo,List<Head> headerList,List<Property> propertyList,Element showDataListElement) throws IOException{
		XSSFWorkbook workbook = null;
		OutputStream out = null;
		File file = null;
		String configPath = FileUtil.getContextRealPath() + File.separator
				+ "WEB-INF" + File.separator
				+ EXCEL_PATH;
		file = new File(configPath + File.separator);
		//判断文件父目录是否存在
		try {
			// mkdir creates only the last folder, so its parents must already exist; both branches
			// then create the file at fileName, and createNewFile leaves an existing file alone
			// for the stream below to overwrite.
			if (!file.exists() && !file.isDirectory()) {
				file.mkdir();
				file = new File(fileName);
				file.createNewFile();
			} else {
				file = new File(fileName);
				file.createNewFile();
			}
			workbook = new XSSFWorkbook();
			XSSFSheet sheet = workbook.createSheet();
			sheet.setDefaultColumnWidth(10);
			CellStyle cs = createCellStyle(workbook);
			writeHeadInfo(workbook,cs,sheet,baseInfo,headerList,propertyList);
			writeDataInfo(workbook,sheet,propertyList,showDataListElement);
			// The stream opens after all cells are built, so if any earlier step throws, out stays
			// null, nothing is written and the exception still reaches the caller.
			out = new FileOutputStream(file);
		} finally {
			try {
				if (out != null) { 
					// Writing happens in the finally block once the stream is open, and the inner
					// finally closes the stream even when write throws.
					workbook.write(out);
				}
			} finally {
				if (out != null) {
					out.close();
				}
			}

		}
		return file.getAbsolutePath();
	}
	@SuppressWarnings("unchecked")
	public void writeDataInfo(XSSFWorkbook workbook, XSSFSheet sheet,
			List<Property> propertyList, Element showDataListElement) {
		// Each Record child becomes one row, and its own children are looked up by upper-cased
		// field name.
		List<Element> showDataList = showDataListElement.getChildren("Record");
		CellStyle cs = createCellStyle(workbook);
		// The last row is the deepest header row, so with headers on rows 2 and 3 the first record
		// goes to row 4.
		int lastrow = sheet.getLastRowNum();
		for (int i = 0; i < showDataList.size(); i++) {
			Element recordEle = showDataList.get(i);
			XSSFRow xr = sheet.createRow(lastrow+i+1);
			for (int j = 0; j < propertyList.size(); j++) {
				Property p = propertyList.get(j);
				// A property with an empty field name gets no cell, which leaves column j blank
				// because the column index is not shifted.
				if (!StringUtil.isNullOrEmpty(p.getFldsna())) {
					String fldsna = p.getFldsna();
					// For a GETNA expression the text between the first '(' and the last ')' is
					// split on commas, and only the first piece goes to parseGetNa; "GETNA(a,b)"
					// passes "a".
					if(StringUtils.contains(fldsna, "GETNA(")){
						String dictinfo = fldsna.substring(fldsna.indexOf("(") + 1, fldsna
								.lastIndexOf(")"));
						fldsna = SunrptUtil.parseGetNa(dictinfo.split(",")[0]);
					}
					// This check runs on the possibly rewritten name, and in that case the column
					// name comes from getFlysna instead.
					if(StringUtils.contains(fldsna, "KPINA(") || StringUtils.contains(fldsna, "KPICODE(")){
						String realcol=p.getFlysna();
						fldsna= "K"+SunrptUtil.getRealFlysNa(realcol);//从数据库中取出来的字段都为小写。前面加K以区别普通字段名称。	
					}
					// A record with no child of this name leaves ele null, and the next line then
					// throws NullPointerException.
					Element ele = recordEle.getChild(fldsna.toUpperCase());
					String dttx = ele.getText();
					XSSFCell xc = xr.createCell(j);
					// Every value is stored as a string cell, so numbers arrive as text in this
					// path.
					xc.setCellValue(dttx);
					xc.setCellStyle(cs);
				}
			}
		}
	}

	/**
	 * Row 0 holds the title and row 1 the type name, each merged across one column per property
	 * when there is more than one. A head of level L goes to row L+1.
	 */
	@SuppressWarnings("unchecked")
	public void writeHeadInfo(XSSFWorkbook workbook, CellStyle cs, XSSFSheet sheet,
			BaseInfo baseInfo, List<Head> headerList, List<Property> propertyList) {
		//合并首行列数为属性列数，创建标题
		int colNum = propertyList.size();
		// Columns 0 to colNum-1 span all properties; with 5 properties that is columns 0–4.
		ExcelUtil.addMergedRegion(sheet, 0, 0, 0, colNum -1);
		XSSFCell xcelltitle = sheet.createRow(0).createCell(0);
		xcelltitle.setCellValue(baseInfo.getTitle());
		xcelltitle.setCellStyle(cs);
		
		ExcelUtil.addMergedRegion(sheet, 1, 1, 0, colNum -1);
		XSSFCell xcellrpttype = sheet.createRow(1).createCell(0);
		xcellrpttype.setCellValue(baseInfo.getTypena());
		xcellrpttype.setCellStyle(cs);
		
		//创建表头
		for (Head head:headerList) {
			int rownum = head.getThLevel()+1;
			// Rows are created on first use, so heads of the same level share one row.
			if(null==sheet.getRow(rownum)){
				sheet.createRow(rownum);
			}
			XSSFRow row = sheet.getRow(rownum);
			int thc = head.getThColspan();
			int thr = head.getThRowspan();
			// n is the first column in this row that has no cell and lies in no earlier merge. A
			// head with rowspan 2 at column 0 of row 2 covers column 0 of row 3, so the next
			// level-2 head lands in column 1.
			int n = getRealCell(sheet,row);
			// A merge is added only for spans larger than 1×1; thc=3, thr=1 at n=2 merges columns
			// 2–4 of one row.
			if(1!=thc || 1 != thr){
				sheet.addMergedRegion(new CellRangeAddress(rownum, rownum+thr-1,n, n+thc-1));
			}
			XSSFCell xcell = row.createCell(n);
			xcell.setCellStyle(cs);
			xcell.setCellValue(head.getThName());
			
		}
		//填充空白单元格
		for (int i = 0; i <= sheet.getLastRowNum(); i++) {
			for (int j = 0; j <= colNum - 1; j++) {
				if (sheet.getRow(i).getCell(j) == null) {
					XSSFCell xc = sheet.getRow(i).createCell(j);
					xc.setCellStyle(cs);
				}
			}
		}
	}
	
	/**
	 * Same layout as the XSSFSheet overload, typed against the Sheet and Row interfaces so the
	 * streaming export's sheet can use it.
	 */
	@SuppressWarnings("unchecked")
	public void writeHeadInfo(XSSFWorkbook workbook, CellStyle cs, Sheet sheet,
			BaseInfo baseInfo, List<Head> headerList, List<Property> propertyList) {
		//合并首行列数为属性列数，创建标题
		int colNum = propertyList.size();
		ExcelUtil.addMergedRegion(sheet, 0, 0, 0, colNum -1);
		Cell xcelltitle = sheet.createRow(0).createCell(0);
		xcelltitle.setCellValue(baseInfo.getTitle());
		xcelltitle.setCellStyle(cs);
		
		ExcelUtil.addMergedRegion(sheet, 1, 1, 0, colNum -1);
		Cell xcellrpttype = sheet.createRow(1).createCell(0);
		xcellrpttype.setCellValue(baseInfo.getTypena());
		xcellrpttype.setCellStyle(cs);
		
		//创建表头
		for (Head head:headerList) {
			int rownum = head.getThLevel()+1;
			if(null==sheet.getRow(rownum)){
				sheet.createRow(rownum);
			}
			Row row = sheet.getRow(rownum);
			int thc = head.getThColspan();
			int thr = head.getThRowspan();
			int n = getRealCell(sheet,row);
			if(1!=thc || 1 != thr){
				sheet.addMergedRegion(new CellRangeAddress(rownum, rownum+thr-1,n, n+thc-1));
			}
			Cell xcell = row.createCell(n);
			xcell.setCellStyle(cs);
			xcell.setCellValue(head.getThName());
			
		}
		//填充空白单元格
		for (int i = 0; i <= sheet.getLastRowNum(); i++) {
			for (int j = 0; j <= colNum - 1; j++) {
				if (sheet.getRow(i).getCell(j) == null) {
					Cell xc = sheet.getRow(i).createCell(j);
					xc.setCellStyle(cs);
				}
			}
		}
	}

	/**
	 * 从第一列开始判断，遇到空列数不合并为判断依据，返回真实列数
	 * @param sheet
	 * @param row
	 * @return
	 */
	public static int getRealCell(Sheet sheet,Row row) {
	    // If all MAX_COLUMN positions are taken, the result stays 0.
	    int num = 0;
	    //默认创建第一个单元格，遇到单元格不为空，判断是否在合并单元格内
	    for(int n=0;n<MAX_COLUMN;n++){
	    	// A merge covers positions that never got a cell, so a missing cell alone is not
	    	// enough to count as free.
	    	if(row.getCell(n)==null&& !inMergedRegions(sheet,row.getRowNum(),n)){
	    		num =n;
	    		break;
	    	}
	    }
	    return num;
	}
	
	/**
	 * 从第一列开始判断，遇到空字符串不合并为判断依据，返回真实列数
	 * @param sheet
	 * @param row
	 * @return
	 */
	public static int getEmptyCell(XSSFSheet sheet,XSSFRow row) {
	    int num = 0;
	    //默认创建第一个单元格，遇到单元格不为空，判断是否在合并单元格内
	    for(int n=0;n<MAX_COLUMN;n++){
	    	// Unlike getRealCell, a cell that holds an empty string also counts as free, as long
	    	// as no merge covers it.
	    	if((row.getCell(n)==null || StringUtil.isNullOrEmpty(row.getCell(n).getStringCellValue()))&& !inMergedRegions(sheet,row.getRowNum(),n)){
	    		num =n;
	    		break;
	    	}
	    }
	    return num;
	}
	
	/**
	 * 判断当前单元格是否在合并单元格区域内
	 * @param sheet
	 * @param rowNum
	 * @param n
	 * @return
	 */
	public static boolean inMergedRegions(Sheet sheet, int rowNum, int n) {
		// Linear scan over every merged region; getRealCell repeats it for each occupied position
		// it passes.
		int mrnum = sheet.getNumMergedRegions();
		for(int i=0;i<mrnum;i++){
			CellRangeAddress ca = sheet.getMergedRegion(i);
			int firstC = ca.getFirstColumn();
			int lastC = ca.getLastColumn();
			int firstR = ca.getFirstRow();
			int lastR = ca.getLastRow();
			// Both row and column bounds are inclusive.
			if(rowNum >=firstR && rowNum <=lastR && n>=firstC && n<=lastC){
				return true;
			}
		}
		return false;
	}
	/**
	 * Map keyed by the alignment constant, with each value a separate copy of the bordered base
	 * style; setCellValueAndStyle clones these and does not change them.
	 */
	public static Map<Short,CellStyle> createCellStyleMap(XSSFWorkbook workbook){
		Map<Short,CellStyle> cellStyleMap = new HashMap<Short, CellStyle>();
		//居中对齐类型样式
		CellStyle cs1 = createCellStyle(workbook);
		CellStyle cs2 = createCellStyle(workbook);
		cs1.setAlignment(CellStyle.ALIGN_CENTER);
		cellStyleMap.put(CellStyle.ALIGN_CENTER, cs1);
		//右对齐样式
		cs2.setAlignment(CellStyle.ALIGN_RIGHT);
		cellStyleMap.put(CellStyle.ALIGN_RIGHT, cs2);
		return cellStyleMap;
	}
	/**
	 * Each call adds a new style and a new font to the workbook, so callers build one and share it
	 * across many cells.
	 */
	public static XSSFCellStyle createCellStyle(XSSFWorkbook workbook){
		XSSFCellStyle cellStyle = workbook.createCellStyle();
		cellStyle.setBorderBottom(CellStyle.BORDER_THIN);
		cellStyle.setBorderTop(CellStyle.BORDER_THIN);
		cellStyle.setBorderLeft(CellStyle.BORDER_THIN);
		cellStyle.setBorderRight(CellStyle.BORDER_THIN);
		cellStyle.setBorderColor(XSSFCellBorder.BorderSide.TOP, new XSSFColor(Color.BLACK));
		cellStyle.setBorderColor(XSSFCellBorder.BorderSide.BOTTOM, new XSSFColor(Color.BLACK));
		cellStyle.setBorderColor(XSSFCellBorder.BorderSide.LEFT, new XSSFColor(Color.BLACK));
		cellStyle.setBorderColor(XSSFCellBorder.BorderSide.RIGHT, new XSSFColor(Color.BLACK));
		//设置应用单元格样式时，要保持该样式的单元格垂直位置居中
		cellStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
		//设置单元格样式为居中对齐
		cellStyle.setAlignment(CellStyle.ALIGN_CENTER);
		Font fontHeader = workbook.createFont();
		fontHeader.setFontHeightInPoints((short) 10);
		fontHeader.setFontName("宋体");
		cellStyle.setFont(fontHeader);	
		return cellStyle;
	}
	/**
	 * Applies the given alignment and font, solid fill from the indexed colours, and dashed
	 * borders on all four sides.
	 */
	public static CellStyle createBorderCellStyle(XSSFWorkbook wb,short backgroundColor,short foregroundColor,short halign,Font font){
		CellStyle cs =wb.createCellStyle();
		cs.setAlignment(halign);//水平对齐
		cs.setVerticalAlignment(CellStyle.VERTICAL_CENTER);//垂直居中
		cs.setFillBackgroundColor(backgroundColor);
		cs.setFillForegroundColor(foregroundColor);
		cs.setFillPattern(CellStyle.SOLID_FOREGROUND);
		cs.setFont(font);
		cs.setBorderLeft(CellStyle.BORDER_DASHED);
		cs.setBorderRight(CellStyle.BORDER_DASHED);
		cs.setBorderTop(CellStyle.BORDER_DASHED);
		cs.setBorderBottom(CellStyle.BORDER_DASHED);
		return cs;
	}
	public static XSSFCell createCell(XSSFRow row,int cellNum,CellStyle style){
		XSSFCell cell = row.createCell(cellNum);
		cell.setCellStyle(style);
		return cell;
	}
	/**
	 * 
	* <p>数据量大使用SXSSFWorkbook输出</p > 
	 */
	public String exportExcel(String fileName,BaseInfo baseInfo,List<Head> headerList,List<Property> propertyList,List<Map<String,Object>> showDataListElement) throws IOException{
		SXSSFWorkbook sxssfwb = null;
		OutputStream out = null;
		File file = null;
		String configPath = FileUtil.getContextRealPath() + File.separator
				+ "WEB-INF" + File.separator
				+ EXCEL_PATH;
		
		File directory = new File(configPath);
		if(!directory.exists()){
			directory.mkdirs();
		}
		// Unlike the in-memory export, fileName here is resolved inside the config folder, which
		// mkdirs creates with any missing parents.
		file = new File(configPath + File.separator + fileName);
		try {
			// An earlier file of the same name is replaced by a fresh empty one.
			if(file.exists()){
				file.delete();//删除已存在的文件
			}
			file.createNewFile();
			sxssfwb = new SXSSFWorkbook();
			Sheet sheet1 = sxssfwb.createSheet();
			sheet1.setDefaultColumnWidth(10);
			// The style and header go through the backing XSSFWorkbook and the streaming sheet,
			// using the Sheet overload of writeHeadInfo.
			CellStyle cs = createCellStyle(sxssfwb.getXSSFWorkbook());
			writeHeadInfo(sxssfwb.getXSSFWorkbook(),cs,sheet1,baseInfo,headerList,propertyList);
			writeDataInfo(sxssfwb,sheet1,propertyList,showDataListElement);
			out = new FileOutputStream(file);
		} finally {
			try {
				if (out != null) { 
					sxssfwb.write(out);
				}
			} finally {
				if (sxssfwb != null) {
					// Runs after write, and even when write throws.
					sxssfwb.dispose();//删除流式写出的临时文件
				}
				if (out != null) {
					out.close();
				}
			}
		}
		return file.getAbsolutePath(); //返回文件的绝对路径
	}
	
	public void writeDataInfo(SXSSFWorkbook workbook, Sheet sheet,
			List<Property> propertyList, List<Map<String,Object>> showDataList) {
		// After writeHeadInfo this is the last header row, so data starts just below it.
		int lastrow = sheet.getLastRowNum();
		
		Map<String,Object> dataMap = null;
		Row xr = null;
		Cell xc = null;
		String fldsna=null;
		Property p = null;
		// Built once per export as templates; only first-row cells create new styles from them.
		Map<Short,CellStyle> csMap = createCellStyleMap(workbook.getXSSFWorkbook());
		// Later rows copy the style of row 0's cell in the same column, so the first record's
		// value decides each column's alignment and number format.
		Map<Integer,Cell> firstRowCellMap = new HashMap<Integer, Cell>();
		for (int i = 0; i < showDataList.size(); i++) {
			dataMap = showDataList.get(i);
			xr = sheet.createRow(lastrow+i+1);
			for (int j = 0; j < propertyList.size(); j++) {
				p = propertyList.get(j);
				if (!StringUtil.isNullOrEmpty(p.getFldsna())) {
					fldsna = p.getFldsna();
					if(StringUtils.contains(fldsna, "GETNA(")){
						String dictinfo = fldsna.substring(fldsna.indexOf("(") + 1, fldsna
								.lastIndexOf(")"));
						fldsna = SunrptUtil.parseGetNa(dictinfo.split(",")[0]);
					}
					if(StringUtils.contains(fldsna, "KPINA(") || StringUtils.contains(fldsna, "KPICODE(")){
						String realcol=p.getFlysna();
						fldsna= "K"+SunrptUtil.getRealFlysNa(realcol);//从数据库中取出来的字段都为小写。前面加K以区别普通字段名称。	
					}
					xc = xr.createCell(j);
					if(i==0){
						// Keys are upper-cased field names; a missing key gives null, which ends
						// up as an empty string.
						setCellValueAndStyle(dataMap.get(fldsna.toUpperCase()),csMap,workbook,p, xc);
						firstRowCellMap.put(j, xc);
					}else {
						xc.setCellStyle(firstRowCellMap.get(j).getCellStyle());
						setLaterRowCellValue(dataMap.get(fldsna.toUpperCase()),p, xc);
					}
					
					xc = null;
					p = null;
				}
			}
			dataMap = null;
			xr = null;
		}
	}
	/**
	 * 判断单元格值的类型，并设置样式
	 * @param value
	 * @param cellStyleMap
	 * @param wb
	 * @param p
	 * @param xc
	 */
	private void setCellValueAndStyle(Object value,Map<Short, CellStyle> cellStyleMap, SXSSFWorkbook wb,Property p,Cell xc) {
		// A new style per call, and this is called once per column of the first row.
		DataFormat format = wb.createDataFormat();
		CellStyle cellStyle = wb.createCellStyle();
		// Only Integer, Double, BigDecimal and Float count as numbers; any other type, Long
		// included, is written as text.
		if((value instanceof Integer || value instanceof Double || value instanceof BigDecimal || value instanceof Float)){
			//数值类型的单元格右对齐
			cellStyle.cloneStyleFrom(cellStyleMap.get(CellStyle.ALIGN_RIGHT));
			if(value instanceof Integer){
				xc.setCellStyle(cellStyle);
				xc.setCellValue((Integer)value);
			}else {
				// The colfomat prefix chooses the display format: P for percent and M for money,
				// both built by SunrptUtil. Integer values skip this.
				if (null!=p.getColfomat() && p.getColfomat().startsWith("P")){
					cellStyle.setDataFormat(format.getFormat(SunrptUtil.getExcelPercentFormat(p.getColfomat())));
				}else if (null!=p.getColfomat() && p.getColfomat().startsWith("M")){
					cellStyle.setDataFormat(format.getFormat(SunrptUtil.getExcelMoneyFormat(p.getColfomat())));
				}
				BigDecimal bigValue = null;
				if(value instanceof Double){
					// valueOf goes through the double's decimal string, while new BigDecimal takes
					// the float's exact binary value; 0.1f becomes 0.100000001490116119384765625.
					bigValue = BigDecimal.valueOf((Double)value);
				}else if(value instanceof Float){
					bigValue = new BigDecimal((Float)value);
				}else if (value instanceof BigDecimal){
					bigValue = (BigDecimal) value;
				}
				// An N prefix rounds half-up to the scale from getFormatNumber; with scale 2,
				// 2.345 becomes 2.35 before it is stored as a double.
				if (null!=p.getColfomat() && p.getColfomat().startsWith("N")){
					Integer num = SunrptUtil.getFormatNumber(p.getColfomat());
					if(null!=num){
						bigValue = bigValue.setScale(num, BigDecimal.ROUND_HALF_UP);
					}
				}
				xc.setCellValue(bigValue.doubleValue());
				xc.setCellStyle(cellStyle);
			}
		}else {//其他类型单元格
			cellStyle.cloneStyleFrom(cellStyleMap.get(CellStyle.ALIGN_CENTER));
			//不设置cellstyle的话，不设置默认日期为数字类型,diytype为字符串类型数字的，默认左对齐
			xc.setCellStyle(cellStyle);
			// A null value becomes an empty string.
			xc.setCellValue(value==null?"":value.toString());
		}
	}
	
	/**
	 * 后面行判断单元格值的类型，并设置单元格的值
	 * @param value
	 * @param p
	 * @param xc
	 */
	private void setLaterRowCellValue(Object value,Property p,Cell xc) {
		// Same value handling as the first row but with no style work; the style has already been
		// copied from row 0.
		if((value instanceof Integer || value instanceof Double || value instanceof BigDecimal || value instanceof Float)){
			if(value instanceof Integer){
				xc.setCellValue((Integer)value);
			}else {
				BigDecimal bigValue = null;
				if(value instanceof Double){
					bigValue = BigDecimal.valueOf((Double)value);
				}else if(value instanceof Float){
					bigValue = new BigDecimal((Float)value);
				}else if (value instanceof BigDecimal){
					bigValue = (BigDecimal) value;
				}
				// Rounding matches the first row; a null or empty colfomat skips it.
				if (!StringUtil.isNullOrEmpty(p.getColfomat()) && p.getColfomat().startsWith("N")){
					Integer num = SunrptUtil.getFormatNumber(p.getColfomat());
					if(null!=num){
						bigValue = bigValue.setScale(num, BigDecimal.ROUND_HALF_UP);
					}
				}
				xc.setCellValue(bigValue.doubleValue());
			}
		}else {//其他类型单元格
			//不设置cellstyle的话，不设置默认日期为数字类型,diytype为字符串类型数字的，默认左对齐
			if(null!=value && !value.equals("")){
				xc.setCellValue(value.toString());
			}else{
				xc.setCellValue("");
			}
		}
	}
	
	
}
