package cn.zaldanex.market.models;

import java.io.Serializable;

public class UploadFile extends BaseInfo implements Serializable {
	public String file_id; // 唯一标记
	public String store_id; // 产品所属的store id
	public String item_id;
	public String file_type; // 文件名的后缀名
	public String file_name; // 文件名
	public String file_size; // 文件大小
	public String file_path; // 链接
	public String add_time; // 添加时间
	public String belong;  // 具体属哪儿个功能
}
