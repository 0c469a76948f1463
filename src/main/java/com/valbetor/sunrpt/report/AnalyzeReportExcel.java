/*
 * Reads a report definition from the first sheet of an .xlsx workbook and turns it into a map
 * holding a BaseInfo, a list of header objects and one Property per report column. Column 0 of
 * each row carries a label such as TITLE, TAB or DATA. getRowByRowName maps those labels to row
 * indexes, so the rest of the code finds each setting by its label rather than by a fixed row.
 * ReadExcel first runs checkRptExcel, which drives the RptExcelCheck validators and stores their
 * outcome in errorInfo. Only if that check passes does it parse each labelled row, using
 * getColnaMap to link field names with header captions and parseFlysna, parseMoneyType and a named
 * SQL query to resolve KPI expressions.
 */
package com.valbetor.sunrpt.report;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.db.CommonDao;
import com.valbetor.jraf.db.DBOprProxy;
import com.valbetor.jraf.security.UserAuthenticator;
import com.valbetor.jraf.services.BimisUser;
import com.valbetor.jraf.services.JrafSession;
import com.valbetor.jraf.util.StringUtil;
import com.valbetor.sunrpt.entity.BaseInfo;
import com.valbetor.sunrpt.entity.Head;
import com.valbetor.sunrpt.entity.Property;
import com.valbetor.sunrpt.util.ExcelUtil;
import com.valbetor.sunrpt.util.ReportExcelErrorInfo;
import com.valbetor.sunrpt.util.RptExcelParse;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class AnalyzeReportExcel extends RptExcelParse{
	
	/**
	 * Assigned on every path through checkRptExcel, so after ReadExcel returns null a caller can
	 * read the failure details here.
	 */
	public ReportExcelErrorInfo errorInfo;
	BaseInfo baseInfo = new BaseInfo();
	List<Head> headerList=new ArrayList<Head>();
	/**
	 * One Property per report column; ReadExcel adds them and then writes each row's settings at
	 * index column minus startCol.
	 */
	List<Property> dataList=new ArrayList<Property>();
	/**
	 * Returned by ReadExcel with the keys baseInfo, headerList and dataList.
	 */
	Map<String, Object> baseMap=new HashMap<String, Object>();
	List<String> titleList=new ArrayList<String>();
	/**
	 * Shared by every check in checkRptExcel; its error info is read back once the checks finish.
	 */
	RptExcelCheck rptcheck;
	
	public AnalyzeReportExcel() {
		rptcheck=new RptExcelCheck();
	}

	/**
	 * Validates the sheet and, if it passes, fills baseInfo and dataList from the labelled rows
	 * and returns baseMap; it returns null when validation fails. The header span decides how far
	 * down labels are searched: with header rows 2 to 4 merged in column 0, headlength is 3 and
	 * endRow is 17, so labels in rows 0 to 16 are found.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> ReadExcel(InputStream is,CommonDao commonDao,Map<String, String> rptmap) throws IOException, BimisException, ParseException{
		XSSFWorkbook wb = new XSSFWorkbook(is);
		XSSFSheet sheet=wb.getSheetAt(0);
		int headlength = getHeadlength(sheet, 2, 0);
		final int startRow=0;							//  起始行（0开始）	
		final int endRow=14+headlength;				//结束行，下坐标值
		final int startCol=2;					 	//起始列
		 
		ReportExcelErrorInfo errorInfo=checkRptExcel(wb,rptmap,startRow,endRow);
		if(!errorInfo.isCheckpass()){//如果校验不通过，return null
			return null;
		}
		
		Map<String, Integer> rownummap=getRowByRowName(sheet, startRow, endRow);
		
		Row r = null;
		int colsNum = 1;//纵向列数
		int lastColNum=3;//excel里的列数+startCol=lastColNum
		// The merged cell at row 0, column 2 sets the column span: if it covers columns 2 to 6,
		// colsNum is 5 and lastColNum is 7; without a merge only column 2 is read.
		CellRangeAddress cra=ExcelUtil.getCellRangeAddressRowCol(sheet, 0, startCol);
		if(cra!=null){
			colsNum=cra.getLastColumn()-cra.getFirstColumn()+1;
			lastColNum=cra.getLastColumn()+1;
		}
		
		//表名
		int rownumber=rownummap.get("TITLE");
		r=sheet.getRow(rownumber);
		String title=r.getCell(startCol).getStringCellValue().trim().toUpperCase();
		baseInfo.setTitle(title);
		
		//报表类型
		rownumber=rownummap.get("TABTYPE");
		r=sheet.getRow(rownumber);
		String tabtype=r.getCell(startCol).getStringCellValue().trim();
		// The parsed code is stored as tabtype and the raw text as tabtype_cn.
		baseInfo.setTabtype(parseTabType(tabtype));
		baseInfo.setTabtype_cn(tabtype);
		
		rownumber=rownummap.get("BALA_RULE");
		r=sheet.getRow(rownumber);
		// BALA_RULE and DATAVW may be blank. TITLE, TABTYPE, TAB and DATA are read without a null
		// check; a missing cell in the other label rows reads as blank.
		if(r.getCell(startCol)!=null){
			String balarule=r.getCell(startCol).getStringCellValue().trim();//平衡规则
			baseInfo.setBala_rule(balarule);
		}
		
		// Each call draws a new id from the sys_rpt_dts sequence as the report's data source id.
		long datasrcid=DBOprProxy.getNextSequenceNumber("sys_rpt_dts");
		baseInfo.setDatasrcid(String.valueOf(datasrcid));//报表数据来源ID
		
		//数据来源表
		rownumber=rownummap.get("TAB");
		r=sheet.getRow(rownumber);
		String tab=r.getCell(startCol).getStringCellValue().trim();
		baseInfo.setTab(toSemiangle(tab));
		
		//权限视图名称
		rownumber=rownummap.get("DATAVW");
		r=sheet.getRow(rownumber);
		if(r.getCell(startCol)!=null){
			String datavw=r.getCell(startCol).getStringCellValue().trim();
			baseInfo.setDatavw(toSemiangle(datavw));
		}
		
		//数据含义
		rownumber=rownummap.get("DATA_DESC");
		r=sheet.getRow(rownumber);
		// The empty properties must exist before the row loops below, which address dataList by
		// column minus startCol, so column 2 fills entry 0.
		for (int i = 0; i < colsNum; i++) {
			Property property = new Property();
			dataList.add(property);
		}
		
		for (int i = startCol; i < lastColNum; i++) {
			dataList.get(i-startCol).setProdesc(ExcelUtil.getCellText(r, i).trim());
		}
		
		//查询条件
		rownumber=rownummap.get("QUERYCOND");
		r=sheet.getRow(rownumber);
		for (int i = startCol; i <lastColNum; i++) {
			String colcond_cn=ExcelUtil.getCellText(r, i).trim();
			dataList.get(i-startCol).setColcond_cn(colcond_cn);
			dataList.get(i-startCol).setColcond(parseColcond(colcond_cn));
		}
		
		//列表格式
		rownumber=rownummap.get("LISTFORMAT");
		r=sheet.getRow(rownumber);
		for (int i = startCol; i < lastColNum; i++) {
			String fmtstr=ExcelUtil.getCellText(r, i).trim();
			dataList.get(i-startCol).setColfomat_cn(fmtstr);
			dataList.get(i-startCol).setColfomat(parseListDataFmt(fmtstr));
		}
		
		//合计
		rownumber=rownummap.get("SUM");
		r=sheet.getRow(rownumber);
		for (int i = startCol; i <lastColNum; i++) {
			String sumStr=ExcelUtil.getCellText(r, i).trim();
			dataList.get(i-startCol).setSum_cn(sumStr);
			dataList.get(i-startCol).setSum(parseSum(sumStr));
		}
	
		//排序info
		rownumber=rownummap.get("ORDER");
		r=sheet.getRow(rownumber);
		for (int i = startCol; i < lastColNum; i++) {
			String orderinfo=ExcelUtil.getCellText(r, i).trim();
			dataList.get(i-startCol).setOrder_info_cn(orderinfo);
			dataList.get(i-startCol).setOrder_info(parseOrder(orderinfo));
		}
		
		//分组info
		rownumber=rownummap.get("GROUP");
		r=sheet.getRow(rownumber);
		for (int i = startCol; i < lastColNum; i++) {
			String group_info=ExcelUtil.getCellText(r, i).trim();
			dataList.get(i-startCol).setGroup_info(group_info.toUpperCase());
		}
		
		//超链接信息Ahref_info
		rownumber=rownummap.get("AHERF_INFO");
		r=sheet.getRow(rownumber);
		// Maps header captions to field names; parseAhrefInfo uses it to resolve hyperlink
		// targets.
		Map<String,String> colnamap = getColnaMap(sheet, headlength, colsNum, "colna",rownummap);
		for (int i = startCol; i < lastColNum; i++) {
			String ahrefStr=ExcelUtil.getCellText(r, i).trim();
			dataList.get(i-startCol).setAherf_info_cn(ahrefStr);
			dataList.get(i-startCol).setAherf_info(parseAhrefInfo(ahrefStr,rptmap,colnamap));
		}
		
		//数据信息
		//权限规则
		rownumber=rownummap.get("QUAL_RULE");
		r=sheet.getRow(rownumber);
		for (int i = startCol; i < lastColNum; i++) {
			dataList.get(i-startCol).setQual_rule(ExcelUtil.getCellText(r, i).trim());
		}
		
		rownumber=rownummap.get("DATA");
		r=sheet.getRow(rownumber);
		// Maps normalized field names to their header captions, used to fill fldchn below.
		Map<String,String> colcdmap = getColnaMap(sheet, headlength, colsNum, "colcd", rownummap);
		for (int i = startCol; i < lastColNum; i++) {
			// The field name is trimmed, uppercased and passed through toSemiangle; parseFlysna,
			// parseMoneyType and the colcdmap lookup all depend on this form.
			dataList.get(i-startCol).setFldsna(toSemiangle(r.getCell(i).getStringCellValue().trim().toUpperCase()));
			dataList.get(i-startCol).setFlysna(parseFlysna(dataList.get(i-startCol).getFldsna()));
			dataList.get(i-startCol).setMoney_type(parseMoneyType(dataList.get(i-startCol).getFldsna()));
			// This inner loop reassigns fldchn on every property in each pass; entries whose field
			// name is not yet set get null, and the final pass, after all names are set, decides
			// the stored value.
			for (Property pr : dataList) {
				pr.setFldchn(colcdmap.get(pr.getFldsna()));
			}
		}
		
		//读取表头信息，形成list
		ReadTitleExcel readTitleExcel=new ReadTitleExcel();
		// The header objects are built last because ReadTitleExcel receives the finished dataList.
		headerList=readTitleExcel.ReadExcel(sheet,commonDao,dataList);
		
		baseMap.put("baseInfo",baseInfo);
		baseMap.put("headerList",headerList);
		baseMap.put("dataList",dataList);
		return baseMap;
	}

	/**
	 * Runs the checks in a fixed order: row-label completeness first, returning at once if labels
	 * are missing, then the per-row checks, whose results build up in rptcheck and are read once
	 * at the end. The result is also stored in errorInfo.
	 */
	public ReportExcelErrorInfo checkRptExcel(XSSFWorkbook wb,Map<String, String> rptmap,int startRow,int endRow) {
		// An exception is printed and reported as a failed check, so the caller answers with its
		// message.
		try {
			int startCol = 2;
			XSSFSheet sheet=wb.getSheetAt(0);
			int headlength = getHeadlength(sheet, 2, 0);
			
			CellRangeAddress cra=ExcelUtil.getCellRangeAddressRowCol(sheet, 0, startCol);
			int colsNum = 1;
			int lastColNum=3;//excel里的列数+startCol=lastColNum	
			if(cra!=null){
				colsNum=cra.getLastColumn()-cra.getFirstColumn()+1;//纵向列数
				lastColNum=cra.getLastColumn()+1;
			}
			// Turns colsNum into an exclusive end column for checkHead: a span of columns 2 to 6
			// gives 5 and then 7, the same as lastColNum when the merge starts at column 2.
			colsNum += startCol;//以excel中列数进行循环
			
		//========行完整性校验===========	
			
			Map<String,Integer> rowmap=getRowByRowName(sheet,startRow,endRow);
			if(!rptcheck.rptCheckIntegrity(rowmap)){
				errorInfo=rptcheck.getErrinfo();
				return errorInfo;
			}
		//========非空校验      =========
			 //表名
			int num = rowmap.get("TITLE");
			Row titleRow = sheet.getRow(num);
			rptcheck.rptCheckCellNullOrEmpty(titleRow, titleRow.getRowNum(), startCol,"表名");
			
			//报表类型
			num = rowmap.get("TABTYPE");
			Row tabtypeRow = sheet.getRow(num);
			rptcheck.rptCheckCellNullOrEmpty(tabtypeRow, tabtypeRow.getRowNum(), startCol,"报表类型");
			
	//表头检查
			int headstartRow = 2;
			// Header rows run from row 2 for headlength rows; the column names returned here are
			// passed on to checkAherfInfo.
			List<String> headcollist = rptcheck.checkHead(sheet, headstartRow,startCol, headlength,colsNum,"表头");
			//真实表头行中是否有空值
			rptcheck.checkNullRow(sheet, headstartRow, headstartRow + headlength-1, startCol, lastColNum,"表头");
			
			//查询条件
			num = rowmap.get("QUERYCOND");
			rptcheck.checkQuerycond(sheet, num, startCol,lastColNum,"查询条件格式");
			
			//列表格式
			num = rowmap.get("LISTFORMAT");
			rptcheck.checkListFormat(sheet, num, startCol,lastColNum,"列表格式");
			
			//统计要求
			num = rowmap.get("SUM");
			rptcheck.checkSumFormat(sheet, num, startCol,lastColNum,"统计要求");
			
			//列表排序
			num = rowmap.get("ORDER");
			rptcheck.checkOrderInfo(sheet, num, startCol,lastColNum,"列表排序");
			
			//超链接信息
			num = rowmap.get("AHERF_INFO");
			rptcheck.checkAherfInfo(sheet, num, startCol,lastColNum, headcollist,rptmap,"超链接信息");
			
			//属性名称
			num = rowmap.get("DATA");
			Row fldsnaRow = sheet.getRow(num);
			rptcheck.checkFldsna(fldsnaRow, num,"属性名称");
			
			//数据来源表
			num = rowmap.get("TAB");
			Row tabRow = sheet.getRow(num);
			rptcheck.checkTab(tabRow, num, startCol,"数据来源表");
			
			//统计要求-->分组
			num = rowmap.get("GROUP");
			rptcheck.checkGroup(sheet, num, startCol, lastColNum,"统计要求");
			
			//权限视图名称			
			num = rowmap.get("DATAVW");
			Row datavwRow = sheet.getRow(num);
			rptcheck.checkDatavw(datavwRow,num,startCol,"权限视图");
			errorInfo=rptcheck.getErrinfo();
		} catch (Exception e) {
			e.printStackTrace();
			rptcheck.setIntegrityErrorInfo("校验出错：" + e);
			errorInfo=rptcheck.getErrinfo();
		}
		
		return errorInfo;
	}

	/**
	 * 获取数据字段与表头中文名称的对应关系
	 * @param headlength 有效表头长度
	 */
	private Map<String,String> getColnaMap(XSSFSheet sheet, int headlength,int clnums,String whatkey,Map<String, Integer> rownummap) {
		
		// For each report column, takes the field name from the DATA row, then scans the header
		// rows from the bottom up. The lowest non-empty header cell supplies the caption through
		// its merged region. With whatkey "colna" the map goes from caption to field name;
		// otherwise it goes from the normalized field name to the caption. In both modes the first
		// column to claim a key keeps it.
		Map<String,String> colmap = new HashMap<String,String>();
		int num = rownummap.get("DATA");
		Row fldsnaRow = sheet.getRow(num);
		final int startRow=2;
		final int startCol=2;
		for (int i = startCol; i < startCol+clnums; i++) {
			String fldsna = fldsnaRow.getCell(i).getStringCellValue().trim();
			// With headlength 3 this scans rows 4, 3 and 2, stopping at the first usable caption.
			for (int endRow = startRow+headlength-1; endRow >= startRow; endRow--) {
				Row r = sheet.getRow(endRow);
				if (r.getCell(i) != null) {
					if(!StringUtil.isObjNullOrEmpty(r.getCell(i).getStringCellValue())){
						XSSFCell xcell=ExcelUtil.getCellInMergedRegions(sheet, endRow, i);
						// If no merged-region cell is returned, the scan moves on to the next
						// higher header row.
						if(xcell!=null){
							String fldchn = xcell.getStringCellValue();
							if("colna".equals(whatkey)){//中文名 -> 属性名称
								if (!colmap.containsKey(fldchn)){
									colmap.put(fldchn, fldsna);
								}
								break;
							}else{//数据字段和业务含义名
								fldsna=RptExcelParse.toSemiangle(fldsna).toUpperCase().trim();
									if (!colmap.containsKey(fldsna)){
										colmap.put(fldsna, fldchn);
									}
								break;	
							}
						}
					}
				}
			}
		}
		
		return colmap;
	}
	
	/**
	 * 传入sheet、行、列，返回从该单元格开始的合并区域所占行数
	 * 不是合并单元格时返回1
	 */
	private int getHeadlength(XSSFSheet sheet, int rownum, int colnum) {
		// Only a merged region whose top-left cell is exactly (rownum, colnum) counts, and the
		// first such region found decides the result.
		int sheetMergeCount = sheet.getNumMergedRegions();
		for (int i = 0; i < sheetMergeCount; i++) {
			CellRangeAddress range = sheet.getMergedRegion(i);
			int r = range.getFirstRow();
			int c = range.getFirstColumn();
			if (r == rownum&& c == colnum) {
				return range.getLastRow()-range.getFirstRow()+1;
			}
		}
		return 1;
	}
	
	/**
	 * 获取订正表第一列的描述
	 * 返回每个描述匹配的行 json<key, row>
	 * 
	 */
	public Map<String, Integer>  getRowByRowName(XSSFSheet sheet,int startRow,int endRow) {
		Map<String, Integer> map = new HashMap<String, Integer>();
		// endRow is exclusive; missing rows and blank label cells are skipped, and when a label
		// repeats, the lower row wins because put overwrites the earlier entry.
		for (int i = startRow; i < endRow; i++) {
			if(sheet.getRow(i) != null ){
				XSSFCell cell = sheet.getRow(i).getCell(0);
				if ( cell != null && !StringUtil.isNullOrEmpty(cell.getStringCellValue())) {
					map.put(cell.getStringCellValue().trim().toUpperCase(), i);
				}
			}
		}
		return map;
	}
	

	/**
	 * For example, i of 2 gives 1, while i of 5 with headlength 3 gives 6, shifting positions
	 * after the third by the extra header rows.
	 */
	private int getTrueLength(int i,int headlength) {
		if(i<=3){
			return i-1;
		}else{
			return i+headlength-2;
		}
	}

	/**
	 * Returns the first character; an empty string throws ArrayIndexOutOfBoundsException.
	 */
	public char string2char(String str){
		char[] temp=str.toCharArray();
		char c=temp[0];
		return c;
	}

	/**
	 * Turns a KPI field expression into KPICODE(code). KPINA(name,...) keeps the text before the
	 * first comma as a name and looks up its code, while KPICODE(code,...) keeps the code, so
	 * KPICODE(A01,US) gives KPICODE(A01). Any other input, or empty input, gives an empty string.
	 */
	public  String parseFlysna(String fldsna) throws BimisException {
		String flysna = "";
		if(!StringUtil.isObjNullOrEmpty(fldsna)){
			fldsna = toSemiangle(fldsna).toUpperCase();
			if(fldsna.indexOf("KPINA(") > -1){
				fldsna = fldsna.substring(fldsna.indexOf("(")+1, fldsna.lastIndexOf(")"));
				if(fldsna.indexOf(',') > -1){
					fldsna=fldsna.substring(0, fldsna.indexOf(','));
				}
				// A name with no match yields an empty code, giving KPICODE().
				String kpicode = queryKpiCodeByKpiName(fldsna);
				flysna = "KPICODE("+kpicode+")";
			}else if(fldsna.indexOf("KPICODE(")>-1){
				fldsna = fldsna.substring(fldsna.indexOf("(")+1, fldsna.lastIndexOf(")"));
				if(fldsna.indexOf(',') > -1){
					fldsna=  fldsna.substring(0, fldsna.indexOf(','));
				}
				flysna = "KPICODE("+fldsna+")";
			}
		}
		return flysna;
	}
	
	/**
	 * Defaults to RMB and returns US only when the second comma-separated argument of a KPINA or
	 * KPICODE expression is exactly US. For example, KPINA(X,US) gives US and KPICODE(A01) gives
	 * RMB.
	 */
	public String parseMoneyType(String fldsna){
		String moneyType = "RMB";
		if(!StringUtil.isObjNullOrEmpty(fldsna)){
			fldsna = toSemiangle(fldsna).toUpperCase();
			if(fldsna.indexOf("KPINA(") > -1){
				fldsna = fldsna.substring(fldsna.indexOf("(")+1, fldsna.lastIndexOf(")"));
				String[] arr = fldsna.split(",");
				if(arr.length > 1){
					if(arr[1].equals("US")){
						return "US";
					}
				}
			}else if(fldsna.indexOf("KPICODE(")>-1){
				fldsna = fldsna.substring(fldsna.indexOf("(")+1, fldsna.lastIndexOf(")"));
				if(fldsna.indexOf(',') > -1){
					String[] arr = fldsna.split(",");
					if("US".equals(arr[1])){
						return "US";
					}
				}
			}
		}
		
		return moneyType;
	}
	
	/**
	 * Looks up the code for a KPI name within the logged-in user's area through a named SQL query
	 * on the root session and takes the first row. No match gives an empty string, and a database
	 * error is printed and rethrown.
	 */
	@SuppressWarnings("unchecked")
	public String queryKpiCodeByKpiName(String kpiname) throws BimisException {
		UserAuthenticator loginJrafAuth=(UserAuthenticator) UserAuthenticator.getAuthenticator();
		BimisUser buser=loginJrafAuth.getUser();
		String areano =buser.getAreano();
		
		CommonDao commonDao = new CommonDao(JrafSession.getCurrentRootSession());
		Map<String, Object> paramap = new HashMap<String, Object>();
		paramap.put("areano", areano);
		paramap.put("kpiname", kpiname);
		
		String kpicode = "";
		try {
			List<String> list =  commonDao.queryByNamedSqlForList("com.valbetor.sunrpt.mybatis.public.report.queryKpiCodeByKpiName",paramap);
			if(!StringUtil.isObjNullOrEmpty(list)){
				kpicode = list.get(0);
			}
		} catch (BimisException e) {
			e.printStackTrace();
			throw e;
		}
		
		return kpicode;
	}

		
}
