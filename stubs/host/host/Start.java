// The start command: serves stubs/server (or -Dserver=DIR) at ServerRequest's address, scans the PNG
// of the first argument at launch and prints the screen; then each further step (Host's, or
// wait:SECONDS) and the screen again.
package host;

import android.app.Notification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miridor.utils.ServerRequest;

import java.io.File;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.shadows.ShadowToast;

public class Start extends Host {

	public static void main(String[] args) {
		System.setProperty("start.args", String.join("\n", args));
		Result result = new JUnitCore().run(Start.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private int toastsSeen;

	@Test
	public void run() throws Exception {
		String[] steps = System.getProperty("start.args").split("\n");
		serve(new File(System.getProperty("server")), new URL(ServerRequest.sServerAddress).getPort());
		step("frame:" + steps[0]);
		steps[0] = "start";
		for (String step : steps) {
			System.out.println("== " + step);
			step(step);
			run(step.startsWith("wait:") ? (long) (Double.parseDouble(step.substring(5)) * 1000) : 1500, () -> false);
			print();
		}
	}

	private void print() {
		if (top() != null) {
			System.out.println(top().getClass().getSimpleName());
			print(top().findViewById(android.R.id.content));
		}
		if (ShadowToast.shownToastCount() > toastsSeen) {
			toastsSeen = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		for (Notification n : notifications()) {
			System.out.println("notification: " + n.tickerText + " | " + n.extras.get(Notification.EXTRA_TITLE) + " | " + n.extras.get(Notification.EXTRA_TEXT)
					+ " | sound " + (n.defaults & Notification.DEFAULT_SOUND) + " | icon " + n.getLargeIcon());
		}
	}

	private void print(View view) {
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
			return;
		}
		Object shows = view instanceof TextView ? ((TextView) view).getText()
				: view instanceof ProgressBar ? ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax()
				: ((ImageView) view).getDrawable();
		System.out.println("  " + (view.getId() == View.NO_ID ? view.getClass().getSimpleName() : app.getResources().getResourceEntryName(view.getId()))
				+ ": " + shows);
	}
}
