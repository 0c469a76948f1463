/*
 * Converts the Chinese-labelled cells of an uploaded report definition into the compact codes the
 * report engine stores. Most parse methods first run their text through toSemiangle, so full-width
 * commas, parentheses and letters become ASCII. They then split on "," or "|" and map each part
 * through SunRptConstant, joining multi-part results with "_@_". All methods are static and keep
 * no state.
 */
package com.valbetor.sunrpt.util;

import com.valbetor.jraf.util.StringUtil;

import java.util.Map;

public class RptExcelParse {

	/**
	 * 表类型
	 * 
	 * @param tabCN
	 * @return
	 */
	public static String parseTabType(String tabCN) {
		// Only the exact label 指标数据 gives item type "2"; any other text, null included, gives data
		// type "1".
		if ("指标数据".equals(tabCN)) {
			return SunRptConstant.TABLE_TYPE_ITEM;
		}
		return SunRptConstant.TABLE_TYPE_DATA;
	}

	/**
	 * Turns Y(type,format,required,default[,operator]) into coded form; e.g.
	 * Y(下拉框,币种(A_B),非必填,CNY,大于) becomes Y(select_@_A,B_@_0_@_CNY_@_>).
	 */
	public static String parseColcond(String colcondcn) {
		if (!StringUtil.isObjNullOrEmpty(colcondcn)) {
			colcondcn = toSemiangle(colcondcn);
			// Text lacking a Y or a comma is returned in half-width form, unparsed.
			if (colcondcn.indexOf("Y") > -1
					&& colcondcn.indexOf(",") > -1) {
				StringBuffer sb = new StringBuffer();
				sb.append("Y(");
				// Keeps what lies between the first "(" and the last character, which is taken to
				// be the closing parenthesis.
				colcondcn = colcondcn.substring(
						colcondcn.indexOf("(") + 1,
						colcondcn.length() - 1);
				String[] paraArr = colcondcn.split(",");
				// With three parts or fewer this stripped inner text is what gets returned, not
				// the original cell.
				if (paraArr.length > 3) {
					// The type is mapped first because parseColcondFmt compares against the coded
					// type, not the label.
					paraArr[0] = parseColcondType(paraArr[0].trim());
					sb.append(paraArr[0] + "_@_");
					paraArr[1] = parseColcondFmt(paraArr[0], paraArr[1]);
					sb.append(paraArr[1] + "_@_");
					paraArr[2] = parseColcondIsReq(paraArr[2]);
					sb.append(paraArr[2] + "_@_");
					sb.append(parseColcondDefaultVal(paraArr[3].trim())
							+ "_@_");
					// Exactly five parts use the fifth as operator; four, or six and more, get
					// "=".
					if (paraArr.length == 5) {
						sb.append(parseCondDimetp(paraArr[4]));
					}else{
						sb.append("=");
					}
					sb.append(")");
					return sb.toString();
				}
				
			}
		}
		return colcondcn;
	}

	/**
	 * RPT_NULL becomes the "##" marker. Other values have the four Chinese $...$ placeholders
	 * swapped for English tokens, e.g. $系统日期$ to $SYS_DATE$.
	 */
	private static String parseColcondDefaultVal(String defval) {
		if(!SunRptConstant.RPT_NULL.equals(defval)){
			if(defval.contains("$")){
				defval = defval.replace("$数据日期$", "$DATA_DATE$");
				defval = defval.replace("$系统日期$", "$SYS_DATE$");
				defval = defval.replace("$当前用户$", "$CURRENT_USER$");
				defval = defval.replace("$当前机构$", "$CURRENT_DEPT$");
			}
			return defval;
		}else{
			return "##";
		}
	}

	/**
	 * 状语条件条件运算符
	 * 
	 * @param dimetp
	 * @return
	 */
	private static String parseCondDimetp(String dimetp) {
		// Labels are compared whole, so unknown or null input falls back to "=".
		if (SunRptConstant.COND_DIMETP_LESS_CN.equals(dimetp)) {
			return SunRptConstant.COND_DIMETP_LESS;
		}
		if (SunRptConstant.COND_DIMETP_LESSEQ_CN.equals(dimetp)) {
			return SunRptConstant.COND_DIMETP_LESSEQ;
		}
		if (SunRptConstant.COND_DIMETP_NOTEQ_CN.equals(dimetp)) {
			return SunRptConstant.COND_DIMETP_NOTEQ;
		}
		if (SunRptConstant.COND_DIMETP_EQ_CN.equals(dimetp)) {
			return SunRptConstant.COND_DIMETP_EQ;
		}
		if (SunRptConstant.COND_DIMETP_GREAT_CN.equals(dimetp)) {
			return SunRptConstant.COND_DIMETP_GREAT;
		}
		if (SunRptConstant.COND_DIMETP_GREATEQ_CN.equals(dimetp)) {
			return SunRptConstant.COND_DIMETP_GREATEQ;
		}
		if (SunRptConstant.COND_DIMETP_LIKE_CN.equals(dimetp)) {
			return SunRptConstant.COND_DIMETP_LIKE;
		}
		if (SunRptConstant.COND_DIMETP_NOTLIKE_CN.equals(dimetp)) {
			return SunRptConstant.COND_DIMETP_NOTLIKE;
		}
		return SunRptConstant.COND_DIMETP_EQ;
	}

	/**
	 * 转换列表展示的数据格式
	 * 
	 * @param fm
	 * @return
	 */
	public static String parseListDataFmt(String fm) {
		// Rewrites by the prefix before the first colon: M gives "M:,", S:(A_B) gives "S:A,B" and
		// D:YYYY-mm-DD gives "D:yyyy-MM-dd". The prefix matches case-insensitively but is kept as
		// written. Other prefixes, or no colon, return the half-width text.
		if (!StringUtil.isObjNullOrEmpty(fm)) {
			fm = toSemiangle(fm);
			if(fm.indexOf(":")<0){
				return fm;
			}
			String tp = fm.substring(0, fm.indexOf(":"));
			if (SunRptConstant.LISTFORMAT_M.equalsIgnoreCase(tp)) {
				return tp + ":,";
			}else if(SunRptConstant.LISTFORMAT_S.equalsIgnoreCase(tp)){
				String dictna = fm.substring(fm.indexOf(":")+1, fm.length());
				return tp + ":" + toDictFmt(dictna);
			}else if(SunRptConstant.LISTFORMAT_D.equalsIgnoreCase(tp)){
				String dtfmt = fm.substring(fm.indexOf(":")+1, fm.length());
				return tp + ":" + toDtFmt(dtfmt);
			}
			return fm;
		}
		return fm;
	}

	/**
	 * Traced: YYYY-mm-DD hh:mm:ss becomes yyyy-MM-dd hh:MM:ss after the three swaps, then
	 * yyyy-MM-dd hh:mm:ss.
	 */
	private static String toDtFmt(String dtfmt) {
		if(!StringUtil.isObjNullOrEmpty(dtfmt)){
			String str1 = "";
			String str2 = "";
			dtfmt = dtfmt.replace("Y", "y");
			dtfmt = dtfmt.replace("D", "d");
			dtfmt = dtfmt.replace("m", "M");
			// 时间部分的 M 还原为分钟 m
			if(dtfmt.indexOf("h")>-1){
				// Only the first h splits the string, so an M before it stays uppercase.
				str1 = dtfmt.substring(0, dtfmt.indexOf("h"));
				str2 = dtfmt.substring(dtfmt.indexOf("h"), dtfmt.length());
				dtfmt = str1 + str2.replace("M", "m");
			}
			if(dtfmt.indexOf("H")>-1){
				str1 = dtfmt.substring(0, dtfmt.indexOf("H"));
				str2 = dtfmt.substring(dtfmt.indexOf("H"), dtfmt.length());
				dtfmt = str1 + str2.replace("M", "m");
			}
		}
		return dtfmt;
	}

	/**
	 * Only the exact label 必填 gives "1". 非必填, unknown text or padded text all give "0".
	 */
	private static String parseColcondIsReq(String isreqcn) {
		if(SunRptConstant.QUERYCOND_ISREQ_CN.equals(isreqcn)){
			return SunRptConstant.QUERYCOND_ISREQ;
		}
		return SunRptConstant.QUERYCOND_NOREQ;
	}

	/**
	 * Plain and range text inputs get "0". Dialogs get user, brchno or item from their label. Date
	 * controls get a converted pattern, and select or checkbox get a dictionary pair. Unknown
	 * types and dialog labels stay "0".
	 */
	private static String parseColcondFmt(String cltp, String clfmcn) {
		String clfm = SunRptConstant.QUERYCOND_FMT_NULL;
		if (SunRptConstant.QUERYCOND_TYPE_TEXT.equals(cltp)) {
			clfm = SunRptConstant.QUERYCOND_FMT_NULL;
		}else if(SunRptConstant.QUERYCOND_TYPE_BWTX.equals(cltp)){
			clfm = SunRptConstant.QUERYCOND_FMT_NULL;
		}else if(SunRptConstant.QUERYCOND_TYPE_DIALOG.equals(cltp)){
			if(SunRptConstant.QUERYCOND_FMT_DIA_USER_CN.equals(clfmcn)){
				clfm = SunRptConstant.QUERYCOND_FMT_DIA_USER;
			}else if(SunRptConstant.QUERYCOND_FMT_DIA_BRCHNO_CN.equals(clfmcn)){
				clfm = SunRptConstant.QUERYCOND_FMT_DIA_BRCHNO;
			}else if("指标".equals(clfmcn)){
				clfm = SunRptConstant.QUERYCOND_FMT_DIA_ITEM;
			}
		}else if(SunRptConstant.QUERYCOND_TYPE_DT.equals(cltp)){
			clfm = toDtFmt(toSemiangle(clfmcn));
		}else if(SunRptConstant.QUERYCOND_TYPE_BWDT.equals(cltp)){
			clfm = toDtFmt(toSemiangle(clfmcn));
		}else if(SunRptConstant.QUERYCOND_TYPE_SELECT.equals(cltp)){
			clfm = toDictFmt(clfmcn);
		}else if(SunRptConstant.QUERYCOND_TYPE_CHECKBOX.equals(cltp)){
			clfm = toDictFmt(clfmcn);
		}
		return clfm;
	}

	/**
	 * 字典格式
	 * @param clfmcn
	 * @return
	 */
	private static String toDictFmt(String clfmcn) {
		// Uses the first "(" and first ")" and splits at the first underscore, so 币种(A_B_C) gives
		// "A,B_C". A missing ")" or "_" makes substring throw StringIndexOutOfBoundsException.
		clfmcn = toSemiangle(clfmcn);
		clfmcn = clfmcn.substring(clfmcn.indexOf("(")+1, clfmcn.indexOf(")"));
		String paramp = clfmcn.substring(0, clfmcn.indexOf("_"));
		String paratp = clfmcn.substring(clfmcn.indexOf("_")+1);
		return paramp + "," + paratp;
	}

	/**
	 * An unrecognized label is returned as is, and parseColcondFmt then yields "0" for it.
	 */
	private static String parseColcondType(String coltp) {
		if(SunRptConstant.QUERYCOND_TYPE_TEXT_CN.equals(coltp)){
			return SunRptConstant.QUERYCOND_TYPE_TEXT;
		}else if(SunRptConstant.QUERYCOND_TYPE_BWTX_CN.equals(coltp)){
			return SunRptConstant.QUERYCOND_TYPE_BWTX;
		}else if(SunRptConstant.QUERYCOND_TYPE_DIALOG_CN.equals(coltp)){
			return SunRptConstant.QUERYCOND_TYPE_DIALOG;
		}else if(SunRptConstant.QUERYCOND_TYPE_DT_CN.equals(coltp)){
			return SunRptConstant.QUERYCOND_TYPE_DT;
		}else if(SunRptConstant.QUERYCOND_TYPE_BWDT_CN.equals(coltp)){
			return SunRptConstant.QUERYCOND_TYPE_BWDT;
		}else if(SunRptConstant.QUERYCOND_TYPE_SELECT_CN.equals(coltp)){
			return SunRptConstant.QUERYCOND_TYPE_SELECT;
		}else if(SunRptConstant.QUERYCOND_TYPE_CHECKBOX_CN.equals(coltp)){
			return SunRptConstant.QUERYCOND_TYPE_CHECKBOX;
		}
		return coltp;
	}

	/**
	 * 转半角的函数(DBC case)
	 * 
	 * @param src
	 *            任意字符串
	 * @return 半角字符串
	 *         <p>
	 *         全角空格为12288，半角空格为32
	 *         其他字符半角(33-126)与全角(65281-65374)的对应关系是：均相差65248
	 */
	public static String toSemiangle(String src) {
	    // A null src throws NullPointerException. Characters outside the full-width block, such as
	    // Chinese text, are kept; the full-width comma 65292 becomes "," (44).
	    char[] c = src.toCharArray();
	    for (int index = 0; index < c.length; index++) {
	        if (c[index] == 12288) {// 全角空格
	            c[index] = (char) 32;
	        } else if (c[index] > 65280 && c[index] < 65375) {// 其他全角字符
	            c[index] = (char) (c[index] - 65248);
	        }
	    }
	    return String.valueOf(c);
	}

	public static String parseSum(String sumstr) {
		if(!StringUtil.isObjNullOrEmpty(sumstr)){
			// For example, 所有合计|单页小计 gives "sum|lsum", and any unknown label gives "0".
			return parseSumType(sumstr);
		}
		return sumstr;
	}

	public static String parseOrder(String orderinfo) {
		if(!StringUtil.isObjNullOrEmpty(orderinfo)){
			orderinfo = toSemiangle(orderinfo);
			orderinfo = orderinfo.replace("降序", "DESC");
			orderinfo = orderinfo.replace("升序", "ASC");
			orderinfo = orderinfo.replace("，", ",");
			orderinfo = orderinfo.replace("（", "(");
			orderinfo = orderinfo.replace("）", ")");
		}
		return orderinfo;
	}

	private static String parseSumType(String sumtp) {
		if(!StringUtil.isObjNullOrEmpty(sumtp)){
			if(sumtp.indexOf("|")>-1){
				String[] sumtps = sumtp.split("\\|");
				String str = "";
				for(String s : sumtps){
					str +=parseSumTypeOne(s)+"|";
				}
				return str.substring(0,str.length()-1);
			}
			return parseSumTypeOne(sumtp);
		}
		return sumtp;
	}
	private static String parseSumTypeOne(String sumtp) {
		if(!StringUtil.isObjNullOrEmpty(sumtp)){
			if(SunRptConstant.SUM_TYPE_SUM_CN.equals(sumtp)){
				return SunRptConstant.SUM_TYPE_SUM;
			}else if(SunRptConstant.SUM_TYPE_LSUM_CN.equals(sumtp)){
				return SunRptConstant.SUM_TYPE_LSUM;
			}else{
				return SunRptConstant.SUM_TYPE_NULL;
			}
		}
		return sumtp;
	}

	/**
	 * 转换跳转报表的信息
	 * @param ahrefInfo
	 * @param tmap 
	 * @param cmap 
	 * @return
	 */
	public static String parseAhrefInfo(String ahrefInfo, Map<String, String> tmap, Map<String, String> cmap) {
		// Parses A(flag,report,params). 是 gives "1", the report name is replaced by its id from
		// tmap, and params go through parseAhrefPara. With R1→u9, p1→c1 and p2→c2, A(是,R1,p1|p2)
		// gives "1_@_u9_@_c1,c2".
		if (!StringUtil.isObjNullOrEmpty(ahrefInfo)) {
			ahrefInfo = toSemiangle(ahrefInfo);
			if (ahrefInfo.indexOf("A") > -1
					&& ahrefInfo.indexOf(",") > -1) {
				// Cuts a fixed two-character prefix and the final character. With fewer than three
				// parts this stripped text is returned, and parts after the third are ignored.
				ahrefInfo = ahrefInfo.substring(
						2, ahrefInfo.length() - 1);
				String[] ahrefArr = ahrefInfo.split(",");
				if(ahrefArr.length>2){
					ahrefArr[0] = SunRptConstant.RPT_IS_YES.equals(ahrefArr[0])?SunRptConstant.AHREF_YES:SunRptConstant.AHREF_NO;
					String rptuid = tmap.get(toSemiangle(ahrefArr[1]));
					if(!StringUtil.isObjNullOrEmpty(rptuid)){
						ahrefArr[1] = rptuid;
					}else{
						ahrefArr[1] = SunRptConstant.AHREF_NO;
					}
					ahrefArr[2] = parseAhrefPara(ahrefArr[2],cmap);
					return ahrefArr[0]+"_@_"+ahrefArr[1]+"_@_"+ahrefArr[2];
				}
			}
		}
		return ahrefInfo;
	}

	/**
	 * Names with no value in cmap are skipped. If none match, the whole string is looked up as one
	 * key, and a miss returns "0".
	 */
	private static String parseAhrefPara(String paranas, Map<String, String> cmap) {
		if(!StringUtil.isObjNullOrEmpty(paranas)){
			if(paranas.indexOf("|")>-1){
				String paraStr = "";
				String[] para = paranas.split("\\|");
				for(String s : para){
					if(!StringUtil.isNullOrEmpty(cmap.get(s))){
						paraStr +=cmap.get(s)+",";
					}
				}
				if(paraStr.length()>0){
					return paraStr.substring(0,paraStr.length()-1);
				}
			}
			if(!StringUtil.isNullOrEmpty(cmap.get(paranas))){
				return cmap.get(paranas);
			}
		}
		return SunRptConstant.AHREF_PARA_NO;
	}

	/**
	 * 解析视图信息
	 * @param datavw
	 * @param tabsql
	 * @param jointp 
	 * @param userid 
	 * @return
	 */
	public static String parseDatavw(String datavw, String tabsql, String jointp,String userid) {
		// datavw looks like V(x,a,b|c,d): the view name precedes "(", the text up to the first
		// inner comma is dropped, and each "|" piece pairs a view column with a table column. With
		// tabsql T, jointp LEFT JOIN and userid u1 the result is "LEFT JOIN V ON V.a = T.b AND V.c
		// = T.d  AND V.USERID = u1 ".
		StringBuffer sb = new StringBuffer();
		if(!StringUtil.isObjNullOrEmpty(tabsql) && !StringUtil.isObjNullOrEmpty(datavw)){
			datavw = toSemiangle(datavw);
			String vwna = datavw.substring(0, datavw.indexOf("("));
			datavw = datavw.substring(datavw.indexOf("(")+1, datavw.indexOf(")"));
			datavw = datavw.substring(datavw.indexOf(",")+1);
			String[] viewarr = datavw.split("\\|");
			String[] clarr;
			int n=0;
			for(String vcl:viewarr){
				clarr = vcl.split(",");
				// Pieces that do not split into exactly two columns are skipped and not counted,
				// so the first valid pair opens the ON clause.
				if(clarr.length==2){
					if(n==0){
						sb.append(jointp+" "+vwna+" ON "+vwna+"."+clarr[0]+" = "+tabsql+"."+clarr[1]);
					}else{
						sb.append(" AND "+vwna+"."+clarr[0]+" = "+tabsql+"."+clarr[1]+" ");
					}
					n++;
				}
			}	
			// The user filter is added only when a pair matched; otherwise an empty string is
			// returned.
			if(sb.length()>0){
				sb.append(" AND "+vwna+".USERID = "+userid+" ");				
			}
		}
		return sb.toString();
	}

	/**
	 * Prints "lsum".
	 */
	public static void main(String[] args) {
		String ss = "Y(下拉框，币种（pams_crcycd）,非必填,CNY,大于)";
		String sum = "单页小计";
		System.out.println(RptExcelParse.parseSum(sum));
	}
}
