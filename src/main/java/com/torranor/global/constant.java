/*
 * Holds compile-time constants shared across the app: preference keys for the stored city and the
 * message count, server base URLs, the default city written when none is stored, and timeout
 * values.
 */
package com.torranor.global;

public class constant {
	
	/** 设置是否写日志*/
	public final static boolean DEBUG = false;
    public final static String PHONENUMBER = "0000-00000000";
	public final static String appName = "扫码团";
	public final static String[] MORE_MENUS = new String[] {"我的消息","检查新版本","分享App","意见反馈","关于我们"};


	
	/** 缓存相关 */
	public final static String INCITYID = "default_city_id";
	public final static String INCITYNAME = "default_city_name";
	public final static String INCITYLAT = "default_city_lat";
	public final static String INCITYLON = "default_city_lon";
	/**
	 * Its value is stored as a decimal string, not an int.
	 */
	public final static String MESSAGECOUNT = "message_count"; // 消息数量
	/** 支付页面 */
	public final static String API_PAYURL = "http://www.app-server.example/app2/wxpay/do/jsapi.php";
	public final static String APIROOT = "http://www.app-server.example/app2/app.php/"; //API接口
	/**
	 * Holds the same string as APIROOT.
	 */
	public final static String ROOTURL = "http://www.app-server.example/app2/app.php/"; //API接口
	public final static String ROOTIMAGE = "http://www.app-server.example/";
	public final static String API_IMAGE_WEB = "http://www.app-server.example";
	public static final String API_FILE_ROOT = "http://www.app-server.example/"; // 文件
	public static final String API_IMAGE_ROOT = "http://www.app-server.example/app2/path/"; // 文件
	
	/** Pay */
	public  static final String APIROOT_PAY = "http://www.app-server.example/app2/appPay.php/";
	/** common */
	public  static final String APIROOT_COMMON = "http://www.app-server.example/app2/appCommon.php/";
	
	/** 默认城市 **/
	public final static String DEFAULTCITYNAME = "温岭";
	public final static String DEFAULTCITYID = "1001";
	public final static String DEFAULTCITYLAT = "28.35651";
	public final static String DEFAULTCITYLON = "121.376766";
	
	
	/**常量  */
	public final static int connectOut = 12000;  //链接超时
	public final static int getOut = 60000;      //请求超时
	public final static int timeOut = 12000;      //请求超时

  
	
}
