/*
 * Topic record with id, subject in two languages, description, summary and image path.
 */
package cn.zaldanex.market.models;

import java.io.Serializable;

public class SpecialInfo extends BaseInfo implements Serializable {
	public String topic_id;
	public String subject;
	public String eng_subject; // 标题的英文名字
	public String descript;
	public String summary;
	public String img_path;
}
