/*
 * Download record for one goods item: its identity, icon, local file path, status, progress, and
 * resume offset against total bytes.
 */
package cn.zaldanex.market.models;

import java.io.Serializable;

public class DownloadInfo extends BaseInfo implements Serializable {
	public String goods_id;
	public String goods_name;
	public String package_name;
	public String icon;
	public String filePath;
	public String status;
	public int progress;
 

	// 断点，最后一次下载记录所保存的偏移
	public int byte_offset;
	// 总字节数
	public int byte_total;
}
