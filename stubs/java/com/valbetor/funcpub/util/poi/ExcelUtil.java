package com.valbetor.funcpub.util.poi;

import com.valbetor.jraf.util.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

/**
 * 平台 funcpub ExcelUtil 的替身（stand-in）：由 WEB-INF/config/excel 下的命名模板生成一个新文件，
 * 返回其路径。本模块只以空数据调用它（下载空白模板），故新文件即模板的副本。
 */
public class ExcelUtil {
	@SuppressWarnings("rawtypes")
	public static String exportExcelWithObject(List list, Map params, String template, String name) throws Exception {
		File source = new File(FileUtil.getContextRealPath() + File.separator + "WEB-INF" + File.separator + "config"
				+ File.separator + "excel" + File.separator + template + ".xlsx");
		File target = File.createTempFile(name, ".xlsx");
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return target.getAbsolutePath();
	}
}
