/*
 * Shared constants: server base addresses, remote method names, category and rank keys, Intent
 * extra keys, client and download states kept as strings, download error codes and Handler message
 * ids. The download folder is a fixed external-storage path that HttpUtil.getFileByUrl writes into
 * when an SD card is present. Several string groups reuse the same values, e.g. "2" means both a
 * download count and a finished download, so compare a value only with constants of its own group.
 */
package cn.zaldanex.market.util;

public class Constants {
	
	/**
	 * Tag for log output.
	 */
	public static final String LOGTAG = "IAndroid";
	
	/**
	 * Two base addresses kept apart from the data service entry point below; nothing in this class
	 * ties a request to either one.
	 */
	public static final String ServiceServerUrl = "http://old.appmarket.example:9999/";
	public static final String WebServerUrl = "http://www.appmarket.example/";
	
	/**
	 * Entry point of the data service.
	 */
	public static final String DATA_SERVICE_URL = "http://client.appmarket.example/index.php";
	//添加信息
	public static final String METHOD_ADDMOBILEINFORMATION = "AddMobileInformation";
	
	//更新已安装信息
	public static final String METHOD_UPDATEMOBILEINFORMATION = "UpdateMobileInformation";
	
	/**
	 * Remote method identifiers; some carry a "My" prefix and others don't, so copy them exactly
	 * rather than building them from a pattern.
	 */
	public static final String METHOD_GETSPECIALGOODS = "MyGetSpecialGoods";
	
	public static final String METHOD_GETGOODSBYRANK = "MyGetGoodsByRank";
	
	public static final String METHOD_GETGCATEGORY = "GetGCategory";
	
	public static final String METHOD_GETRECOMMENDGOODS = "MyGetRecommendGoods";
	
	public static final String METHOD_GETGOODS = "MyGetGoods";
	
	public static final String METHOD_GETGOODSBYID = "MyGetGoodsById";
	
	public static final String METHOD_GETSPECIAL = "GetSpecial";
	
	public static final String METHOD_MYGETSPECIALBY = "MyGetSpecialby";
	
	//软件类型
	public static final String CATEGORY_SOFT = "soft";
	
	//游戏类型
	public static final String CATEGORY_GAME = "game";
	
	/**
	 * Topic key, alongside the soft, game and wallpaper category keys.
	 */
	public static final String CATEGORY_TOPIC = "topic";
	//壁纸类型
	public static final String CATEGORY_WALLPAPER = "wallpaper";
	
	//分页总数
	public static final int PAGE_ROWS = 10;
	
	/**
	 * Keys for Intent extras; a receiver finds a value only under the exact key the sender used.
	 */
	public static final String EXTRA_CATEGORY_TYPE = "category_type";
	
	public static final String EXTRA_CATEGORY_ID = "category_id";
	
	public static final String EXTRA_CATEGORY_NAME = "category_name";
	
	public static final String EXTRA_CATEGORY_PARENT_NAME = "category_parent_name";
	
	public static final String EXTRA_RANK_TYPE = "rank_type";
	
	public static final String EXTRA_DISPLAY_GALLERY = "display_gallery";
	
	public static final String EXTRA_TOPIC_ID = "topic_id";
	
	public static final String EXTRA_TOPIC_NAME = "topic_name";
	
	public static final String EXTRA_SCREENSHOT_LIST = "screenshot_list";
	
	public static final String EXTRA_POSITION = "position";
	
	public static final String EXTRA_GOODS_ID = "goods_id";
	
	//当前活动的类
	public static final String EXTRA_CLASS_NAME = "extra_class_name";
	
	/**
	 * Rank keys.
	 */
	public static final String RANK_DOWNS = "downs";
	
	public static final String RANK_ADD_TIME = "add_time";
	
	//客户端状态
	public static final String STATE_ONLINE = "1";
	
	/**
	 * Client state is sent as the strings "1" and "0", not as booleans.
	 */
	public static final String STATE_OFFLINE = "0";
	
	//分类通道
	public static final String CHANNEL_ID = "00";
	
	/**
	 * Method name for the version query.
	 */
	public static final String METHOD_GETSOFTVERSION = "GetSoftVersion";
	
	//用户下载统计
	public static final String METHOD_ADD_USERDOWNLOADFILE = "AddUserDownloadFile";
	
	//上传文件
	public static final String METHOD_GETUPLOADFILE = "GetUpLoadFile";
	
	//下载计数
	public static final String DOWNLOADED_COUNT = "2";
	
	//初始下载计数
	public static final String START_DOWNLOAD_COUNT = "0";
	
	//下载文件夹
	public static final String downloadFolder = "/sdcard/iandroidmarket/";
	
	//已完成下载
	public static final String STATUS_DOWNLOAD_SUCCESS = "2";
	
	//下载失败
	public static final String STATUS_DOWNLOAD_FAILED = "1";
	
	//下载中
	public static final String STATUS_DOWNLOADING = "0";
	
	/**
	 * Negative codes that HttpUtil.getFileByUrl returns boxed as Integer in place of a File, so
	 * its callers tell success from these errors by the runtime type of the result.
	 */
	public static final int ERROR_NO_SPACE = -1;
	
	public static final int ERROR_FILE_NOT_FOUND = -2;
	
	//文件类型APK
	public static final String TYPE_APK_UPLOAD_FILE = "5";
	
	//文件类型截图
	public static final String TYPE_SCREENSHOTS_UPLOAD_FILE = "2";
	
	public static final String ACTION_NEW_VERSION = "Action.NewVersion";
	
	/**
	 * Handler message codes 1 to 5; each must stay unique so one handler can tell them apart.
	 */
	public static final int MSG_GALLERY_AUTO_SCROLL = 1;
	
	public static final int MSG_SHOW_TOAST = 2;
	
	public static final int MSG_DOWNLOADING = 3;
	
	public static final int MSG_DOWNLOAD_COMPLETED = 4;
	
	public static final int MSG_DOWNLOAD_CANCELED = 5;
	
}
