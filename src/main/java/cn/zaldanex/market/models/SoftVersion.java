/*
 * Latest release record; CheckUpdateService parses version as a float and forwards path,
 * description, size.
 */
package cn.zaldanex.market.models;

import java.io.Serializable;

public class SoftVersion implements Serializable {
	public String version; // 版本信息
	public String path; // 链接地址
	public String size; // 文件大小
	public String updateTime; // 更新时间
	public String description;// 版本描述

}
