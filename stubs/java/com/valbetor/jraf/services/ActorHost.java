package com.valbetor.jraf.services;

import com.valbetor.jraf.db.CommonDao;
import com.valbetor.jraf.db.DBOprProxy;
import com.valbetor.jraf.security.UserAuthenticator;
import com.valbetor.jraf.util.PkgUtil;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * 平台宿主的替身（stand-in）：替平台处理一个请求，不做别的。请求为 XML：
 * <pre>
 * &lt;Request actor="类名" method="方法名" user="用户代码"&gt;
 *   &lt;PageInfo&gt;&lt;PageSize&gt;10&lt;/PageSize&gt;&lt;PageNo&gt;1&lt;/PageNo&gt;&lt;/PageInfo&gt;
 *   &lt;ReqData&gt;&lt;字段&gt;值&lt;/字段&gt;...（重复字段即列表）&lt;/ReqData&gt;
 *   &lt;Upload field="impFile" path="要上传的文件"/&gt;
 * &lt;/Request&gt;
 * </pre>
 * 上传的文件存入上传表 PCMC_UPFILE，并在 ReqData 中写为 &lt;impFile fileid=".." name=".."/&gt;；
 * 然后登录用户，创建 Actor 并设置 req、commonDao、rootSession，调用方法，返回响应。
 */
public class ActorHost {
	public static Element handle(Element request) throws Exception {
		JrafSession rootSession = JrafSession.getCurrentRootSession();
		Element reqData = request.getChild("ReqData");
		if (reqData == null) {
			reqData = new Element("ReqData");
			request.addContent(reqData);
		}
		for (Object o : request.getChildren("Upload")) {
			Element upload = (Element) o;
			File file = new File(upload.getAttributeValue("path"));
			long fileid = DBOprProxy.getNextSequenceNumber("pcmc_upfile");
			Connection conn = rootSession.getConnection();
			try {
				PreparedStatement ps = conn.prepareStatement("INSERT INTO PCMC_UPFILE (FILEID, FILENAME, FILEDATA) VALUES (?, ?, ?)");
				ps.setLong(1, fileid);
				ps.setString(2, file.getName());
				ps.setBytes(3, Files.readAllBytes(file.toPath()));
				ps.executeUpdate();
			} finally {
				conn.close();
			}
			reqData.addContent(new Element(upload.getAttributeValue("field")).setAttribute("fileid", String.valueOf(fileid))
					.setAttribute("name", file.getName()));
		}
		UserAuthenticator auth = UserAuthenticator.signIn(request.getAttributeValue("user"));
		Actor actor = (Actor) Class.forName(request.getAttributeValue("actor")).newInstance();
		actor.req = new PkgUtil(request, auth.getUser());
		actor.commonDao = new CommonDao(rootSession);
		actor.rootSession = rootSession;
		actor.getClass().getMethod(request.getAttributeValue("method")).invoke(actor);
		return actor.req.getResponse();
	}

	/** 参数为请求文件；打印响应 XML，以及每个响应文件的路径与下载名。 */
	public static void main(String[] args) throws Exception {
		Element response = handle(new SAXBuilder().build(new File(args[0])).getRootElement());
		System.out.println(new XMLOutputter(Format.getPrettyFormat()).outputString(response));
		for (Object o : response.getChildren("File")) {
			Element file = (Element) o;
			System.out.println("文件: " + file.getAttributeValue("path") + " 下载名: " + file.getAttributeValue("name"));
		}
	}
}
