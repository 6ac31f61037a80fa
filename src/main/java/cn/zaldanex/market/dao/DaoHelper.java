/*
 * Wraps each remote service call in a static method that builds a fresh string map of request
 * arguments, tags it through addCommonArgs and hands it to a JSONHandler typed to the expected
 * model, which returns a list. Methods that return lists pass that list back as it is. Single-item
 * lookups take its first element or null. The three write calls (addMobileInfo, updateClientState,
 * addUserDownloadFile) read the first Status in the reply to report success. Nothing is kept
 * between calls, so the methods can be called in any order.
 */
package cn.zaldanex.market.dao;

import cn.zaldanex.market.json.JSONHandler;
import cn.zaldanex.market.models.GCategoryInfo;
import cn.zaldanex.market.models.GoodsInfo;
import cn.zaldanex.market.models.MobileInfo;
import cn.zaldanex.market.models.SoftVersion;
import cn.zaldanex.market.models.SpecialInfo;
import cn.zaldanex.market.models.Status;
import cn.zaldanex.market.models.UploadFile;
import cn.zaldanex.market.util.Constants;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

/**
 * 调用服务接口，并返回结果
 */
public class DaoHelper {

  /**
   * 获取最新的版本号
   * @return
   */
  public static SoftVersion getLastSoftVersion() {
    // Every method starts from a new map, so arguments from one call never carry over into
    // another.
    HashMap<String, String> args = new HashMap<String, String>();
    addCommonArgs(args, Constants.METHOD_GETSOFTVERSION);
    JSONHandler<SoftVersion> json = new JSONHandler<SoftVersion>(SoftVersion.class);
    List<SoftVersion> soft_version_list = json.getList(Constants.METHOD_GETSOFTVERSION, args);
    
    // Only the first element is used, and a null or empty list gives null, so callers must check
    // for null.
    return soft_version_list == null || soft_version_list.size() == 0 ? null : soft_version_list.get(0);
  }
 
  /**
   * Every request carries app=Goods plus an act naming the service call. In each method here the
   * act value equals the name later passed to getList, so pass the same METHOD_ constant to both
   * when adding a call.
   */
  private static void addCommonArgs(HashMap<String, String> args, String act_value) {
    args.put("app", "Goods");
    args.put("act", act_value);
  }

  /**
   * Sends goods_id and belong unencoded and returns whatever list the handler gives back, without
   * the first-or-null check that the single-item lookups apply.
   */
  public static List<UploadFile> getUploadFile(String goods_id,String belong){
    HashMap<String, String> args = new HashMap<String, String>();
    addCommonArgs(args,Constants.METHOD_GETUPLOADFILE);
    args.put("goods_id", goods_id);
    args.put("belong", belong);
    JSONHandler<UploadFile> json = new JSONHandler<UploadFile>(UploadFile.class);
    return json.getList(Constants.METHOD_GETUPLOADFILE,args);
  }

  /**
   * 获取某个类别的所有应用
   * @param cate_id
   * @param begin_index 当前起始条数
   * @param count 每次请求条数
   * @return
   */
  public static List<GoodsInfo> GetGoodsByCateId(String cate_id, int begin_index, int count) {
    HashMap<String, String> args = new HashMap<String, String>();
    addCommonArgs(args, Constants.METHOD_GETGOODS);
    args.put("cate_id", cate_id);
    // Paging values are sent as decimal text, so begin_index 40 with count 20 sends "40" and "20".
    args.put("begin_index", String.valueOf(begin_index));
    args.put("count", String.valueOf(count));
    JSONHandler<GoodsInfo> json = new JSONHandler<GoodsInfo>(GoodsInfo.class);
    return json.getList(Constants.METHOD_GETGOODS, args);
  }

  /**
   * 获取某个类别的排行榜
   * @param cate_id 
   * @param rank_type 
   * @param begin_index 当前起始条数
   * @param count 每次请求条数
   * @return
   */
  public static List<GoodsInfo> GetGoodsByRank(String cate_id, String rank_type, String goods_name, int begin_index, int count) {
    HashMap<String, String> args = new HashMap<String, String>();
    addCommonArgs(args, Constants.METHOD_GETGOODSBYRANK);
    args.put("cate_id", cate_id);
    args.put("rank_type", rank_type);
    // Only goods_name is URL-encoded here, as UTF-8, so "my app" becomes "my+app". A null name is
    // put as a null value. If encoding threw, the exception is swallowed and the goods_name key is
    // left out.
    try {
      args.put("goods_name", goods_name == null ? null : URLEncoder.encode(goods_name, "UTF-8"));
    } catch (Exception e) {}
    args.put("begin_index", String.valueOf(begin_index));
    args.put("count", String.valueOf(count));
    JSONHandler<GoodsInfo> json = new JSONHandler<GoodsInfo>(GoodsInfo.class);
    return json.getList(Constants.METHOD_GETGOODSBYRANK, args);
  }

  /**
   * 获取某个类别的推荐应用
   * @param cate_id 
   * @param begin_index 当前起始条数
   * @param count 每次请求条数
   * @return
   */
  public static List<GoodsInfo> GetRecommendGoods(String cate_id, int begin_index, int count) {
    HashMap<String, String> args = new HashMap<String, String>();
    addCommonArgs(args, Constants.METHOD_GETRECOMMENDGOODS);
    args.put("cate_id", cate_id);
    args.put("begin_index", String.valueOf(begin_index));
    args.put("count", String.valueOf(count));
    JSONHandler<GoodsInfo> json = new JSONHandler<GoodsInfo>(GoodsInfo.class);
    return json.getList(Constants.METHOD_GETRECOMMENDGOODS, args);
  }

  /**
   * 获取精选应用
   * @return
   */
  public static List<GoodsInfo> GetTop4Special() {
    HashMap<String, String> args = new HashMap<String, String>();
    addCommonArgs(args, Constants.METHOD_MYGETSPECIALBY);
    // The method takes no paging parameters, so the request is fixed at four items starting from
    // index 0.
    args.put("begin_index", "0");
    args.put("count", "4");
    JSONHandler<GoodsInfo> json = new JSONHandler<GoodsInfo>(GoodsInfo.class);
    return json.getList(Constants.METHOD_MYGETSPECIALBY, args);
  }

  /**
   * 获取应用的详情
   * @param goodsId
   * @return
   */
  public static GoodsInfo GetGoodsById(String goodsId) {
    HashMap<String, String> args = new HashMap<String, String>();
    addCommonArgs(args, Constants.METHOD_GETGOODSBYID);
    args.put("goods_id", goodsId);
    JSONHandler<GoodsInfo> json = new JSONHandler<GoodsInfo>(GoodsInfo.class);
    List<GoodsInfo> goods_list = json.getList(Constants.METHOD_GETGOODSBYID, args);
    // Same first-or-null rule as getLastSoftVersion.
    return goods_list == null || goods_list.size() == 0 ? null : goods_list.get(0);
  }

  /**
   * 获取某个父类别下的子目录
   * @param parent_cate_id
   * @return
   */
  public static List<GCategoryInfo> GetCatalogById(String parent_cate_id) {
    HashMap<String, String> args = new HashMap<String, String>();
    addCommonArgs(args, Constants.METHOD_GETGCATEGORY);
    // The parent id goes under the key cate_id, the same key the goods queries use for a category.
    args.put("cate_id", parent_cate_id);
    JSONHandler<GCategoryInfo> json = new JSONHandler<GCategoryInfo>(GCategoryInfo.class);
    return json.getList(Constants.METHOD_GETGCATEGORY, args);
  }

  /**
   * 添加移动设备用户信息到数据库
   * @param info
   * @return
   */
  public static boolean addMobileInfo(MobileInfo info) {
    HashMap<String, String> args = new HashMap<String, String>();
    addCommonArgs(args, Constants.METHOD_ADDMOBILEINFORMATION);
    args.put("imei_id", info.imei);
    // The free-text fields are URL-encoded, using the platform default charset. The other fields
    // are sent as stored. A null version makes encode throw.
    args.put("iandroid_id", URLEncoder.encode(info.iandroid_id));
    // andriond_version is sent under the sdk_version key.
    args.put("sdk_version", URLEncoder.encode(info.andriond_version));
    args.put("state", info.state);
    // mobile_number goes under serial_number. Unlike the two encoded fields above, a null value is
    // allowed here and is put as null.
    args.put("serial_number", info.mobile_number == null ? null : URLEncoder.encode(info.mobile_number));
    args.put("company", info.company);
    JSONHandler<Status> json = new JSONHandler<Status>(Status.class);
    List<Status> result_list = json.getList(Constants.METHOD_ADDMOBILEINFORMATION, args);
    // Success means a non-empty reply whose first Status result is anything but "0". A result of
    // "1", "" or null counts as true, while a null or empty list counts as false.
    return result_list == null || result_list.size() == 0 ? false : !"0".equals(result_list.get(0).result);
  }

  /**
   * 更新用户状态
   * @param imei
   * @param state
   * @return
   */
  public static boolean updateClientState(String imei, String state) {
    HashMap<String, String> args = new HashMap<String, String>();
    addCommonArgs(args, Constants.METHOD_UPDATEMOBILEINFORMATION);
    args.put("imei_id", imei);
    args.put("state", state);
    JSONHandler<Status> json = new JSONHandler<Status>(Status.class);
    List<Status> result_list = json.getList(Constants.METHOD_UPDATEMOBILEINFORMATION, args);
    // Same success rule as addMobileInfo.
    return result_list == null || result_list.size() == 0 ? false : !"0".equals(result_list.get(0).result);
  }

  /**
   * 获取精选专题列表
   * @return List<SpecialInfo>
   */
  public static List<SpecialInfo> getSpecialList() {
    HashMap<String, String> args = new HashMap<String, String>();
    addCommonArgs(args, Constants.METHOD_GETSPECIAL);
    JSONHandler<SpecialInfo> json = new JSONHandler<SpecialInfo>(SpecialInfo.class);
    return json.getList(Constants.METHOD_GETSPECIAL, args);
  }

  /**
   * 获取某一特定专题的应用列表
   * @return
   */
  public static List<GoodsInfo> getSpecialGoods(String topic_id) {
    HashMap<String, String> args = new HashMap<String, String>();
    addCommonArgs(args, Constants.METHOD_GETSPECIALGOODS);
    args.put("topic_id", topic_id);
    JSONHandler<GoodsInfo> json = new JSONHandler<GoodsInfo>(GoodsInfo.class);
    return json.getList(Constants.METHOD_GETSPECIALGOODS, args);
  }

  /**
   * 添加用户下载记录信息到数据库
   * @param imei_id
   * @param good_id
   * @param goods_name
   * @param rank_type
   * @return
   */
  public static boolean addUserDownloadFile(String imei_id, String good_id, String goods_name, String rank_type) {
    // Records one download with the server and reports success by the same first-Status rule as
    // addMobileInfo.
    HashMap<String, String> args = new HashMap<String, String>();
    addCommonArgs(args, Constants.METHOD_ADD_USERDOWNLOADFILE);
    args.put("imei_id", imei_id);
    args.put("goods_id", good_id);
    // goods_name must not be null, because encode throws on null. company is always the channel id.
    args.put("goods_name", URLEncoder.encode(goods_name));
    args.put("rank_type", rank_type);
    args.put("company", Constants.CHANNEL_ID);
    JSONHandler<Status> json = new JSONHandler<Status>(Status.class);
    List<Status> result_list = json.getList(Constants.METHOD_ADD_USERDOWNLOADFILE, args);
    return result_list == null || result_list.size() == 0 ? false : !"0".equals(result_list.get(0).result);
  }
}
