/*
 * On each alarm broadcast, passes the receiving context to PushManager so that it fetches push
 * data.
 */
package com.miridor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// 定时获取推送数据
		PushManager.getInstance(context).getPushData(context);
	}
}
