/*
 * Runs a named MyBatis query and writes its rows into a one-sheet xlsx file under
 * WEB-INF/config/excel/generalReport of the context path. It returns the file's absolute path and
 * its name. The header row comes from the values of headMap. Each data cell holds the row value as
 * text, replaced by a dictionary name or a formatted date when colFormatMap gives the column an S
 * or D format.
 */
package com.valbetor.sunrpt.util;

import com.valbetor.jraf.db.CommonDao;
import com.valbetor.jraf.util.FileUtil;
import com.valbetor.tags.common.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 报表数据导出Excel
 */
public class ReportExcelUtil {
	private static final String EXCEL_PATH = "config" + File.separator + "excel" + File.separator + "generalReport";

	/**
	 * 执行命名SQL（参数取自paraMap），第一行写表头，之后每条记录一行，按列的顺序写入；
	 * colFormatMap 中 S 格式的列显示字典名称，D 格式的列按日期格式显示。
	 *
	 * @return filePath 文件路径，fileName 下载文件名
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, String> exportExcelForReport(String nameSql, Map<String, Object> paraMap, CommonDao commonDao,
			LinkedHashMap<String, Object> headMap, HashMap<String, String> colFormatMap,
			HashMap<String, HashMap<String, String>> knpDict) throws Exception {
		// All rows are loaded into memory before any cell is written.
		List<Map<String, Object>> dataList = commonDao.getSqlSession().selectList(nameSql, paraMap);
		// 格式按列名（大写）查找
		Map<String, String> formatMap = new HashMap<String, String>();
		// Keys are upper-cased, so a format given for custna matches a result column returned as
		// CUSTNA.
		for (Map.Entry<String, String> e : colFormatMap.entrySet()) {
			formatMap.put(e.getKey().toUpperCase(), e.getValue());
		}

		XSSFWorkbook workbook = new XSSFWorkbook();
		XSSFSheet sheet = workbook.createSheet();
		XSSFRow row = sheet.createRow(0);
		int col = 0;
		// Header cells follow headMap's order, while data cells follow each row map's own entry
		// order. Cells are placed by position, not matched by key, so the columns line up only
		// when the two orders agree.
		for (Object head : headMap.values()) {
			row.createCell(col++).setCellValue(head == null ? "" : head.toString());
		}
		int rownum = 1;
		for (Map<String, Object> data : dataList) {
			row = sheet.createRow(rownum++);
			col = 0;
			for (Map.Entry<String, Object> e : data.entrySet()) {
				Object value = e.getValue();
				String format = formatMap.get(e.getKey().toUpperCase());
				String text = value == null ? "" : value.toString();
				if (value != null && format != null) {
					// The text after the first ":" is the parameter: "S:PAMS,CRCYCD" gives the
					// dictionary key "PAMS,CRCYCD", and "D:yyyy/MM/dd" gives the pattern. With no
					// ":", indexOf returns -1 and the whole format string is used.
					String parastr = format.substring(format.indexOf(":") + 1);
					// A code missing from the dictionary, or a dictionary missing for the key,
					// keeps the raw text.
					if (format.startsWith("S") && knpDict.get(parastr) != null && knpDict.get(parastr).get(text) != null) {
						text = knpDict.get(parastr).get(text);
					} else if (format.startsWith("D")) {
						text = Util.formatDate(value, "date", parastr);
					}
				}
				row.createCell(col++).setCellValue(text);
			}
		}

		File directory = new File(FileUtil.getContextRealPath() + File.separator + "WEB-INF" + File.separator + EXCEL_PATH);
		directory.mkdirs();
		// The name carries a timestamp down to the millisecond, formatted by the pattern.
		String fileName = "报表数据" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + ".xlsx";
		File file = new File(directory, fileName);
		OutputStream out = new FileOutputStream(file);
		// Closing in finally releases the file even when the write fails.
		try {
			workbook.write(out);
		} finally {
			out.close();
		}
		Map<String, String> fileMap = new HashMap<String, String>();
		fileMap.put("filePath", file.getAbsolutePath());
		fileMap.put("fileName", fileName);
		return fileMap;
	}
}
