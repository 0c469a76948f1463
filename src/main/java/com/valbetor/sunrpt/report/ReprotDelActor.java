/*
 * Deletes report definitions on request. Each report id from the rptuidreportcheckbox field is
 * removed in one transaction opened on the current root session. The response carries retCode 200
 * with a success message, or 300 with a failure message.
 */
package com.valbetor.sunrpt.report;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.db.CommonDao;
import com.valbetor.jraf.services.Actor;
import com.valbetor.jraf.services.JrafSession;

import java.util.HashMap;
import java.util.List;

import org.jdom.JDOMException;

public class ReprotDelActor extends Actor{
	public void delRptReport(){
		String retCode = "200";
		String retMessage = "删除成功";
		try {
			List<String> list = req.getReqDataTexts("rptuidreportcheckbox");
			CommonDao commonDao = new CommonDao(JrafSession.getCurrentRootSession());
			commonDao.beginTransaction();
			// The commit comes only after every id has been processed, so an exception from any id
			// skips the commit and reports 300.
			for (String rptuid : list) {
				this.delRptInfo(commonDao, rptuid);
			}	
			commonDao.commitTransaction();
		} catch (Exception e) {
			commonDao.rollBack();
			retCode = "300";
			retMessage = "删除失败";
			e.printStackTrace();
		}
		// The response codes are written in their own try, so they are still added after a failed
		// delete.
		try {
			req.addRspData("retCode", retCode);
			req.addRspData("retMessage", retMessage);
		} catch (JDOMException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the report's table name first, and deletes only when exactly one row comes back;
	 * zero or several matches delete nothing. The five named deletes remove DTS and CONFIG rows by
	 * table name and FIELD, DEFINE and PLN_THSET rows by rptuid. Exceptions propagate, so the
	 * caller's transaction decides the outcome.
	 */
	public void delRptInfo(CommonDao commonDao,String rptuid) throws BimisException {
		//取系统维度表数据
		List<HashMap<String, String>> tablnalist = commonDao.queryByNamedSqlForList("com.valbetor.sunrpt.mybatis.public.report.report_query_rpttabna", rptuid);
		if(!tablnalist.isEmpty()){
			if(tablnalist.size() == 1){
				HashMap<String, String> tablnamap = tablnalist.get(0);
				String tablna = tablnamap.get("tablna");
				//delete info of "SYS_RPT_DTS"
				this.deleteSysRptDts(commonDao,tablna);
				//delete info of "SYS_RPT_FIELD"
				this.deleteSysRptField(commonDao,rptuid);
				//delete info of "SYS_RPT_DEFINE"
				this.deleteSysRptDefine(commonDao,rptuid);
				//delete info of "SYS_RPT_CONFIG"
				this.deleteSysRptConfig(commonDao,tablna);
				//delete info of "SYS_PLN_THSET"
				this.deleteSysPlnThset(commonDao,rptuid);
			}
		}
	}
	private void deleteSysPlnThset(CommonDao commonDao,String rptuid) throws BimisException {
		commonDao.deleteByNamedSql("deleteSysPlnThsetByRptuid",rptuid);
	}
	private void deleteSysRptConfig(CommonDao commonDao,String tablna) throws BimisException {
		commonDao.deleteByNamedSql("deleteSysRptConfigByTablna",tablna);
	}
	private void deleteSysRptDefine(CommonDao commonDao,String rptuid) throws BimisException {
		commonDao.deleteByNamedSql("deleteSysRptDefineByRptuid",rptuid);
	}

	private void deleteSysRptField(CommonDao commonDao,String rptuid) throws BimisException {
		commonDao.deleteByNamedSql("deleteSysRptFieldByRptuid",rptuid);
	}

	private void deleteSysRptDts(CommonDao commonDao,String tablna) throws BimisException {
		commonDao.deleteByNamedSql("deleteSysRptDtsByTablna",tablna);
	}


}
