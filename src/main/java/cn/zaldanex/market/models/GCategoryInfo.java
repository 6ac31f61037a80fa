/*
 * Category record with id, name, description, icon path, parent id and leaf flag, all strings.
 */
package cn.zaldanex.market.models;

import java.io.Serializable;

public class GCategoryInfo extends BaseInfo implements Serializable {
	
	public String cate_id;
	public String cate_name;
	public String cate_desc;
	public String iconPath;
	public String parent_id;
	public String isLeaf;
	
}
