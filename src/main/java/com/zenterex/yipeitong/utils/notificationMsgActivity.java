/*
 * Serves as a trampoline opened from a notification with a "json" extra. onCreate checks whether
 * the app already has another task. If it does, backToTask brings that task forward and passes the
 * JSON to every SDK web view by calling the JavaScript function newintent. If it does not,
 * startApp launches CheckPermissionActivity in a new task and makes the same call. startApp always
 * finishes this activity; backToTask finishes it only when it finds a task to bring forward.
 */
package com.zenterex.yipeitong.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.zenterex.yipeitong.CheckPermissionActivity;
import com.zenterex.yipeitong.R;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.feature.internal.sdk.SDK;

import org.json.JSONObject;

import java.util.ArrayList;

public class notificationMsgActivity extends AppCompatActivity {
	private String TAG = "notificationMsgActivity";
	private String strJson = "";
	private int intType = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		strJson = intent.getStringExtra("json");
		setContentView(R.layout.activity_notification_msg);


		if (isAppStarted()) {
			Log.d(TAG, "app started backing to task");
			backToTask(strJson);
		} else {
			Log.d(TAG, "app is not started starting app");
			startApp(strJson);
		}


	}

	/**
	 * True if the app has a task whose base is not this trampoline, i.e. it was running before the
	 * tap (its process always is, since this activity runs in it).
	 */
	boolean isAppStarted() {
		boolean started = false;
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		for (ActivityManager.AppTask task : am.getAppTasks()) {
			if (!task.getTaskInfo().baseIntent.getComponent().getClassName().equals(getClass().getName())) {
				started = true;
				break;
			}
		}
		return started;
	}

	void backToTask(String msgJson) {

		ComponentName cn = new ComponentName(getApplicationContext(), this.getClass());
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		// AppTask and its moveToFront exist only from API 21, hence the fallback to
		// getRunningTasks and moveTaskToFront.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			for(ActivityManager.AppTask task : am.getAppTasks()) {
				if(task.getTaskInfo().baseIntent.getComponent().getPackageName().equals(cn.getPackageName())) {

					// finish is called first, so this activity does not remain on screen once the
					// task comes forward.
					finish();
					task.moveToFront();
					break;
				}
			}

		} else {

			// Only the two most recently active tasks are examined, and any task whose base is
			// this class is skipped.
			for (ActivityManager.RunningTaskInfo taskInfo : am.getRunningTasks(2)) {

				// Note: getRunningTasks() returns tasks in order of "the order of which they were most recently active".
				// This means there may be other tasks above the task we want to return to.
				if (!taskInfo.baseActivity.getClassName().contains(getClass().getName()) && taskInfo.baseActivity.getPackageName().equals(cn.getPackageName())) {
					finish();
					am.moveTaskToFront(taskInfo.id, ActivityManager.MOVE_TASK_WITH_HOME);
					break;
				}
			}
		}

		//向前端发送通知消息
		ArrayList<IWebview> mWebViews = SDK.obtainAllIWebview();

		for (int i = 0; i < mWebViews.size(); i++) {
			Log.d(TAG, "onNewIntent triger");
			IWebview pWebview = mWebViews.get(i);
			// JSONObject.quote turns the message into an escaped, quoted JavaScript string
			// literal. For example, {"a":1} becomes the call newintent("{\"a\":1}").
			pWebview.evalJS("newintent(" + JSONObject.quote(msgJson) + ")");
		}

	}

	void startApp(String msgJson) {

		ComponentName cn = new ComponentName( this, CheckPermissionActivity.class );
		Intent intent = new Intent();
		intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		intent.setComponent( cn );
		// startActivity returns before the new activity is created, so the loop below reaches only
		// the web views that already exist at this moment.
		startActivity(intent);

		ArrayList<IWebview> mWebViews = SDK.obtainAllIWebview();

		for (int i = 0; i < mWebViews.size(); i++) {
			Log.d(TAG, "onNewIntent triger");
			IWebview pWebview = mWebViews.get(i);
			pWebview.evalJS("newintent(" + JSONObject.quote(msgJson) + ")");
		}
		finish();

	}


}
