package garledex.system.development;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RoomOrderSystemReceiverActivityTest {

	/** Stores an order as the service does, dated daysAgo days before now. */
	static void store(int orderId, String title, int daysAgo, int unread) {
		Calendar cal = Calendar.getInstance(Locale.JAPAN);
		cal.add(Calendar.DATE, -daysAgo);
		ContentValues values = new ContentValues();
		values.put("orderId", orderId);
		values.put("title", title);
		values.put("description", title + " desc");
		values.put("datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN).format(cal.getTime()));
		values.put("unread", unread);
		SQLiteDatabase sdb = new DatabaseSQLiteOpenHelper(RuntimeEnvironment.getApplication(), "orderrecode", null, 1)
				.getWritableDatabase();
		sdb.insert("orderrecordtb", null, values);
		sdb.close();
	}

	/** Runs the main looper until ListUpdateTask has handed the activity a new adapter. */
	static ListAdapter awaitList(RoomOrderSystemReceiverActivity activity, ListAdapter old) throws InterruptedException {
		for (int i = 0; i < 200 && activity.getListAdapter() == old; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertNotNull(activity.getListAdapter());
		return activity.getListAdapter();
	}

	static String title(ListAdapter adapter, int position) {
		return ((Item) adapter.getItem(position)).getTitle().toString();
	}

	static int titleColor(RoomOrderSystemReceiverActivity activity, int position) {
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

		assertEquals(2, adapter.getCount());
		assertEquals("unread", title(adapter, 0));
		assertEquals("read", title(adapter, 1));
		assertEquals(Color.WHITE, titleColor(activity, 0));
		assertEquals(Color.GRAY, titleColor(activity, 1));
	}
}
