/*
 * Builds the About dialog: the constructor reads the installed versionName, formats it into the
 * about text, inflates a layout that shows that text, and loads the title. BulidDialog then wraps
 * the prepared title and view in an AlertDialog.
 */
package cn.zaldanex.market.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.zaldanex.market.R;

public class AlterDialog_About {
	
	private Context context;
	private View layout;
	private TextView text_content;
	private String title, content;

	public AlterDialog_About(Context context) {
		this.context = context;
		// SetContent must run before GetView, because GetView copies content into the TextView; in
		// the other order the shown text would be null.
		SetContent();
		layout = GetView();
		title = context.getString(R.string.Dialog_About);
	}
	
	private void SetContent() {
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		content = context.getString(R.string.Dialog_About_Content, version);
	}
	
	public AlertDialog BulidDialog() {
		return new AlertDialog.Builder(context)
			.setTitle(title)
			.setView(layout)
			.create();
	}

	private View GetView() {
		View layout = LayoutInflater.from(context).inflate(R.layout.alterdialog_about, null);
		
		text_content = (TextView) layout.findViewById(R.id.text_content);
		text_content.setText(content);
		
		return layout;
	}
	
}
