/*
 * Hosts the app's four tabs and handles leaving the app: the back key asks for confirmation
 * instead of closing, and destroying this activity resets the app image cache and starts
 * ExitAppService with its exit action. Home and category open ActivityStack with the class name of
 * a screen as an extra, while search and manage open their activities directly. The options menu
 * offers an about dialog and feedback.
 */
package cn.zaldanex.market;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TabHost;

import cn.zaldanex.market.cache.CacheManager;
import cn.zaldanex.market.dialog.AlterDialog_About;
import cn.zaldanex.market.service.ExitAppService;
import cn.zaldanex.market.util.Constants;

import com.mobclick.android.MobclickAgent;

public class MainPage extends BaseTabActivity {
	private static final int EXIT_DIALOG = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_page);
		MobclickAgent.onError(this);
		TabHost tabHost = getTabHost();

		addTab(tabHost, "home", getString(R.string.tab_home), R.drawable.home,
				getIntent(ActivityStack.class, Index.class.getName()));
		addTab(tabHost, "category", getString(R.string.tab_category), R.drawable.category,
				getIntent(ActivityStack.class, Category.class.getName()));
		addTab(tabHost, "search", getString(R.string.tab_search), R.drawable.search,
				getIntent(Search.class));
		addTab(tabHost, "manage", getString(R.string.tab_manage), R.drawable.mgmt,
				getIntent(Management.class));

	}

	private Intent getIntent(Class<? extends Object> c) {
		return new Intent(this, c);
	}

	/**
	 * The home and category tabs both target ActivityStack and differ only in this class-name
	 * extra.
	 */
	private Intent getIntent(Class<? extends Object> c, String className) {
		Intent it = new Intent(this, c);
		it.putExtra(Constants.EXTRA_CLASS_NAME, className);
		return it;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true; other ids go to the superclass.
		switch (item.getItemId()) {
		case R.id.menu_about:
			AlterDialog_About dialog = new AlterDialog_About(this);
			dialog.BulidDialog().show();
			break;
		case R.id.menu_feedback:
			MobclickAgent.openFeedbackActivity(this);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here so it never closes the tab host directly; only the dialog's yes
		// button calls finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(EXIT_DIALOG);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Also runs after the exit dialog's finish, so confirming exit resets the cache and starts
		// the exit service.
		super.onDestroy();
		CacheManager cm = getApp().getCacheManager();
		cm.resetAppImageCache();
		executeExitApp();
	}

	private void executeExitApp() {
		Intent exitIntent = new Intent(this, ExitAppService.class);
		exitIntent.setAction(ExitAppService.EXIT_APP_ACTION);
		startService(exitIntent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// showDialog builds each id's dialog once through this method and reuses it; unknown ids
		// yield null.
		switch (id) {
		case EXIT_DIALOG:
			dialog = createExitDialog();
			break;
		}
		return dialog;
	}

	private Dialog createExitDialog() {
		Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.tips)
				.setMessage(R.string.isexit)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setNegativeButton(R.string.no, null).create();
		return dialog;
	}

}
