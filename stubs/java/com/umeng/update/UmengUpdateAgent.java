// Stand-in for the update service's UmengUpdateAgent (not served): finds no update.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	public static void update(Context context) {
	}
}
