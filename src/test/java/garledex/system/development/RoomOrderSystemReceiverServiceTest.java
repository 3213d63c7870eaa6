/*
 * Tests the alarm-driven fetch end to end. A separate HTTP server process is started on a free
 * local port and given orders by POST, and its address is written to the edittext preference.
 * AlarmReceiver and the service are then run the way the alarm runs them. The checks cover storing
 * each posted order exactly once, a notification and toast while unread orders exist, and release
 * of every wake lock, including when no server answers.
 */
package garledex.system.development;

import static garledex.system.development.RoomOrderSystemReceiverActivityTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RoomOrderSystemReceiverServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private Process server;

	@After
	public void stopServer() {
		// server stays null when a test never starts one, as in the no-server test.
		if (server != null) {
			server.destroy();
		}
	}

	static int freePort() throws Exception {
		// Port 0 asks the system for any free port, and the socket is closed at once so that the
		// server process can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Starts stubs/RoomOrderServer.java on a free port and returns its address. */
	String startServer() throws Exception {
		int port = freePort();
		// Runs the single-file source program with the JDK that runs these tests, and writes its
		// output to target/stub-server.log.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RoomOrderServer.java",
				String.valueOf(port)).redirectOutput(new File("target/stub-server.log")).redirectErrorStream(true).start();
		// Tries to connect up to 300 times at 100 ms intervals, about thirty seconds, and returns
		// once the server accepts.
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return "127.0.0.1:" + port;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("stub server did not start");
	}

	static void post(String address, String title, String description) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://" + address + "/back/b_send_message.php")
				.openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(("title=" + URLEncoder.encode(title, "UTF-8") + "&description="
					+ URLEncoder.encode(description, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		// getResponseCode sends the request and waits for the reply, so the order is held before
		// post returns.
		assertEquals(200, connection.getResponseCode());
	}

	/** The alarm fires: AlarmReceiver takes the wake lock and starts the service, which runs until it releases it. */
	PowerManager.WakeLock alarm(String address) throws Exception {
		// commit writes synchronously, so the address is in place before the receiver and service
		// run.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("edittext", address).commit();
		new AlarmReceiver().onReceive(app, new Intent());
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(RoomOrderSystemReceiverService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(RoomOrderSystemReceiverService.class, started).create().startCommand(0, 1);
		// Waits up to 500 × 20 ms (ten seconds) for the service to release the lock, which marks
		// the end of its run. The idle then runs anything it posted to the main thread.
		for (int i = 0; i < 500 && wakeLock.isHeld(); i++) {
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return wakeLock;
	}

	int notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).size();
	}

	@Test
	public void alarmStoresPostedOrdersOnceNotifiesWhileUnreadAndReleasesWakeLock() throws Exception {
		String address = startServer();
		post(address, "コーヒー", "2杯");
		post(address, "タオル", "追加");

		// the alarm fires again before the run that the first one started has ended
		new AlarmReceiver().onReceive(app, new Intent());
		PowerManager.WakeLock earlier = ShadowPowerManager.getLatestWakeLock();
		assertFalse(alarm(address).isHeld());
		// Both locks are expected to be free after the single service run that alarm() drives.
		assertFalse(earlier.isHeld());
		assertEquals(2, count("unread=1"));
		// The Japanese title and description pass through URL encoding, the JSON response and the
		// table unchanged.
		assertEquals(1, count("title='コーヒー' AND description='2杯'"));
		assertEquals(1, notifications());
		assertEquals("ルームオーダーが存在します。", ShadowToast.getTextOfLatestToast());

		// A second fetch gets the same two orders back from the server, but the table must still
		// hold two, so orders already stored are not added again.
		alarm(address);
		assertEquals(2, count(null));

		SQLiteDatabase sdb = RoomOrderSystemReceiverActivityTest.database();
		sdb.execSQL("UPDATE orderrecordtb SET unread=0");
		sdb.close();
		// Once every row is marked read, a fetch is expected to leave no notification showing.
		assertFalse(alarm(address).isHeld());
		assertEquals(0, notifications());
	}

	@Test
	public void serviceStoresNothingAndReleasesWakeLockWithoutServer() throws Exception {
		// Covers an empty address and a port that was freed before use, where nothing is
		// listening.
		for (String address : new String[] { "", "127.0.0.1:" + freePort() }) {
			assertFalse(alarm(address).isHeld());
			assertEquals(0, count(null));
			assertEquals(0, notifications());
		}
	}
}
