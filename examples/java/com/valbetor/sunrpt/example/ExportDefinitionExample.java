/*
 * Builds a queryReport request for one report and runs it in-process through ActorHost. It then
 * splits the returned RspData into base info, property records and header records and passes them
 * to ExportReport.beginExport. The response given to beginExport is a proxy whose output stream
 * writes into a local file, so whatever beginExport writes to the response ends up in that file.
 * main takes the rptuid and the output path from its first two arguments.
 */
package com.valbetor.sunrpt.example;

import com.valbetor.jraf.services.ActorHost;
import com.valbetor.sunrpt.report.ExportReport;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Element;

/**
 * 示例调用方：ExportReport.beginExport 在本模块中没有调用方，这里替调用方做它那一份：
 * 经宿主用 queryReport 取报表定义，把定义交给 beginExport，响应的输出写入文件。
 * 运行：mvn -q compile exec:java -Dexec.mainClass=com.valbetor.sunrpt.example.ExportDefinitionExample -Dexec.args="rptuid 输出文件.xlsx"
 */
public class ExportDefinitionExample {

	public static void main(String[] args) throws Exception {
		// Fewer than two arguments makes the array access throw ArrayIndexOutOfBoundsException.
		File file = export(args[0], new File(args[1]));
		System.out.println("文件: " + file.getAbsolutePath());
	}

	/** 把报表 rptuid 的定义按模板格式导出到 file。 */
	@SuppressWarnings("unchecked")
	public static File export(String rptuid, File file) throws Exception {
		// The actor class and method go in attributes, and the rptuid goes in a child of ReqData.
		Element request = new Element("Request").setAttribute("actor", "com.valbetor.sunrpt.report.ReprotAction")
				.setAttribute("method", "queryReport").setAttribute("user", "admin")
				.addContent(new Element("ReqData").addContent(new Element("rptuid").setText(rptuid)));
		Element data = ActorHost.handle(request).getChild("RspData");
		// beginExport takes lists, so the single base info element is wrapped in a one-element
		// list.
		List<Element> baseInfo = Collections.singletonList(data.getChild("expReportBaseInfo"));
		List<Element> properties = data.getChild("expReportPropertyList").getChildren("Record");
		List<Element> headers = data.getChild("expReportHeaderList").getChildren("Record");
		ExportReport.beginExport(rptuid, baseInfo, properties, headers, fileResponse(file));
		return file;
	}

	/** 最小的 HttpServletResponse：输出流写入文件，其余调用什么也不做。 */
	static HttpServletResponse fileResponse(File file) throws IOException {
		// Bytes held in the buffer reach the file only when close() is called on the servlet
		// stream, which closes this one; flush is not overridden and does nothing.
		final OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
		final ServletOutputStream stream = new ServletOutputStream() {
			public void write(int b) throws IOException {
				out.write(b);
			}

			public void close() throws IOException {
				out.close();
			}

			// These two methods complete the abstract ServletOutputStream; every write here is
			// blocking.
			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener listener) {
			}
		};
		return (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						// Only getOutputStream is answered. Every other response method, such as
						// setting headers or the content type, returns null and has no effect.
						return "getOutputStream".equals(method.getName()) ? stream : null;
					}
				});
	}
}
