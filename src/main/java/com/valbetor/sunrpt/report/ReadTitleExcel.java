/*
 * Builds the list of table header cells from the merged-cell layout of an Excel sheet, for an
 * import whose header has nested titles. Starting at the third row and column C, it scans one
 * column per data property and as many rows as the merged cell in column A of the third row spans.
 * Each distinct cell or merged region becomes one Head with a new sequence id, and its parent is
 * found through the cell directly above, whose Head is looked up in a map keyed by region top-left
 * row and column. The parent's path, level and id are then carried down to the child.
 */
package com.valbetor.sunrpt.report;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.db.CommonDao;
import com.valbetor.jraf.db.DBOprProxy;
import com.valbetor.sunrpt.entity.Head;
import com.valbetor.sunrpt.entity.Property;
import com.valbetor.sunrpt.util.ExcelUtil;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public class ReadTitleExcel {
	public List<Head> ReadExcel(XSSFSheet sheet, CommonDao comm, List<Property> dataList) throws IOException, BimisException, ParseException{
		//判断EXCEL合并信息
		List<Head> list = findExcelHeadInfo(sheet, dataList);//织入合并信息
		return list;
	}

	/**
	 * 描述：根据合并单元格信息生成表头列表，此方法用于带表头EXCEL的导入
	 * */
	public List<Head> findExcelHeadInfo(XSSFSheet sheet,List<Property> dataList) {
		//初始化返回值
		List<Head> headList = new ArrayList<Head>();
		int startCol = 2;//从C列开始算起
		int startRow = 2;//从第三行开始算起
		// The bound is exclusive, so three properties scan columns 2, 3 and 4 (C to E).
		int lastCol = startCol+dataList.size();//最后一列
		int endRow = 3;//最后一行默认3
		/*
		 *根据第三行A列的合并单元格找到表头最后一行
		 */
		CellRangeAddress headCa = ExcelUtil.getCellRangeAddressRowCol(sheet, 2, 0);
		if(headCa != null){
			endRow = headCa.getLastRow()+1;
		}
		Map<String,Head> map = new HashMap<String, Head>();
		int sortno = 1;
		for (int i = startRow; i < endRow; i++) {//从第三行开始
			for (int j = startCol; j < lastCol; j++) {
				XSSFCell xf = ExcelUtil.getCellInMergedRegions(sheet, i, j);//横坐标行、纵坐标列，当前单元格
				if(xf!=null){
					Head parentHead = null;
					if(i>startRow){
						XSSFCell pxc = ExcelUtil.getCellInMergedRegions(sheet, i-1, j);
						if(pxc != null){
							int x = pxc.getRowIndex();
							int y = pxc.getColumnIndex();
							parentHead = map.get(x+","+y);
						}
					}
					CellRangeAddress ca = ExcelUtil.getCellRangeAddressRowCol(sheet, i, j);
					Head head = new Head();
					// An id and a sort number are used for every cell visited, including cells of
					// a region already seen, so stored ids and sort numbers can have gaps.
					long thId = DBOprProxy.getNextSequenceNumber("sys_pln_thset");
					head.setThId(Integer.parseInt(thId+""));
					String thSeq = "."+ thId+".";
					int thlevel = 1;
					String prtuid = "0";
					if(parentHead != null){
						// The path appends this id to the parent's, so a parent ".5." and new id 9
						// give ".5.9.".
						thSeq = parentHead.getThSeq()+thId+".";
						// A child starts on the row below its parent's span: a level 1 parent
						// spanning two rows gives level 3.
						thlevel = parentHead.getThLevel()+parentHead.getThRowspan();
						prtuid = parentHead.getThId()+"";
					}
					head.setThSeq(thSeq);
					head.setThLevel(thlevel);
					head.setThName(xf.getStringCellValue());
					head.setPrtuId(prtuid);
					head.setThSortId(sortno);
					sortno++;

					String xy = i+","+j;
					if(ca == null){
						head.setThColspan(1);
						head.setThRowspan(1);
					}else{
						head.setThColspan(ca.getLastColumn()-ca.getFirstColumn()+1);
						head.setThRowspan(ca.getLastRow()-ca.getFirstRow()+1);
						xy = ca.getFirstRow()+","+ca.getFirstColumn();
					}
					// Only the first cell met in a merged region is kept; later cells of the same
					// region map to the same key and are dropped.
					if(!map.containsKey(xy)){
						map.put(xy, head);
						headList.add(head);
					}
				}
			}
		}
		return headList;
	}

}
