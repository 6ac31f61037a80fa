package cn.zaldanex.market.models;

public class MobileInfo {
	public String imei; // 手机唯一识别号码
	public String andriond_version; // 并以“/”为分隔符
	public String iandroid_id; // 手机生产厂家
	public String mobile_number; // 联系电话号码
	public String state; // 登入(在线-1 离线-0)
	public String company; // 所属机构编号
	
}
