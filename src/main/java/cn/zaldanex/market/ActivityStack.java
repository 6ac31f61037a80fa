/*
 * Hosts child activities inside one group window and keeps a stack of their ids, so screens can be
 * opened and closed in place without leaving the host. On create it starts the activity whose
 * class name arrives in the launching intent's extra, and that becomes the root. push starts an
 * activity and shows its window. pop destroys the top activity and restarts the one below it under
 * its own id. The back key pops, and at the root it is passed on to the parent activity.
 */
package cn.zaldanex.market;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import cn.zaldanex.market.util.Constants;

import java.util.Stack;

public class ActivityStack extends ActivityGroup {
	/**
	 * Ids in start order; the top is the activity whose window is currently shown.
	 */
	private Stack<String> stack = new Stack<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String className = getIntent().getStringExtra(Constants.EXTRA_CLASS_NAME);
		Intent newIt = new Intent();
		newIt.setClassName(this, className);
		push(className, newIt);
	}
	
	@Override
	public void finishFromChild(Activity child) {
		pop();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// The size is read before pop because pop changes it; a size of 1 means pop did
			// nothing and the root is showing.
			int currACStackSize = stack.size();
			pop();
			if(currACStackSize == 1) {
				flag = this.getParent().onKeyDown(keyCode, event);
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	public void push(String id, Intent intent) {
		// An id is pushed only when the manager returns a window, so a failed start leaves the
		// stack unchanged.
		Window window = this.getLocalActivityManager().startActivity(id, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		if (window != null) {
			stack.push(id);
			this.setContentView(window.getDecorView());
		}
	}
	
	public void pop() {
		// The root entry is never removed, and an empty stack is left alone, so the host always
		// keeps some content.
		if(stack.size() != 1) {
			LocalActivityManager manager = this.getLocalActivityManager();
			
			if (stack.size() > 0) {
				manager.destroyActivity(stack.pop(), true);
				String lastId = stack.peek();
				// The activity below is started again under its id with the intent it was first
				// started with, and its window replaces the destroyed one's.
				Intent lastIntent = manager.getActivity(lastId).getIntent();
				Window newWindow = manager.startActivity(lastId, lastIntent);
				this.setContentView(newWindow.getDecorView());
			}
		}
	}
}
