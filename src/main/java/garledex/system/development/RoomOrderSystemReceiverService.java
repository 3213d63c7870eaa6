/*
 * Service started by the alarm and by the activity. Each start spawns a worker thread that
 * downloads orders as JSON and inserts unseen ones as unread rows. It then raises or clears a
 * sound-and-vibration notification depending on whether any unread row exists, and finally
 * releases the wake lock AlarmReceiver took.
 */
package garledex.system.development;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ルームオーダーシステムて受け取ったメッセージを
 * 表示するためのレシーバーサービスクラス
 */
public class RoomOrderSystemReceiverService extends Service {

	/** 接続先のURI */
	private static final String URI = "http://203.0.113.20/back/b_send_message.php";

	private NotificationManager _notificationManager = null;

	/**
	 * Built when the service is created, so it posts to the main thread; the worker thread sends
	 * toast text through it.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(RoomOrderSystemReceiverService.this, (String) msg.obj, Toast.LENGTH_LONG).show();
		}

	};

	/**
	 * Bind時のイベント
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * 生成時のイベント
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// NotificationManagerを取得
		_notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	/**
	 * Start時のイベント
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		// Each start gets its own thread, so overlapping starts can run concurrently against the
		// same database.
		new Thread(new ServiceProcess()).start();
	}

	/**
	 * サーバーから取得したデータをDBに更新する
	 */
	private void UpdateData() throws Exception {

		HttpClient httpClient = new DefaultHttpClient();
		// 設定画面のパラメータ取得
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The value saved on the settings screen is substituted into the url string resource by
		// String.format, with an empty string if it was never set.
		String ip = pref.getString("edittext", "");

		// GETリクエストパラメータの設定
		String url = String.format(getString(R.string.url), ip);
		HttpGet request = new HttpGet(url);

		HttpResponse httpResponse = null;
		try {
			// Httpリクエストを実行
			httpResponse = httpClient.execute(request);

		} catch (Exception e) {
			throw e;
		}

		// HTTPリクエストが成功したとき
		int status = httpResponse.getStatusLine().getStatusCode();
		// A non-200 status returns without error, so the notification pass still runs on existing
		// rows.
		if (HttpStatus.SC_OK == status) {

			try {
				// Jsonの取得
				ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
				HttpEntity entity = httpResponse.getEntity();
				entity.writeTo(byteArrayOS);
				String data = byteArrayOS.toString();

				// JSONObjectの取得
				JSONObject rootObj = new JSONObject(data);

				// JSONArrayの取得
				JSONArray itemArray = rootObj.getJSONArray("Item");

				// JSONObjectの取得
				JSONObject[] obj = new JSONObject[itemArray.length()];

				// The root object must hold an "Item" array of objects with id, title, description
				// and datetime.
				for (int i = 0; i < obj.length; i++) {
					obj[i] = itemArray.getJSONObject(i);
				}

				// DB接続
				DatabaseSQLiteOpenHelper helper = new DatabaseSQLiteOpenHelper(this, "orderrecode", null, 1);
				SQLiteDatabase sdb = helper.getWritableDatabase();

				// dbに該当オーダーがあるか
				for (int i = 0; i < obj.length; i++) {

					// The server's id is stored as orderId and is the key for duplicate detection.
					int id = obj[i].getInt("id");

					StringBuilder sql = new StringBuilder("SELECT * FROM ");
					sql.append("orderrecordtb");
					sql.append(" WHERE orderId=");
					sql.append(id);

					Cursor cur = sdb.rawQuery(sql.toString(), null);

					int cnt = cur.getCount();
					cur.close();

					// データがなければInsert
					if (cnt == 0) {

						// データの取得
						String title = obj[i].getString("title"); // タイトル
						String description = obj[i].getString("description"); // 説明文
						String datetime = obj[i].getString("datetime"); // 日時

						// Only orders with no matching orderId are inserted, so repeated polls do
						// not create duplicates. The datetime text must start with a yyyy-mm-dd
						// date for ListUpdateTask to parse it.
						ContentValues values = new ContentValues();
						values.put("orderId", id);
						values.put("title", title);
						values.put("description", description);
						values.put("datetime", datetime);
						// New rows always start unread, which is what triggers the notification
						// below.
						values.put("unread", 1);

						long res = sdb.insert("orderrecordtb", null, values);
						// insert returns -1 on failure, and the exception skips the notification
						// pass.
						if (res < 0) {
							throw new Exception();
						}
					}
				}
				sdb.close();
			} catch (Exception e) {
				throw e;
			}
		}
	}

	private class ServiceProcess implements Runnable {

		@Override
		public void run() {

			try {

				// サーバーからデータを取得
				UpdateData();

				// DB接続
				DatabaseSQLiteOpenHelper helper = new DatabaseSQLiteOpenHelper(RoomOrderSystemReceiverService.this,
						"orderrecode", null, 1);
				// The table is read newest first, and only the first unread row matters.
				SQLiteDatabase sdb = helper.getWritableDatabase();

				// ListViewの中身構築
				String[] columns = new String[] { "_id", "orderId", "title", "description", "datetime", "unread" };

				Cursor c = sdb.query("orderrecordtb", columns, null, null, null, null, "_id desc ", null);

				if (c.moveToFirst()) {
					do {

						int unread = c.getInt(c.getColumnIndex("unread"));

						// 未読か
						if (unread == 1) {

							// what 0 is unused; msg.obj carries the toast text for handleMessage.
							handler.sendMessage(Message.obtain(handler, 0, "ルームオーダーが存在します。"));

							// The vibration pattern starts immediately, then alternates 2000 ms on
							// and 100 ms off three times, with the default ringtone as sound.
							Notification notification = new Notification(android.R.drawable.ic_menu_info_details,
									"未確認のルームオーダーが存在します", System.currentTimeMillis());

							// 通知音の設定
							notification.sound = Settings.System.DEFAULT_RINGTONE_URI;

							// バイブレーションパターンの設定
							notification.vibrate = new long[] { 0, 2000, 100, 2000, 100, 2000 };

							Intent intent = new Intent(RoomOrderSystemReceiverService.this,
									RoomOrderSystemReceiverActivity.class);
							PendingIntent contentIntent = PendingIntent.getActivity(RoomOrderSystemReceiverService.this, 0, intent,
									Intent.FLAG_ACTIVITY_NEW_TASK);

							// Set the info for the views that show in the
							// notification panel.
							notification.setLatestEventInfo(getApplicationContext(), "ルームサービスシステムレシーバー",
									"オーダー通知", contentIntent);

							// 通知の発行
							_notificationManager.notify(R.string.app_name, notification);

							// A fixed notification id means each poll replaces the previous
							// notification rather than stacking.
							break;
						}

						// 未読がなければすべてキャンセル
						if (_notificationManager != null) {
							// This runs for each read row met before an unread one, and when no
							// row is unread every notification is cleared. An empty table clears
							// nothing.
							_notificationManager.cancelAll();
						}

					} while (c.moveToNext());
				}
				c.close();
				sdb.close();
			} catch (Exception e) {

			} finally {

				// Runs on success and failure alike, so the wake lock taken by AlarmReceiver is
				// always let go at the end of a pass.
				AlarmReceiver.releaseWakeLock();
			}
		}
	}
}
