/*
 * Single-field model carrying a result string.
 */
package cn.zaldanex.market.models;

public class Status {
	public String result;
	
}
