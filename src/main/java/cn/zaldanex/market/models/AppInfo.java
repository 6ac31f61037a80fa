/*
 * Holds an installed app's name, package, version code and name, and icon, as a Serializable
 * model.
 */
package cn.zaldanex.market.models;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class AppInfo implements Serializable {
	private static final long serialVersionUID = 7705680418095157326L;
	
	public int versionCode; // 版本代码
	public String name; // 应用名称
	public String packageName; // 包名
	public String versionName;
	public Drawable appIcon;
}
