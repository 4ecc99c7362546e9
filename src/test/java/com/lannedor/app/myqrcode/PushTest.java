/*
 * Checks pushes end to end. Each test writes get_push_data.json and fires the alarm that the app
 * scheduled at start. It waits, then checks the posted notifications and what tapping them opens.
 */
package com.lannedor.app.myqrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class PushTest extends ServerCase {

	/**
	 * The prefix lacks the closing brace, so each caller appends the action members and "}".
	 * replace("true", "false") turns off both flag and sound.
	 */
	private static final String PUSH = "{flag: true, ticker: 'tick', sound: true, title: 'title', content: 'text', ";

	/** The server's next push, brought by the alarm that the start set, with time to arrive. */
	private void push(String answer, int notifications) throws Exception {
		answer("get_push_data.json", answer);
		step("alarm");
		// With a positive count, it waits up to five seconds for exactly that many notifications.
		// With 0, the condition never holds, so it always runs the full second to let an unwanted
		// push appear.
		run(notifications > 0 ? 5000 : 1000, () -> notifications > 0 && notifications().size() == notifications);
	}

	@Test
	public void alarmSetAtStartBringsThePushAsANotificationThatOpensTheWebPage() throws Exception {
		push(PUSH + "icon: '" + address + "ad.png', action_type: 'web', action_data: 'http://news/'}", 1);
		Notification notification = notifications().get(0);
		assertEquals("tick", notification.tickerText.toString());
		assertEquals("title", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("text", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(Notification.DEFAULT_SOUND, notification.defaults & Notification.DEFAULT_SOUND);
		assertTrue(notification.getLargeIcon() != null);
		step("notification");
		assertEquals("http://news/", opened.getDataString());
	}

	@Test
	public void appPushLaunchesThePackageAndANewPushReplacesTheOne() throws Exception {
		push(PUSH + "action_type: 'app', action_data: 'com.lannedor.app.myqrcode'}", 1);
		// A second push titled 'second' must replace the first rather than add to it, so the count
		// stays 1.
		answer("get_push_data.json", PUSH.replace("'title'", "'second'") + "action_type: 'app', action_data: 'com.lannedor.app.myqrcode'}");
		step("alarm");
		assertTrue(run(5000, () -> "second".equals(notifications().get(0).extras.getString(Notification.EXTRA_TITLE))));
		assertEquals(1, notifications().size());
		Activity before = top();
		step("notification");
		assertNotSame(before, top());
		assertTrue(top() instanceof MainActivity);
	}

	@Test
	public void apkPushSkipsAnInstalledPackageElseDownloadsTheApkToOpenItForInstall() throws Exception {
		answer("app.apk", "apk bytes");
		// action_data is a JSON string that holds another object. The app's own package counts as
		// installed, so that push posts nothing. not.installed posts a notification whose tap
		// opens a file in the downloads folder holding the served bytes.
		push(PUSH + "action_type: 'apk', action_data: \"{package: 'com.lannedor.app.myqrcode', url: '" + address + "app.apk'}\"}", 0);
		assertEquals(0, notifications().size());
		push(PUSH + "action_type: 'apk', action_data: \"{package: 'not.installed', url: '" + address + "app.apk'}\"}", 1);
		step("notification");
		assertEquals("application/vnd.android.package-archive", opened.getType());
		File apk = new File(opened.getData().getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "AdaWebapp/downloads"), apk.getParentFile());
		assertEquals("apk bytes", new String(Files.readAllBytes(apk.toPath())));
	}

	@Test
	public void noNotificationForFlagFalseOrAMissingMember() throws Exception {
		// Neither flag false nor a missing action_data may post a notification. Each call waits
		// its full second before the final count.
		push(PUSH.replace("true", "false") + "action_type: 'web', action_data: 'http://news/'}", 0);
		push(PUSH + "action_type: 'web'}", 0);
		assertEquals(0, notifications().size());
	}
}
