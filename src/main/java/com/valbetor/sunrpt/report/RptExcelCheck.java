/*
 * Validates the rows of an Excel report template sheet. It checks the table name, data view, field
 * list, header, query conditions, list format, totals, grouping, ordering, link info and blank
 * rows, and that every required row key is present. Each check reads cells through POI, passes the
 * text through RptExcelParse.toSemiangle, and tests it against fixed value lists built in the
 * constructor. On failure, setErrorInfo appends a located message to the shared errinfo and clears
 * its pass flag. Checks never stop at the first error, so a caller runs them on one instance and
 * then reads every message through getErrinfo.
 */
package com.valbetor.sunrpt.report;

import com.valbetor.jraf.util.StringUtil;
import com.valbetor.sunrpt.util.ExcelUtil;
import com.valbetor.sunrpt.util.ReportExcelErrorInfo;
import com.valbetor.sunrpt.util.RptExcelParse;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * @Description:  报表填报中EXCEL模板的校验
 */
public class RptExcelCheck {
    /**
     * Each instance holds the errors of its own round of checks, so runs at the same time do not
     * mix their results.
     */
    private ReportExcelErrorInfo errinfo = new ReportExcelErrorInfo();      //错误信息
    /**
     * These value lists are filled once by the constructor and only read afterwards; each check
     * method tests parsed parameters with contains or containsAll against them.
     */
    private List<String> condtypelist;    //条件类型值域
    private List<String> condisreqlist;    //条件是否必输值域
    private List<String> fmttypelist;    //格式类型值域
    private List<String> rptislist;    //是否值域
    /**
     * sumtypelist is matched per '|'-separated piece in checkSumFormat, grouptypelist against
     * upper-cased text in checkGroup, and conddimetpList against the optional fifth
     * query-condition parameter.
     */
    private List<String> sumtypelist;
    private List<String> grouptypelist;
    private List<String> conddimetpList;

    /**
     * Returns the live result object rather than a copy, so checks run after this call keep adding
     * to what the caller holds.
     */
    public ReportExcelErrorInfo getErrinfo() {
        return errinfo;
    }

    /**
     * 功能描述:构造函数，初始化所有前端配置属性的值域列表
     */
    public RptExcelCheck() {
        // Each instance starts a new round of checks with its own result and value lists.
        errinfo.setCheckpass(true);
        // An empty message tells setErrorInfo that no error exists yet, so the first recorded
        // error gets the leading prefix and later ones get a separator.
        errinfo.setErrorinfo("");
        // All lists must be built here before any check method runs, because the checks call
        // contains on them without a null test.
        initCondTypeList();
        initCondisreqlist();
        initFmttypelist();
        initRptislist();
        initSumtypelist();
        initCondDimetpList();
        initGrouptypelist();
    }

    /**
     * Both entries are compared exactly after toSemiangle, so a total type written any other way
     * fails checkSumFormat.
     */
    private void initSumtypelist() {
        sumtypelist = new ArrayList<>();
        sumtypelist.add("所有合计");
        sumtypelist.add("单页小计");
    }

    private void initRptislist() {
        rptislist = new ArrayList<>();
        rptislist.add("是");
        rptislist.add("否");
    }

    /**
     * The first part of a list-format cell before ':' must be one of these codes; "P" is also the
     * only code that passes checkListFormat without exactly two ':' parts.
     */
    private void initFmttypelist() {
        fmttypelist = new ArrayList<>();
        fmttypelist.add("D");
        fmttypelist.add("S");
        fmttypelist.add("M");
        fmttypelist.add("N");
        fmttypelist.add("P");
    }

    private void initCondisreqlist() {
        condisreqlist = new ArrayList<>();
        condisreqlist.add("非必填");
        condisreqlist.add("必填");
    }

    private void initCondTypeList() {
        condtypelist = new ArrayList<>();
        condtypelist.add("输入框");
        condtypelist.add("区间输入框");
        condtypelist.add("弹出框");
        condtypelist.add("日期控件");
        condtypelist.add("区间日期控件");
        condtypelist.add("下拉框");
        condtypelist.add("复选框");
    }

    private void initGrouptypelist() {
        grouptypelist = new ArrayList<>();
        grouptypelist.add("COUNT");
        grouptypelist.add("SUM");
        grouptypelist.add("AVG");
        grouptypelist.add("MAX");
        grouptypelist.add("MIN");
    }

    /**
     * Comparison operators allowed as the fifth parameter of a query-condition cell; a
     * four-parameter cell is not checked against this list.
     */
    private void  initCondDimetpList() {
        conddimetpList =new ArrayList<>();
        conddimetpList.add("小于");
        conddimetpList.add("小于等于");
        conddimetpList.add("不等于");
        conddimetpList.add("等于");
        conddimetpList.add("大于");
        conddimetpList.add("大于等于");
        conddimetpList.add("模糊匹配");
        conddimetpList.add("模糊不匹配");
    }



    /**
     * 功能描述: 报表表名和表名描述 的校验
     *
     * @param tabRow   从数据页签创建的行数据
     * @param rownum
     * @param colnum
     * @param celltitle
     */
    public void checkTab(Row tabRow, int rownum, int colnum, String celltitle) {
        // An empty or missing name is reported through the four-argument null check, and no
        // further check runs for it. Otherwise the four tests below run independently, so one cell
        // can collect several errors.
        if (rptCheckCellNullOrEmpty(tabRow, rownum, colnum, celltitle)) {
            String val = tabRow.getCell(colnum).getStringCellValue();
            val = RptExcelParse.toSemiangle(val);
            if (!checkCanEncode(val)) {
                setErrorInfo(rownum, colnum, "编码格式不符合GBK!", celltitle);
            }
            // Only the presence of each bracket is tested, not their order or count, so ")x(ab"
            // passes both bracket checks.
            if (!StringUtils.contains(val, "(")) {
                setErrorInfo(rownum, colnum, "需要包含'('！", celltitle);
            }
            if (!StringUtils.contains(val, ")")) {
                setErrorInfo(rownum, colnum, "需要包含')'！", celltitle);
            }
            // Length is measured after toSemiangle; "t(x)" has 4 characters and is reported even
            // though it holds both brackets.
            if (val.length() < 5) {
                setErrorInfo(rownum, colnum, "长度小于5！", celltitle);
            }
        }
    }

    /**
     * 功能描述: 数据视图的校验，括号内至少需要3个参数
     *
     * @param datavwRow   从数据页签创建的行数据
     * @param rownum
     * @param colnum
     * @param celltitle
     */
    public void checkDatavw(Row datavwRow, int rownum, int colnum, String celltitle) {
        // Uses the silent null check, so a missing or empty data view cell passes with no error,
        // unlike checkTab, which reports it.
        if (rptCheckCellNullOrEmptyNoErrinfo(datavwRow, rownum, colnum)) {
            String val = datavwRow.getCell(colnum).getStringCellValue();
            val = RptExcelParse.toSemiangle(val);
            if (!checkCanEncode(val)) {
                setErrorInfo(rownum, colnum, "编码格式不符合GBK!", celltitle);
            }
            if (!StringUtils.contains(val, "(")) {
                setErrorInfo(rownum, colnum, "需要包含'('！", celltitle);
            }
            if (!StringUtils.contains(val, ")")) {
                setErrorInfo(rownum, colnum, "需要包含')'！", celltitle);
            }
            if (val.length() < 5) {
                setErrorInfo(rownum, colnum, "长度小于5！", celltitle);
            }
            // Takes the text after the first '(' and drops the last character, so "v(a,b,c)" gives
            // "a,b,c", which splits into 3 parameters. This runs even when the bracket or length
            // checks above have already failed; text ending at its '(' gives no parameter.
            val = StringUtils.substring(val, val.indexOf("(") + 1, val.length() - 1);
            // split drops trailing empty strings, so "v(a,b,)" gives "a,b," and only 2 parameters,
            // which is reported.
            if (val.split(",").length < 3) {
                setErrorInfo(rownum, colnum, "参数个数错误！", celltitle);
            }
        }
    }

    /**
     * 功能描述:判断某个单元格是否为空
     *
     * @param row    从数据页签创建的行数据
     * @param rownum
     * @param colnum
     * @return
     */
    public boolean rptCheckCellNullOrEmpty(Row row, int rownum, int colnum) {
        // The three cases are tried in order and only the first one found is reported: a missing
        // row, then a missing cell, then empty text.
        boolean ispass = true;
        if (row == null) {
            ispass = false;
            setErrorInfo(rownum, colnum, "行不存在！");
        } else if (row.getCell(colnum) == null) {
            ispass = false;
            setErrorInfo(rownum, colnum, "单元格不存在！");
        } else if (StringUtil.isNullOrEmpty(row.getCell(colnum).getStringCellValue())) {
            ispass = false;
            setErrorInfo(rownum, colnum, "单元格不允许空值！");
        }
        return ispass;
    }

    /**
     * 功能描述:判断某个单元格是否为空，不记录错误信息
     *
     * @param row    从数据页签创建的行数据
     * @param rownum
     * @param colnum
     * @return
     */
    public static boolean rptCheckCellNullOrEmptyNoErrinfo(Row row, int rownum, int colnum) {
        // Same three cases as rptCheckCellNullOrEmpty, but it only returns the result and leaves
        // errinfo untouched. Being static, it is usable from any context.
        boolean ispass = true;
        if (row == null) {
            ispass = false;
        } else if (row.getCell(colnum) == null) {
            ispass = false;
        } else if (StringUtil.isNullOrEmpty(row.getCell(colnum).getStringCellValue())) {
            ispass = false;
        }
        return ispass;
    }


    /**
     * 功能描述:判断某个单元格是否为空
     *
     * @param row       从数据页签创建的行数据
     * @param rownum
     * @param colnum
     * @param celltitle
     * @return
     */
    public boolean rptCheckCellNullOrEmpty(Row row, int rownum, int colnum, String celltitle) {
        // Same logic as the three-argument version; the cell title is passed on so the message
        // also names the field being checked.
        boolean ispass = true;
        if (row == null) {
            ispass = false;
            setErrorInfo(rownum, colnum, "行不存在！", celltitle);
        } else if (row.getCell(colnum) == null) {
            ispass = false;
            setErrorInfo(rownum, colnum, "单元格不存在！", celltitle);
        } else if (StringUtil.isNullOrEmpty(row.getCell(colnum).getStringCellValue())) {
            ispass = false;
            setErrorInfo(rownum, colnum, "单元格不允许空值！", celltitle);
        }
        return ispass;
    }

    public void setErrorInfo(int rn, int cn, String errorInfo) {
        // Row and column indexes arrive zero-based and are shown one-based; for example rn 4 is
        // reported as row 5.
        int rownum = rn + 1;
        // The column index is shifted by one before ExcelUtil.indexToColumn builds the column
        // label, so cn 0 is passed as 1.
        String colnum = ExcelUtil.indexToColumn(cn + 1);
        String error = "";
        // Messages accumulate in one string: the first starts with "错误信息" and each later one is
        // joined with a full-width "；".
        if (errinfo.getErrorinfo() != null && !errinfo.getErrorinfo().equals("")) {
            error = errinfo.getErrorinfo() + "；【行：" + rownum + " 列：" + colnum + " 】 " + errorInfo;
        } else {
            error = "错误信息 【行：" + rownum + " 列：" + colnum + " 】 " + errorInfo;
        }
        errinfo.setErrorinfo(error);
        // Any recorded error marks the whole run as failed; nothing in this class sets the flag
        // back to true after the constructor.
        errinfo.setCheckpass(false);
    }



    /**
     * Same as the three-argument setErrorInfo, with celltitle placed inside the location bracket
     * after the column label.
     */
    public void setErrorInfo(int rn, int cn, String errorInfo, String celltitle) {
        int rownum = rn + 1;
        String colnum = ExcelUtil.indexToColumn(cn + 1);
        String error = "";
        if (errinfo.getErrorinfo() != null && !errinfo.getErrorinfo().equals("")) {
            error = errinfo.getErrorinfo() + "；【行：" + rownum + " 列：" + colnum + " " + celltitle + "】 " + errorInfo;
        } else {
            error = "错误信息 【行：" + rownum + " 列：" + colnum + " " + celltitle + "】 " + errorInfo;
        }
        errinfo.setErrorinfo(error);
        errinfo.setCheckpass(false);
    }


    /**
     * 功能描述:字段列表的校验
     * 1.字段列表不允许为空
     * 2.字段列表不允许重复
     *
     * @param fldsnaRow
     * @param rownum
     * @param celltitle
     */
    public void checkFldsna(Row fldsnaRow, int rownum, String celltitle) {
        // Column 2 is the first field column; if it is empty the whole row is reported once and no
        // further field is read.
        if (rptCheckCellNullOrEmpty(fldsnaRow, rownum, 2, celltitle)) {
            // getPhysicalNumberOfCells counts the cells present in the row, not the last column
            // index. With 6 present cells starting at column 0, columns 2 to 4 are checked.
            int cellNum = fldsnaRow.getPhysicalNumberOfCells();
            List<String> list = new ArrayList<>();
            // Column 2 is checked again inside the loop; it already passed above, so it only adds
            // its value to the duplicate list.
            for (int i = 2; i < cellNum - 1; i++) {
                if (rptCheckCellNullOrEmpty(fldsnaRow, rownum, i, celltitle)) {
                    String cellval = fldsnaRow.getCell(i).getStringCellValue().trim();
                    if (!checkCanEncode(cellval)) {
                        setErrorInfo(rownum, i, "编码格式不符合GBK!", celltitle);
                    }
                    // Names are compared after trim, so "ID" and " ID " count as duplicates; the
                    // first occurrence is kept and each later one is reported at its own column.
                    if (list.contains(cellval)) {
                        setErrorInfo(rownum, i, "存在重复的列！", celltitle);
                    } else {
                        list.add(cellval);
                    }
                }
            }
        }
    }




    /**
     * 功能描述: 校验表头，取每一列最低行的内容作为该列的表头对照值，需要排除合并单元格对取值的干扰
     *
     * @param sheet
     * @param startRow
     * @param startCol
     * @param headlength
     * @param collength
     * @param celltitle
     * @return
     */
    public List<String> checkHead(XSSFSheet sheet, int startRow, int startCol, int headlength, int collength, String celltitle) {
        // Collects one header name per column, from startCol up to collength minus one, reporting
        // encoding problems and duplicates along the way.
        List<String> list = new ArrayList<>();
        for (int i = startCol; i < collength; i++) {
            // Walks upward from the last header row, so the lowest non-empty row wins. For
            // example, with startRow 5 and headlength 2, row 6 is tried before row 5.
            for (int endRow = startRow + headlength - 1; endRow >= startRow; endRow--) {
                XSSFRow xr = sheet.getRow(endRow);
                if (rptCheckCellNullOrEmptyNoErrinfo(xr, endRow, i)) {
                    // The value is taken from the cell that ExcelUtil.getCellInMergedRegions gives
                    // for this position. If it gives null, the walk moves on to the row above.
                    XSSFCell xcell = ExcelUtil.getCellInMergedRegions(sheet, endRow, i);
                    if (xcell != null) {
                        String cellval = xcell.getStringCellValue();
                        if (!checkCanEncode(cellval)) {
                            setErrorInfo(endRow, i, "编码格式不符合GBK!", celltitle);
                        }
                        // Both branches break, so after the first usable cell in a column nothing
                        // higher in that column is read; a duplicate is reported but not added
                        // again.
                        if (list.contains(cellval)) {
                            setErrorInfo(endRow, i, "存在重复表头字段！", celltitle);
                            break;
                        } else {
                            list.add(cellval);
                            break;
                        }
                    }
                }
            }
        }
        // An empty result means no column had text in any header row; the error is placed at the
        // top-left corner of the header area.
        if (list.isEmpty()) {
            setErrorInfo(startRow, startCol, "不存在表头！", celltitle);
        }
        //表格列不允许同行合并
        for (int i = startCol; i < collength; i++) {
            int endRow = startRow + headlength - 1;
            // Only the last header row is examined for merged ranges, through
            // ExcelUtil.getCellRangeAddressRowCol.
            CellRangeAddress xc = ExcelUtil.getCellRangeAddressRowCol(sheet, endRow, i);
            // A range whose last column is greater than its first spans several columns and is
            // reported at each column the loop visits inside it.
            if (xc != null && xc.getLastColumn() - xc.getFirstColumn() > 0) {
                setErrorInfo(endRow, i, "表头字段为空或者是！", celltitle);
            }
        }

        return list;
    }

    /**
     * 功能描述: 校验查询条件数据
     *
     * @param sheet
     * @param rownum
     * @param startColNum
     * @param lastColNum
     * @param celltitle
     */
    public void checkQuerycond(XSSFSheet sheet, int rownum, int startColNum, int lastColNum, String celltitle) {
        // A missing row or first cell ends the check silently, with no error. A later missing cell
        // is checked as a blank one.
        if (sheet.getRow(rownum) == null || sheet.getRow(rownum).getCell(startColNum) == null) return;
        // lastColNum is exclusive. Cells are read through ExcelUtil.getCellText instead of
        // getStringCellValue.
        for (int i = startColNum; i < lastColNum; i++) {
            String cellval = ExcelUtil.getCellText(sheet.getRow(rownum), i);
            cellval = RptExcelParse.toSemiangle(cellval);
            if (!checkCanEncode(cellval)) {
                setErrorInfo(rownum, i, "编码格式不符合GBK!", celltitle);
            }
            //没有为Y的参数，不校验
            if (cellval.indexOf("Y") > -1) {
                // Only cells containing "Y" anywhere reach this point. The text after the first
                // '(' with its last character removed is taken, so "Y(输入框,名称,必填,默认)" gives four
                // parameters.
                cellval = StringUtils.substring(cellval, cellval.indexOf("(") + 1, cellval.length() - 1);
                String[] paraArr = cellval.split(",");
                // Four or five parameters are accepted: type, an unchecked second value, required
                // flag, default value, and an optional comparison operator. Trailing empty
                // parameters are dropped by split and so lower the count.
                if (paraArr.length != 4 && paraArr.length != 5) {
                    setErrorInfo(rownum, i, "参数个数不对！", celltitle);
                } else {
                    //校验值域
                    String condtype = paraArr[0];
                    if (!condtypelist.contains(condtype)) {
                        setErrorInfo(rownum, i, "参数1不支持控件类型：" + condtype + "!", celltitle);
                    }
                    String condisreq = paraArr[2];
                    if (!condisreqlist.contains(condisreq)) {
                        setErrorInfo(rownum, i, "参数3只允许填写：必填或非必填!", celltitle);
                    }
                    //校验条件项默认值是否模板变量
                    String conddef = paraArr[3];
                    // The default value is checked for offsets only when it contains a template
                    // variable; a plain default passes untouched.
                    checkDefval(rownum, i, conddef, celltitle);
                    //校验对比条件
                    if(paraArr.length == 5){
                        // Index 4 exists only in the five-parameter form, which the length test
                        // above guarantees here.
                        String dimetp = paraArr[4];
                        if(!conddimetpList.contains(dimetp)){
                            setErrorInfo(rownum, i, "参数5不支持此比较符!" + dimetp, celltitle);
                        }
                    }
                }
            }
        }
    }

    /**
     * 功能描述:检查条件项中的默认值是否是模板变量，如果是模板变量，加减后的内容必须为整数
     * @param rownum
     * @param col
     * @param conddef
     * @param celltitle
     * @return: void
     */
    private void checkDefval(int rownum, int col, String conddef, String celltitle) {
        // All whitespace is removed first, so "$系统日期$ - 1" is treated as "$系统日期$-1".
        conddef = conddef.replaceAll("\\s*","");
        // Alternatives are separated by '|', and each one is checked on its own, so one bad
        // alternative reports an error even when the others are valid.
        String []confArr = conddef.split("\\|");
        for(String cond : confArr){
            //包含模板变量时校验加减偏移量
            if(isContainVariableCN(cond)){
                String add = "+";
                String sub = "-";
                // An offset needs exactly one '+' with an integer after it. "$系统日期$+3" splits into
                // 2 parts with "3" and passes, while "$系统日期$+3+1" gives 3 parts and is reported.
                if(cond.contains(add)){
                    String []addarr =  cond.split("\\" + add);
                    if(!(addarr.length == 2 && isInteger(addarr[1]))){
                        setErrorInfo(rownum,col,"查询条件默认值错误",celltitle);
                    }
                }
                // The '-' test runs independently of the '+' test. "$系统日期$+1-2" fails both: the
                // '+' split leaves "1-2", and the '-' split leaves "2" but the first part is not
                // checked, so only the '+' test reports.
                if(cond.contains(sub)){
                    String []subArr =  cond.split("\\"+sub);
                    if(!(subArr.length == 2 && isInteger(subArr[1]))){
                        setErrorInfo(rownum,col,"查询条件默认值错误",celltitle);
                    }
                }
            }
        }
    }

    /**
     * 功能描述: 判断是否含有模板变量
     * @param fldsvl {变量名称}+NUMBER
     * @return boolean
     */
    public static boolean isContainVariableCN(String fldsvl) {
        // A plain substring test: any of the four tokens anywhere in the text counts, regardless
        // of what surrounds it.
        if ((fldsvl.contains("$当前用户$") || fldsvl.contains("$当前机构$")
                || fldsvl.contains("$系统日期$") ||fldsvl.contains("$数据日期$"))) {
            return true;
        }
        return false;
    }

    public static Boolean checkCanEncode(String str) {
        // A new GBK encoder is created on each call. The result is true only when every character
        // of str can be encoded in GBK.
        return Charset.forName("GBK").newEncoder().canEncode(str);
    }

    /**
     * 功能描述:校验列表格式
     *
     * @param sheet
     * @param rownum
     * @param startColNum
     * @param lastColNum
     * @param celltitle
     */
    public void checkListFormat(XSSFSheet sheet, int rownum, int startColNum, int lastColNum, String celltitle) {
        // As in checkQuerycond, a missing row or first cell ends the check with no error.
        if (sheet.getRow(rownum) == null || sheet.getRow(rownum).getCell(startColNum) == null) return;
        for (int i = startColNum; i < lastColNum; i++) {
            String cellval = ExcelUtil.getCellText(sheet.getRow(rownum), i);
            cellval = RptExcelParse.toSemiangle(cellval);
            if (!checkCanEncode(cellval)) {
                setErrorInfo(rownum, i, "编码格式不符合GBK!", celltitle);
            }
            // Empty cells are skipped after the encoding test, so only filled cells are parsed for
            // format.
            if (StringUtil.isNullOrEmpty(cellval)) {
                continue;
            }
            // Splits on ':'. For example, "N:2" gives ["N","2"] and passes, and "X:2" passes the
            // count test but is then reported for its type.
            String[] paraArr = cellval.split(":");
            // "P" passes with any number of parts, while every other code needs exactly two; so
            // "D" alone is reported for its count and not for its type.
            if (paraArr.length != 2 && !paraArr[0].equals("P")) {
                setErrorInfo(rownum, i, "参数个数不对！", celltitle);
            } else {
                String fmttype = paraArr[0];
                if (!fmttypelist.contains(fmttype)) {
                    setErrorInfo(rownum, i, "参数1不支持格式类型：" + fmttype + "!", celltitle);
                }
            }
        }
    }

    /**
     * 检查合计格式
     * @param sheet
     * @param rownum
     * @param startColNum
     * @param lastColNum
     * @param celltitle
     * @return void
     */
    public void checkSumFormat(XSSFSheet sheet, int rownum, int startColNum, int lastColNum, String celltitle) {
        if (sheet.getRow(rownum) == null || sheet.getRow(rownum).getCell(startColNum) == null) return;
        for (int i = startColNum; i < lastColNum; i++) {
            String sumtype = ExcelUtil.getCellText(sheet.getRow(rownum), i);
            sumtype = RptExcelParse.toSemiangle(sumtype);
            if (!checkCanEncode(sumtype)) {
                setErrorInfo(rownum, i, "编码格式不符合GBK!", celltitle);
            }
            if (StringUtil.isNullOrEmpty(sumtype)){
                continue;
            }
            //拆分成多个，分别判断
            List<String> checktypelist = Arrays.asList(sumtype.split("\\|"));
            // Every '|'-separated piece must be a listed type. "所有合计|单页小计" passes, while "|所有合计"
            // yields an empty first piece and is reported.
            if(!sumtypelist.containsAll(checktypelist)){
                setErrorInfo(rownum, i, "统计类型只支持单页小计和所有合计!", celltitle);
            }
        }
    }


    /**
     * 功能描述:  校验GROUP函数
     * @param sheet
     * @param rownum
     * @param startColNum
     * @param lastColNum
     * @param celltitle
     * @return void
     */
    public void checkGroup(XSSFSheet sheet, int rownum, int startColNum, int lastColNum, String celltitle) {
        if (sheet.getRow(rownum) == null || sheet.getRow(rownum).getCell(startColNum) == null) return;
        for (int i = startColNum; i < lastColNum; i++) {
            String groupinfo = ExcelUtil.getCellText(sheet.getRow(rownum), i);
            groupinfo = RptExcelParse.toSemiangle(groupinfo);
            if (!checkCanEncode(groupinfo)) {
                setErrorInfo(rownum, i, "编码格式不符合GBK!", celltitle);
            }
            groupinfo =  RptExcelParse.toSemiangle(groupinfo);
            // Empty cells pass. Otherwise the text is upper-cased first, so "sum" matches SUM, but
            // "SUM(x)" does not match any entry.
            if (!StringUtil.isNullOrEmpty(groupinfo) && !grouptypelist.contains(groupinfo.toUpperCase())) {
                setErrorInfo(rownum, i, "参数不支持函数" + groupinfo + "!", celltitle);
            }
        }
    }

    /**
     * 功能描述: 校验排序信息
     *
     * @param sheet
     * @param rownum
     * @param startColNum
     * @param lastColNum
     * @param celltitle
     * @return void
     */
    public void checkOrderInfo(XSSFSheet sheet, int rownum, int startColNum, int lastColNum, String celltitle) {
        if (sheet.getRow(rownum) == null || sheet.getRow(rownum).getCell(startColNum) == null) return;
        for (int i = startColNum; i < lastColNum; i++) {
            String orderinfo = ExcelUtil.getCellText(sheet.getRow(rownum), i);
            orderinfo = RptExcelParse.toSemiangle(orderinfo);
            if (!checkCanEncode(orderinfo)) {
                setErrorInfo(rownum, i, "编码格式不符合GBK!", celltitle);
            }
            if (StringUtil.isNullOrEmpty(orderinfo)) {
                continue;
            }
            // Upper-casing lets "order(" match below; Chinese parameter text is unaffected by
            // toUpperCase.
            orderinfo = RptExcelParse.toSemiangle(orderinfo).toUpperCase();
            // Cells without "ORDER(" are accepted silently; only cells with it are parsed.
            if (orderinfo.indexOf("ORDER(") > -1) {
                orderinfo = StringUtils.substring(orderinfo, orderinfo.indexOf("(") + 1, orderinfo.length() - 1);
                String[] paraArr = orderinfo.split(",");
                // At least two parameters are needed; any beyond the second are not examined. For
                // example, "ORDER(1,升序)" gives ["1","升序"].
                if (paraArr.length < 2) {
                    setErrorInfo(rownum, i, "参数个数错误!", celltitle);
                } else {
                    String ordernum = paraArr[0];
                    // isInteger accepts an optional sign, so "-1" and "+2" pass as order numbers.
                    if (!isInteger(ordernum)) {
                        setErrorInfo(rownum, i, "排序参数1，必须为数字!", celltitle);
                    }
                    String orderstr = paraArr[1];
                    // The comparison is exact, so a space around the word, as in "升序 ", is
                    // reported.
                    if (!"升序".equals(orderstr) && !"降序".equals(orderstr)) {
                        setErrorInfo(rownum, i, "参数2 只允许填写‘升序’或者‘降序’!", celltitle);
                    }
                }
            }
        }
    }


    /**
     * 功能描述:判断是否是数字
     * @param str
     * @return: boolean
     */
    public static boolean isInteger(String str) {
        // At least one digit is needed, so "", "+" and "-" do not match. There is no length
        // limit, so a match may exceed the int range.
        Pattern pattern = Pattern.compile("^[-\\+]?[\\d]+$");
        return pattern.matcher(str).matches();
    }


    /**
     * 功能描述: 校验参数信息
     * @param sheet
     * @param rownum
     * @param startColNum
     * @param lastColNum
     * @param headcollist
     * @param rptnamap
     * @param celltitle
     * @return void
     */
    public void checkAherfInfo(XSSFSheet sheet, int rownum, int startColNum, int lastColNum,List<String> headcollist,Map<String,String> rptnamap, String celltitle) {
        if (sheet.getRow(rownum) == null || sheet.getRow(rownum).getCell(startColNum) == null) return;
        for (int i = startColNum; i < lastColNum; i++) {
            String cellval = ExcelUtil.getCellText(sheet.getRow(rownum), i);
            cellval = RptExcelParse.toSemiangle(cellval);
            if (!checkCanEncode(cellval)) {
                setErrorInfo(rownum, i, "编码格式不符合GBK!", celltitle);
            }
            if (StringUtil.isNullOrEmpty(cellval)) {
                continue;
            }
            // Only cells containing "A" are parsed; every other non-empty cell is reported as
            // having the wrong format.
            if (cellval.indexOf("A") > -1) {
                cellval = StringUtils.substring(cellval, cellval.indexOf("(") + 1, cellval.length() - 1);
                // Exactly three parameters are required. For example, "A(是,rpt1,col1|col2)" gives
                // ["是","rpt1","col1|col2"].
                String[] paraArr = cellval.split(",");
                if (paraArr.length != 3) {
                    setErrorInfo(rownum, i, "参数个数不对！", celltitle);
                } else {
                    //校验值域
                    String isaherf = paraArr[0];
                    if (!rptislist.contains(isaherf)) {
                        setErrorInfo(rownum, i, "参数1只允许填写：是或否!", celltitle);
                    }
                    String rptna = paraArr[1];
                    // The report name must be a key of rptnamap as written in the cell; the map
                    // values are not used.
                    if (!rptnamap.containsKey(rptna)) {
                        setErrorInfo(rownum, i, "参数2,未查询到报表：" + rptna + "!", celltitle);
                    }
                    //校验参数
                    String parana = paraArr[2];
                    // "无" means no parameters. Otherwise every '|'-separated name must appear in
                    // headcollist, such as the header list checkHead returns.
                    if (!"无".equals(parana)  && !headcollist.containsAll(Arrays.asList(parana.split("\\|")))) {
                        setErrorInfo(rownum, i, "参数3,存在未知参数：" + parana + "!", celltitle);
                    }

                }
            } else {
                // Reached for non-empty cells lacking "A", with no attempt to parse them.
                setErrorInfo(rownum, i, "参数格式不对！", celltitle);
            }
        }
    }


    /**
     * 功能描述:检查空行
     *
     * @param sheet
     * @param startRow
     * @param endRow
     * @param startCol
     * @param lastCol
     * @param celltitle
     * @return void
     */
    public void checkNullRow(XSSFSheet sheet, int startRow, int endRow, int startCol, int lastCol, String celltitle) {
        // Rows run from startRow up to endRow minus one; rows that do not exist at all are skipped
        // and never reported.
        for (int i = startRow; i < endRow; i++) {
            boolean isnullrow = true;
            // Only rows present in the sheet are examined, and a row stays marked empty unless
            // some cell in the column range proves otherwise.
            if (sheet.getRow(i) != null) {
                for (int j = startCol; j < lastCol; j++) {
                    // A cell counts only if it has non-blank text after trim; missing cells and
                    // whitespace-only cells keep the row empty.
                    if (sheet.getRow(i).getCell(j) != null &&
                            !StringUtil.isNullOrEmpty(sheet.getRow(i).getCell(j).getStringCellValue().trim())) {
                        // If ExcelUtil.getCellInMergedRegions gives null, the text counts as the
                        // row's own and the row is not empty.
                        XSSFCell ca = ExcelUtil.getCellInMergedRegions(sheet, i, j);
                        if (ca == null) {
                            isnullrow = false;
                            break;
                        }
                        // When a different cell comes back, the text is treated as belonging to a
                        // merged region anchored elsewhere and does not make this row non-empty.
                        if (ca.getColumnIndex() == j && ca.getRowIndex() == i) {
                            isnullrow = false;
                            break;
                        }
                    }
                }
                if (isnullrow) {
                    // Each empty row is reported at column index 0 of that row.
                    setErrorInfo(i, 0, "不允许空行!", celltitle);
                }
            }
        }
    }


    /**
     * 功能描述: 校验数据矩阵数据完整性
     *
     * @param rowmap
     * @return boolean
     */
    public boolean rptCheckIntegrity(Map<String, Integer> rowmap) {
        boolean isIntegrity = true;
        // Every key is tested; a key mapped to null counts as missing, and each missing key adds
        // its own message instead of stopping at the first.
        if (rowmap.get("TITLE") == null) {
            setIntegrityErrorInfo("完整性校验错误，缺少行：TITLE");
            isIntegrity = false;
        }
        if (rowmap.get("TABTYPE") == null) {
            setIntegrityErrorInfo("完整性校验错误，缺少行：TABTYPE");
            isIntegrity = false;
        }
        if (rowmap.get("HEAD") == null) {
            setIntegrityErrorInfo("完整性校验错误，缺少行：HEAD");
            isIntegrity = false;
        }
        if (rowmap.get("DATA_DESC") == null) {
            setIntegrityErrorInfo("完整性校验错误，缺少行：DATA_DESC");
            isIntegrity = false;
        }
        if (rowmap.get("QUERYCOND") == null) {
            setIntegrityErrorInfo("完整性校验错误，缺少行：QUERYCOND");
            isIntegrity = false;
        }
        if (rowmap.get("LISTFORMAT") == null) {
            setIntegrityErrorInfo("完整性校验错误，缺少行：LISTFORMAT");
            isIntegrity = false;
        }
        if (rowmap.get("SUM") == null) {
            setIntegrityErrorInfo("完整性校验错误，缺少行：SUM");
            isIntegrity = false;
        }
        if (rowmap.get("ORDER") == null) {
            setIntegrityErrorInfo("完整性校验错误，缺少行：ORDER");
            isIntegrity = false;
        }
        if (rowmap.get("AHERF_INFO") == null) {
            setIntegrityErrorInfo("完整性校验错误，缺少行：AHERF_INFO");
            isIntegrity = false;
        }
        if (rowmap.get("QUAL_RULE") == null) {
            setIntegrityErrorInfo("完整性校验错误，缺少行：QUAL_RULE");
            isIntegrity = false;
        }
        if (rowmap.get("BALA_RULE") == null) {
            setIntegrityErrorInfo("完整性校验错误，缺少行：BALA_RULE");
            isIntegrity = false;
        }
        if (rowmap.get("DATA") == null) {
            setIntegrityErrorInfo("完整性校验错误，缺少行：DATA");
            isIntegrity = false;
        }
        if (rowmap.get("TAB") == null) {
            setIntegrityErrorInfo("完整性校验错误，缺少行：TAB");
            isIntegrity = false;
        }
        if (rowmap.get("GROUP") == null) {
            setIntegrityErrorInfo("完整性校验错误，缺少行：GROUP");
            isIntegrity = false;
        }
        if (rowmap.get("DATAVW") == null) {
            setIntegrityErrorInfo("完整性校验错误，缺少行：DATAVW");
            isIntegrity = false;
        }
        // False when at least one of the 15 required keys is absent.
        return isIntegrity;
    }

    public void setIntegrityErrorInfo(String errorInfo) {
        // Unlike setErrorInfo, no location or prefix is added: the message is taken as given.
        String error = "";
        if (errinfo.getErrorinfo() != null && !errinfo.getErrorinfo().equals("")) {
            // Integrity messages are joined with an ASCII ';', while located messages use the
            // full-width '；'.
            error = errinfo.getErrorinfo() + ";" + errorInfo;
        } else {
            error = errorInfo;
        }
        errinfo.setErrorinfo(error);
        errinfo.setCheckpass(false);
    }


}
