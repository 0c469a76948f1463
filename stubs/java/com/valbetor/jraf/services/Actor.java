package com.valbetor.jraf.services;

import com.valbetor.jraf.db.CommonDao;
import com.valbetor.jraf.util.PkgUtil;

/**
 * 平台 Actor 的替身（stand-in）：请求处理类的基类，平台（见 ActorHost）在调用方法前设置
 * 请求包 req、commonDao 与 rootSession。
 */
public class Actor {
	protected PkgUtil req;
	protected CommonDao commonDao;
	protected JrafSession rootSession;
}
