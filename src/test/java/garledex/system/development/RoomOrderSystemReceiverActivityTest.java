/*
 * Robolectric tests that drive the order list screen the way a user would. Each test seeds the
 * order table directly, starts the activity, waits until its list load hands over a new adapter,
 * and then checks rows, colours, menu actions, started intents or the minute refresh. The helpers
 * and the activity share one database file by name, so rows stored here are the ones the screen
 * loads. Call awaitList after any step that reloads the list, because the load finishes off the
 * main thread and posts its result back.
 */
package garledex.system.development;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RoomOrderSystemReceiverActivityTest {

	/** Opens the app's order database as its own classes do. */
	static SQLiteDatabase database() {
		// Each call opens a new connection on the file orderrecode at version 1, and the caller
		// must close it.
		return new DatabaseSQLiteOpenHelper(RuntimeEnvironment.getApplication(), "orderrecode", null, 1)
				.getWritableDatabase();
	}

	/** Stores an order as the service does, dated daysAgo days before now. */
	static void store(int orderId, String title, int daysAgo, int unread) {
		Calendar cal = Calendar.getInstance(Locale.JAPAN);
		// Subtracting days sets the timestamp back. For example, daysAgo 4 gives a time four days
		// ago, which the launcher test expects to fall outside the list, while 0 and 1 stay inside
		// it.
		cal.add(Calendar.DATE, -daysAgo);
		ContentValues values = new ContentValues();
		values.put("orderId", orderId);
		values.put("title", title);
		values.put("description", title + " desc");
		// In this zero-padded yyyy-MM-dd HH:mm:ss text form, comparing two strings orders them by
		// time.
		values.put("datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN).format(cal.getTime()));
		values.put("unread", unread);
		SQLiteDatabase sdb = database();
		sdb.insert("orderrecordtb", null, values);
		sdb.close();
	}

	/** Runs the main looper until ListUpdateTask has handed the activity a new adapter. */
	static ListAdapter awaitList(RoomOrderSystemReceiverActivity activity, ListAdapter old) throws InterruptedException {
		// Polls at most 300 times, about three seconds plus idling. Each idle runs whatever the
		// background load has posted so far. A null old adapter waits for the first list, and a
		// non-null one waits for a replacement.
		for (int i = 0; i < 300 && activity.getListAdapter() == old; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// If the wait runs out, this fails only when no adapter was ever set. With a non-null old
		// adapter, the same adapter is returned, and the pause test relies on that.
		assertNotNull(activity.getListAdapter());
		return activity.getListAdapter();
	}

	/** Counts the stored orders that match where (all of them when it is null). */
	static int count(String where) {
		SQLiteDatabase sdb = database();
		// A null where clause selects every row.
		Cursor c = sdb.query("orderrecordtb", null, where, null, null, null, null);
		int count = c.getCount();
		c.close();
		sdb.close();
		return count;
	}

	/** Picks the options menu item with that title, as the framework dispatches it. */
	static void select(RoomOrderSystemReceiverActivity activity, String title) {
		// Builds a new menu through the activity's own onCreateOptionsMenu and clicks by item id,
		// so onOptionsItemSelected receives what a real tap would give it.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// If no title matches, nothing is clicked and the test fails later at its own checks.
			if (title.equals(item.getTitle().toString())) {
				shadowOf(activity).clickMenuItem(item.getItemId());
			}
		}
	}

	/** Presses OK on the confirm dialog that a menu item shows. */
	static void confirm() {
		// Takes the most recently shown dialog, so this must follow the select call that opened
		// it. The idle then runs whatever the OK handler posted.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String title(ListAdapter adapter, int position) {
		return ((Item) adapter.getItem(position)).getTitle().toString();
	}

	static int titleColor(RoomOrderSystemReceiverActivity activity, int position) {
		// Passing no recycled view inflates a new row, so the colour comes from the current
		// adapter data.
		return ((TextView) activity.getListAdapter().getView(position, null, activity.getListView())
				.findViewById(R.id.item_title)).getCurrentTextColor();
	}

	@Test
	public void launcherListsRecentOrdersNewestFirstUnreadWhiteReadGray() throws Exception {
		store(1, "read", 1, 0);
		store(2, "too old", 4, 1);
		store(3, "unread", 0, 1);

		RoomOrderSystemReceiverActivity activity = Robolectric.setupActivity(RoomOrderSystemReceiverActivity.class);
		ListAdapter adapter = awaitList(activity, null);

		// Three orders are stored but two are shown. The order from four days ago is left out, and
		// today's order comes before yesterday's.
		assertEquals(2, adapter.getCount());
		assertEquals("unread", title(adapter, 0));
		assertEquals("read", title(adapter, 1));
		// An unread row draws its title white and a read row draws it gray.
		assertEquals(Color.WHITE, titleColor(activity, 0));
		assertEquals(Color.GRAY, titleColor(activity, 1));
	}

	@Test
	public void startSetsMinuteAlarmToReceiverAndStartsService() {
		RoomOrderSystemReceiverActivity activity = Robolectric.setupActivity(RoomOrderSystemReceiverActivity.class);

		// Expects a repeating RTC_WAKEUP alarm every 60000 ms (one minute) whose pending intent
		// targets AlarmReceiver, and also a direct start of the receiver service.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(AlarmManager.class))
				.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(60000, alarm.getIntervalMs());
		assertEquals(AlarmReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertEquals(RoomOrderSystemReceiverService.class.getName(),
				shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void tapMarksOrderReadAndOpensDetailThatReturnCloses() throws Exception {
		store(7, "coffee", 0, 1);
		RoomOrderSystemReceiverActivity activity = Robolectric.setupActivity(RoomOrderSystemReceiverActivity.class);
		ListView list = activity.getListView();
		// Clicks the first row at position 0. Afterwards no stored order may still be unread, and
		// the next started activity must be the detail screen.
		list.performItemClick(awaitList(activity, null).getView(0, null, list), 0, 0);

		assertEquals(0, count("unread=1"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ItemDetailActivity.class.getName(), intent.getComponent().getClassName());
		// Building the detail screen from the very intent the list sent checks the extras the list
		// put into it.
		ItemDetailActivity detail = Robolectric.buildActivity(ItemDetailActivity.class, intent).setup().get();
		assertEquals("coffee", ((TextView) detail.findViewById(R.id.item_detail_title)).getText().toString());
		assertEquals("coffee desc", ((TextView) detail.findViewById(R.id.item_detail_desc)).getText().toString());
		// The time is compared with the extra rather than with a fixed string, because it comes
		// from the current clock.
		assertEquals(intent.getCharSequenceExtra("ORDERTIME").toString(),
				((TextView) detail.findViewById(R.id.item_detail_orderTime)).getText().toString());
		detail.findViewById(R.id.return_button).performClick();
		assertTrue(detail.isFinishing());
	}

	@Test
	public void menuReloadShowsNewOrder() throws Exception {
		store(1, "first", 0, 1);
		RoomOrderSystemReceiverActivity activity = Robolectric.setupActivity(RoomOrderSystemReceiverActivity.class);
		ListAdapter shown = awaitList(activity, null);
		// This order is stored after the first load, so only the reload from the menu can bring it
		// in.
		store(2, "second", 0, 1);

		select(activity, "更新");
		ListAdapter reloaded = awaitList(activity, shown);
		assertEquals(2, reloaded.getCount());
		// The newer order is expected at the top.
		assertEquals("second", title(reloaded, 0));
	}

	@Test
	public void menuAllReadConfirmedGraysEveryRow() throws Exception {
		store(1, "first", 0, 1);
		store(2, "second", 1, 1);
		RoomOrderSystemReceiverActivity activity = Robolectric.setupActivity(RoomOrderSystemReceiverActivity.class);
		ListAdapter shown = awaitList(activity, null);

		select(activity, "すべて既読");
		confirm();
		// Waits for the list reload that the confirmed action is expected to trigger. After it,
		// both rows must draw gray.
		awaitList(activity, shown);
		assertEquals(0, count("unread=1"));
		assertEquals(Color.GRAY, titleColor(activity, 0));
		assertEquals(Color.GRAY, titleColor(activity, 1));
	}

	@Test
	public void menuClearConfirmedDeletesEveryOrder() throws Exception {
		store(1, "first", 0, 0);
		// Includes an order five days old, outside the listed range, so the test shows that
		// clearing removes more than the visible rows.
		store(2, "second", 5, 1);
		RoomOrderSystemReceiverActivity activity = Robolectric.setupActivity(RoomOrderSystemReceiverActivity.class);
		awaitList(activity, null);

		select(activity, "データ初期化");
		confirm();
		// No awaitList is needed here, since only the table contents are checked.
		assertEquals(0, count(null));
	}

	@Test
	public void menuSettingsOpensServerAddressPreference() {
		RoomOrderSystemReceiverActivity activity = Robolectric.setupActivity(RoomOrderSystemReceiverActivity.class);
		select(activity, "設定");

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsPreferenceActivity.class.getName(), intent.getComponent().getClassName());
		SettingsPreferenceActivity settings = Robolectric.buildActivity(SettingsPreferenceActivity.class, intent).setup().get();
		((EditTextPreference) settings.findPreference("edittext")).setText("127.0.0.1:8080");
		assertEquals("127.0.0.1:8080",
				PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("edittext", ""));
	}

	@Test
	public void listRefreshesEveryMinuteWhileVisibleOnly() throws Exception {
		ActivityController<RoomOrderSystemReceiverActivity> controller =
				Robolectric.buildActivity(RoomOrderSystemReceiverActivity.class).setup();
		RoomOrderSystemReceiverActivity activity = controller.get();
		ListAdapter shown = awaitList(activity, null);
		store(1, "new", 0, 1);

		// Moving the main looper clock forward one minute should run the refresh that the visible
		// screen scheduled.
		shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
		ListAdapter refreshed = awaitList(activity, shown);
		assertEquals(1, refreshed.getCount());

		controller.pause();
		shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
		// After the pause, another minute passes with no reload, so awaitList times out and
		// returns the same adapter. assertSame then confirms that no refresh ran.
		assertSame(refreshed, awaitList(activity, refreshed));
	}
}
