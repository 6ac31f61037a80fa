/*
 * Base adapter that keeps its rows in an in-memory list, which grows through add until recyle
 * empties it. Positions double as item ids, and subclasses reach the application's cache manager
 * through getCacheMgr.
 */
package cn.zaldanex.market.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import cn.zaldanex.market.MarketApplication;
import cn.zaldanex.market.cache.CacheManager;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over a growing list of items; rows reach the app's image cache through cm.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

	protected CacheManager cm;
	private List<T> list = new ArrayList<T>();

	/**
	 * Appends after the existing rows; pass notify false to batch several adds and refresh once.
	 */
	public void add(List<T> items, boolean notify) {
		list.addAll(items);
		if (notify) {
			notifyDataSetChanged();
		}
	}

	public void recyle() {
		list.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public T getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	protected CacheManager getCacheMgr(Context context) {
		// Requires the application object to be a MarketApplication, or the cast throws.
		return ((MarketApplication) context.getApplicationContext()).getCacheManager();
	}
}
