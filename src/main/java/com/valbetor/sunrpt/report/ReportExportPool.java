/*
 * Splits one report export into 40000-row pages, runs each page as a ReportExportCallable on a
 * thread pool, and returns the path and name of the result file. deal counts the rows, creates one
 * task per page and waits for all of them with invokeAll. It returns a single task's map directly,
 * or zips several .xlsx parts with Ant's Zip task. Every task receives the same RptSqlObject,
 * property list, header list and knpDict instances. The pool is shut down when deal finishes, so
 * one instance handles a single export.
 */
package com.valbetor.sunrpt.report;

import com.valbetor.jraf.db.CommonDao;
import com.valbetor.jraf.util.FileUtil;
import com.valbetor.jraf.util.PkgUtil;
import com.valbetor.jraf.util.StringUtil;
import com.valbetor.sunrpt.entity.BaseInfo;
import com.valbetor.sunrpt.entity.Head;
import com.valbetor.sunrpt.entity.Property;
import com.valbetor.sunrpt.entity.RptSqlObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.ibatis.session.SqlSession;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Zip;
import org.apache.tools.ant.types.FileSet;

public class ReportExportPool {
	
	String EXCEL_PATH = "config"+File.separator+"excel"+File.separator+"generalReport";
	
	ExecutorService es = Executors.newFixedThreadPool(10);

	/**
	 * Rows per file, used both as each task's page size and to count how many files are needed.
	 */
	private int sheet_rows = 40000;

	SqlSession sqlSession = null; 
	CommonDao commonDao = null;
	PkgUtil req = null;
	public ReportExportPool(CommonDao commonDao, PkgUtil req) {
		this.commonDao = commonDao;
		this.req = req;
	}


	public Map<String, Object> deal(String dataDate, List<Map<String, Object>> showDataList, RptSqlObject rptSqlObject, List<Property> propertyList, BaseInfo baseInfo,
			List<Head> expReportHeaderList, HashMap<String, HashMap<String, String>> knpDict) {

		try {
			req.setReqPageSize(sheet_rows);
			String sql = ReportExport.createRptSql(rptSqlObject).toString();
			Integer count = queryDataCountByRo(rptSqlObject, sql);
			
			//根据总个数,判断调用多少线程
			int excel_num = count / (this.sheet_rows);
			if(0==excel_num){
				excel_num = 1;
			}else if(count % (this.sheet_rows) > 0){
				excel_num += 1;
			}
			
			List<Callable<Map<String, Object>>> callableList = new ArrayList<Callable<Map<String, Object>>>();
			int index = -1; 
			// With one file the index stays -1, so the task reads page 1 and adds no numbered
			// suffix; with more files, the tasks are numbered 1 to excel_num.
			for (int i = 0; i < excel_num; i++) {
				if(excel_num > 1){
					index = i + 1;
				}
				callableList.add(new ReportExportCallable(dataDate, index, commonDao, sql, this.sheet_rows, rptSqlObject, propertyList, baseInfo, expReportHeaderList, knpDict));
			}

			List<Future<Map<String, Object>>> futureList = null;
			try {
				// invokeAll blocks until every task has finished. An interruption leaves
				// futureList null, so deal returns null after restoring the interrupt flag.
				futureList = es.invokeAll(callableList);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}

			if (null == futureList || futureList.isEmpty() ) {
				return null;
			} else if (futureList.size() == 1) {
				Future<Map<String, Object>> future = futureList.get(0);
				// future.get rethrows a task's failure as an ExecutionException, which the outer
				// catch turns into a null result.
				return future.get();
			}

			Map<String, Object> fileMap  = this.zipFile(futureList, baseInfo, dataDate);
			return fileMap;

		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}finally{
			es.shutdown();
		}
	}

	/**
	 * 文件压缩成zip
	 * 
	 * @param futureList
	 * @throws InterruptedException
	 * @throws ExecutionException
	 */
	private Map<String, Object> zipFile(List<Future<Map<String, Object>>> futureList, BaseInfo baseInfo, String dataDate) throws InterruptedException, ExecutionException {

		// The zip is written under WEB-INF/config/excel/generalReport in the web application's
		// real path and named title plus dataDate plus .zip. Any older zip with that name is
		// deleted first.
		String configPath = FileUtil.getContextRealPath() + File.separator + "WEB-INF" + File.separator + EXCEL_PATH;
		String zipName = baseInfo.getTitle() + dataDate + ".zip";
		String zipPath = configPath + File.separator + zipName;
		
		File zipFile = new File(zipPath);
		if(zipFile.exists()){
			zipFile.delete();
		}

		Project prj = new Project();
		Zip zip = new Zip();
		zip.setProject(prj);
		zip.setDestFile(zipFile);
		FileSet fileSet = new FileSet();
		fileSet.setProject(prj);

		String excelPath = null;
		for (Future<Map<String, Object>> future : futureList) {
			excelPath = future.get().get("filePath") + "";
			if(StringUtil.isNullOrEmpty(excelPath)){
				continue;
			}
			// A FileSet has one base directory, so each call replaces it and the last part's
			// parent is used, while the name includes accumulate. All parts must therefore sit in
			// the same directory.
			fileSet.setDir(new File(excelPath).getParentFile());
			fileSet.createInclude().setName(new File(excelPath).getName());
		}
		zip.addFileset(fileSet);
		zip.execute();
		
		File excelFile = null;
		// Part files are deleted only after the zip has been written, which leaves just the
		// archive.
		for (Future<Map<String, Object>> future : futureList) {
			excelPath = future.get().get("filePath") + "";
			if(StringUtil.isNullOrEmpty(excelPath)){
				continue;
			}
			excelFile = new File(excelPath);
			if(excelFile.exists()){
				excelFile.delete();
			}
		}

		Map<String, Object> rstMap = new HashMap<String, Object>();
		rstMap.put("filePath", zipPath);
		rstMap.put("fileName", zipName);
		return rstMap;
	}

	/**
	 * @description 根据ro获取记录总数
	 */
	private Integer queryDataCountByRo(RptSqlObject ro, String sql) throws Exception{
		// Returns 0 without querying when there is no fromdata; otherwise the count statement
		// receives the SQL as its script parameter.
		Integer count = 0;

		if (!StringUtil.isObjNullOrEmpty(ro.getFromdata())) {

			Map<String, Object> paraMap = ro.getParaMap();
			if (null == paraMap) {
				paraMap = new HashMap<String, Object>();
			}

			paraMap.put("script", sql);
			count = commonDao.getSqlSession().selectOne("com.valbetor.sunrpt.mybatis.public.report.query_script_count", paraMap);
		}
		return count;
	}
}
