/*
 * Holds SDK constants: push registration status codes and server and web addresses, which the
 * system properties appc.store, appc.api and appc.web can override. Endpoint strings are built
 * from _API and _WEB once, when the class loads, so reassigning _API or _WEB later does not change
 * them.
 */
package net.dravivan.sdk;

public final class Const {

	public static final String SDK_VERSION = "2.0.1";
	
	static final String PLATFORM = "android";
	
	static final String GCM_STATUS_NOT_REGIST = "0";
	/**
	 * AppC.PUSH.isRegist compares the stored status with this value.
	 */
	static final String GCM_STATUS_REGIST = "1";
	
	static final String WEB_ITEM_STORE = System.getProperty("appc.store", "https://webview-host.example/webview/ip/builderv21/");
	
	static String _API = System.getProperty("appc.api", "https://api-gw.sdk-host.example/sdk");
	static String _WEB = System.getProperty("appc.web", "https://contents.sdk-host.example");
	static final String API_INIT = _API + "/init/launch";
	
	static final String API_ITEMS_INIT = _API + "/items";
	static final String API_ITEMS_SYNC = _API + "/items/sync";
	static final String API_ITEMS_LOG = _API + "/items/log";
	
	static final String API_PUSH_DEVICE = _API + "/push/device";
	
	/**
	 * Same path as API_DATAS_PUTS; DataStore reads with Http.get and writes with Http.put.
	 */
	static final String API_DATAS_GETS = _API + "/datas";
	static final String API_DATAS_PUTS = _API + "/datas";
	static final String WEB_RECOVER_GENERATE = _WEB + "/page/sdk/recover/generate/index.html";
	static final String WEB_RECOVER_RESTORE = _WEB + "/page/sdk/recover/restore/index.html";
	
	
	static final String API_RECOVER_IS_RESTORED = _API + "/recover/isRestored";
}
