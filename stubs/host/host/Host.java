// Stand-ins for the app's host, Android itself, run by Robolectric for Start and the tests: it takes
// a user's steps and opens and closes the activities that the app starts and finishes, as Android
// would; and for the app's own server, which is not to be had: serve(folder) answers GET /<action>
// with <action>.json of the folder, any other path with the file of that name, else 404.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.miridor.utils.ServerRequest;
import com.sun.net.httpserver.HttpServer;
import com.zxing.activity.CaptureActivity;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public abstract class Host {

	protected final Context app = RuntimeEnvironment.getApplication();
	protected HttpServer server;
	protected String address;
	/** The last intent that Android opened outside the app. */
	protected Intent opened;
	private final Deque<Activity> screens = new ArrayDeque<>();
	private final Map<Activity, Runnable> resultDeliveries = new HashMap<>();

	/** Serves folder on loopback at port (0: a free one) and points the app at it. */
	protected void serve(File folder, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String name = exchange.getRequestURI().getPath().substring(1);
			File file = new File(folder, name + ".json").isFile() ? new File(folder, name + ".json") : new File(folder, name);
			if (name.isEmpty() || !file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, file.length());
				Files.copy(file.toPath(), exchange.getResponseBody());
			}
			exchange.close();
		});
		server.start();
		address = "http://localhost:" + server.getAddress().getPort() + "/";
		ServerRequest.sServerAddress = address;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	protected Activity top() {
		return screens.peek();
	}

	/** One step of a user: start, restart, tap:ID, type:ID=TEXT, frame:PNG, alarm, notification. */
	protected void step(String step) throws Exception {
		String[] parts = step.split("[:=]", 3);
		View view = screens.isEmpty() || parts.length < 2 ? null
				: top().findViewById(app.getResources().getIdentifier(parts[1], "id", app.getPackageName()));
		switch (parts[0]) {
		case "start":
		case "restart":
			screens.clear();
			open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1, null);
			break;
		case "tap":
			view.performClick();
			break;
		case "type":
			((TextView) view).setText(parts[2]);
			break;
		case "frame":
			CaptureActivity.sFramePath = parts[1];
			break;
		case "alarm":
			shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().operation.send();
			break;
		case "notification":
			for (Notification n : notifications()) {
				n.contentIntent.send();
			}
			break;
		}
		run(0, () -> true);
	}

	protected List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** Runs the app until done holds or millis pass; tells whether done holds. */
	protected boolean run(long millis, BooleanSupplier done) throws Exception {
		for (long end = System.currentTimeMillis() + millis; ; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			// newest first
			Deque<IntentForResult> started = new ArrayDeque<>();
			IntentForResult next;
			while (!screens.isEmpty() && (next = shadowOf(top()).getNextStartedActivityForResult()) != null) {
				started.push(next);
			}
			Activity caller = top();
			for (IntentForResult intent : started) {
				open(intent.intent, intent.requestCode, caller);
			}
			for (Activity activity : screens.toArray(new Activity[0])) {
				if (activity.isFinishing()) {
					screens.remove(activity);
					resultDeliveries.getOrDefault(activity, () -> { }).run();
				}
			}
			if (done.getAsBoolean() || System.currentTimeMillis() > end) {
				return done.getAsBoolean();
			}
		}
	}

	private void open(Intent intent, int requestCode, Activity caller) throws Exception {
		if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
			System.out.println("Android opens " + intent.toUri(0));
			opened = intent;
			return;
		}
		Activity started = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
		screens.push(started);
		if (requestCode >= 0) {
			resultDeliveries.put(started, () -> shadowOf(caller).receiveResult(intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent()));
		}
	}
}
