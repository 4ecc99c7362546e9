/*
 * Before each test, serves a fresh temporary folder on a free port and copies ad.png into it so
 * that address + "ad.png" resolves. It clears the scanner frame so the launch scan finds nothing,
 * then starts the app. After each test, it stops the server.
 */
package com.lannedor.app.myqrcode;

import com.zxing.activity.CaptureActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import host.Host;

/** The app, launched with the server on a free port serving the test's answers. */
public abstract class ServerCase extends Host {

	static final File QR = new File("stubs/server/qr.png");
	static final File AD = new File("stubs/server/ad.png");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void launch() throws Exception {
		serve(folder.getRoot(), 0);
		Files.copy(AD.toPath(), new File(folder.getRoot(), "ad.png").toPath());
		CaptureActivity.sFramePath = null;
		step("start");
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * A file named x.json answers GET /x; any other name is served at its own path.
	 */
	void answer(String name, String text) throws IOException {
		Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
