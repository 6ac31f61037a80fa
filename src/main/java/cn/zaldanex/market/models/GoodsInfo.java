package cn.zaldanex.market.models;

import java.io.Serializable;

public class GoodsInfo extends BaseInfo implements Serializable {
	private static final long serialVersionUID = 4075418749004064923L;
	
	public String goods_id; // 生成ID
	public String goods_name; // 名称
	public String package_name; // 包名
	public String file_size; // 文件大小
	public String price; // 价格
	public String description; // 简介
	public String version; // 版本
	public String brand; // 品牌
	public String add_time; // 添加时间
	public String last_update; // 更新时间
	public String default_image; // 应用图标
	public String numbers; // 累计下载量
	public String downs; // 日下载量
	public String commentsid;// 评论数
	public String user_name; // 卖家
	public String email; // 邮箱
	
}
