/*
 * Loading flag and failure counter inherited by item models.
 */
package cn.zaldanex.market.models;

public class BaseInfo {
	public boolean loading; // 是否正在加载
	public int load_fail_count; // 加载失败的次数
}
