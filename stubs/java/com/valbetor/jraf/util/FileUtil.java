package com.valbetor.jraf.util;

import java.io.File;

/**
 * 平台 FileUtil 的替身（stand-in）：Web 应用根目录（含 WEB-INF），取系统属性 sunrpt.webroot
 * 或环境变量 SUNRPT_WEBROOT，默认 src/main/webapp。
 */
public class FileUtil {
	public static String getContextRealPath() {
		String root = System.getProperty("sunrpt.webroot", System.getenv("SUNRPT_WEBROOT"));
		return new File(root == null ? "src/main/webapp" : root).getAbsolutePath();
	}
}
