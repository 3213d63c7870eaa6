/*
 * Main list screen. onStart schedules the repeating alarm and starts the polling service if it is
 * not running. While resumed, the screen reloads the list immediately and then every
 * REPEAT_INTERVAL ms through ListUpdateTask. Tapping a row marks it read and opens the detail
 * screen. The menu offers reload, mark all read, clearing the table and settings. _items backs
 * _adapter and is replaced on each reload, so row positions index into the latest loaded list.
 */
package garledex.system.development;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * メイン処理Activityクラス
 */
public class RoomOrderSystemReceiverActivity extends ListActivity {

	/** IntervalTime */
	private static final int REPEAT_INTERVAL = 60000;

	/** MENUボタン項目 更新 */
	private static final int MENU_ITEM_RELOAD = 1;
	/** MENUボタン項目 すべて既読 */
	private static final int MENU_ITEM_ALL_READ = 2;
	/** MENUボタン項目 SQLite初期化 */
	private static final int MENU_ITEM_SQLLITE_CLEAR = 3;
	/** MENUボタン項目 設定 */
	private static final int MENU_ITEM_SETTINGS = 4;

	/**
	 * Created on the UI thread, so the posted runnable runs there and may start AsyncTasks.
	 */
	private Handler handler = new Handler();

	private Runnable runnable = null;

	private ArrayList<Item> _items;
	private OrderListAdapter _adapter;

	/** リスト位置指定用 */
	private int _position = 0;

	/**
	 * アクティビティが生成される際に最初にコールされるメソッド
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 画面の設定
		setContentView(R.layout.main);
	}

	/**
	 * アクティビティがユーザに見える状態になると呼び出される
	 */
	@Override
	protected void onStart() {
		super.onStart();

		_position = 0;

		String serviceName = RoomOrderSystemReceiverService.class.getName();
		// AlartManagerの設定
		if (!isRunningService(serviceName)) {

			// The application context is used so the alarm and service are not tied to this
			// activity's lifetime.
			Context context = getApplicationContext();
			Intent i = new Intent(context, AlarmReceiver.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, 0);

			AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
			// Inexact RTC_WAKEUP alarm firing about every 60000 ms and waking the device.
			// AlarmReceiver then takes a wake lock and restarts the service.
			am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), REPEAT_INTERVAL, pendingIntent);

			// システムサービスのStart
			Intent startService = new Intent(context, RoomOrderSystemReceiverService.class);
			context.startService(startService);
		}

	}

	/**
	 * アクティビティが完全に停止し他のアクティビティが実行されたなどの理由で起動が中断された後、再び画面（ユーザーが対話できる状態）に戻ってきた時に呼び出される
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// The first load happens at once; later loads come from the runnable.
		UpdateList();

		if (runnable == null) {
			runnable = new Runnable() {

				@Override
				public void run() {
					UpdateList();
					// The runnable re-posts itself, forming a loop that only removeCallbacks in
					// onPause stops.
					handler.postDelayed(this, REPEAT_INTERVAL);

				}
			};
		}
		// The first tick is delayed by a full interval because UpdateList has just run.
		handler.postDelayed(runnable, REPEAT_INTERVAL);
	}

	/**
	 * アクティビティが一時停止状態になった時に呼び出される（ほとんど何も処理せずにすみやかに制御を戻す必要あり）
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// handler.postDelayedを止める
		handler.removeCallbacks(runnable); // キューに残っているかも知れない runnable を destroy
		runnable = null; // GCを促す
	}

	/**
	 * メニューボタンを押した時にコールされる
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_ITEM_RELOAD, 0, "更新");
		menu.add(0, MENU_ITEM_ALL_READ, 0, "すべて既読");
		menu.add(0, MENU_ITEM_SQLLITE_CLEAR, 0, "データ初期化");
		menu.add(0, MENU_ITEM_SETTINGS, 0, "設定");
		return result;
	}

	/**
	 * メニュー選択時のリスナー
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case MENU_ITEM_RELOAD:
			UpdateList();
			break;
		case MENU_ITEM_ALL_READ:

			AlertDialog.Builder builder = new AlertDialog.Builder(RoomOrderSystemReceiverActivity.this)
					.setIcon(android.R.drawable.ic_menu_info_details).setTitle("確認")
					.setMessage("メッセージをすべて既読にしますか？").setPositiveButton("OK", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							UpdateAllRead();
						}
					});
			builder.show();
			break;
		case MENU_ITEM_SQLLITE_CLEAR:

			AlertDialog.Builder clearBuilder = new AlertDialog.Builder(RoomOrderSystemReceiverActivity.this)
					.setIcon(android.R.drawable.ic_menu_info_details).setTitle("確認")
					.setMessage("本当にデータを初期化しますか？").setPositiveButton("OK", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							InitSqlLite();
						}
					});
			clearBuilder.show();
			break;

		case MENU_ITEM_SETTINGS:

			Intent intent = new Intent(this, SettingsPreferenceActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}

		// The base result is returned whichever item was handled.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * ListViewタップ時のリスナー
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// Saved so the next reload scrolls back to the tapped row.
		_position = position;
		// The position indexes _items, which the ListUpdateTask filled through the adapter in
		// display order.
		Item item = _items.get(position);

		SQLiteDatabase sdb = null;

		try {

			// DB接続
			DatabaseSQLiteOpenHelper helper = new DatabaseSQLiteOpenHelper(this, "orderrecode", null, 1);
			sdb = helper.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("unread", 0); // 既読は０

			// 該当アイテムの未読フラグを変更
			if (sdb.update("orderrecordtb", values, "_id=" + item.getId(), null) < 0) {
				// An update never returns a negative count, so in practice only thrown errors
				// reach the catch.
				throw new Exception();
			}

		} catch (Exception e) {

		} finally {
			if (sdb != null && sdb.isOpen()) {
				sdb.close();
			}
		}

		// The detail screen still opens if marking the row as read failed.
		Intent intent = new Intent(this, ItemDetailActivity.class);

		intent.putExtra("TITLE", item.getTitle());
		intent.putExtra("DESCRIPTION", item.getDescription());
		intent.putExtra("ORDERTIME", item.getOrderTime());

		startActivity(intent);
	}

	/**
	 * ListViewを更新する
	 */
	private void UpdateList() {

		// A fresh list and adapter on every reload means rows are never appended twice.
		_items = new ArrayList<Item>();
		_adapter = new OrderListAdapter(this, _items);

		// 非同期方式でadapterを描画
		ListUpdateTask listViewCreateTask = new ListUpdateTask(this, _adapter, _position);
		// true loads without clearing the table.
		listViewCreateTask.execute(true);

	}

	/**
	 * メッセージをすべて既読にする
	 */
	private void UpdateAllRead() {

		// One connection is opened and closed per item, and only currently displayed items are
		// marked. Rows hidden by the three-day filter keep their unread flag.
		for (Item item : _items) {

			SQLiteDatabase sdb = null;

			try {

				// DB接続
				DatabaseSQLiteOpenHelper helper = new DatabaseSQLiteOpenHelper(this, "orderrecode", null, 1);
				sdb = helper.getWritableDatabase();

				ContentValues values = new ContentValues();
				values.put("unread", 0); // 既読は０

				// 該当アイテムの未読フラグを変更
				if (sdb.update("orderrecordtb", values, "_id=" + item.getId(), null) < 0) {
					throw new Exception();
				}
			} catch (Exception e) {

			} finally {
				if (sdb != null && sdb.isOpen()) {
					sdb.close();
				}
			}
		}

		// Reloads so the gray read colouring appears.
		_items = new ArrayList<Item>();
		_adapter = new OrderListAdapter(this, _items);

		// 非同期方式でadapterを描画
		ListUpdateTask listViewCreateTask = new ListUpdateTask(this, _adapter, _position);
		listViewCreateTask.execute(true);
	}

	/**
	 * SQLLiteのデータを初期化する
	 */
	private void InitSqlLite() {

		try {
			DatabaseSQLiteOpenHelper helper = new DatabaseSQLiteOpenHelper(this, "orderrecode", null, 1);
			SQLiteDatabase sdb = helper.getWritableDatabase();
			// A null where clause deletes every row in the table.
			sdb.delete("orderrecordtb", null, null);
			sdb.close();
		} catch (Exception e) {

		}

		UpdateList();
	}

	/**
	 * サービスが起動中かどうかチェックする
	 */
	private boolean isRunningService(String className) {

		boolean isRunning = false;

		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service so the name match cannot miss one
		// through a size limit.
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);

		for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {

			if (className.equals(serviceInfo.service.getClassName())) {

				isRunning = true;
				break;
			}
		}

		return isRunning;
	}

}
