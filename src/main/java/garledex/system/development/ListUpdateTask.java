/*
 * Background task that fills an OrderListAdapter from the orderrecordtb table and hands it to the
 * activity. onPreExecute shows a progress dialog on the UI thread. doInBackground optionally
 * clears the table and then reads the rows. onPostExecute closes the dialog, installs the adapter
 * and scrolls back to the saved position. The adapter passed in is filled in place and returned.
 */
package garledex.system.development;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.Calendar;
import java.util.Locale;

/**
 * ListViewを更新するタスククラス
 */
public class ListUpdateTask extends AsyncTask<Boolean, Integer, OrderListAdapter> {

	private RoomOrderSystemReceiverActivity _activity = null;
	private OrderListAdapter _adapter = null;
	private ProgressDialog _progressDialog = null;
	private int _position = 0;

	/**
	 * コンストラクタ
	 */
	public ListUpdateTask(RoomOrderSystemReceiverActivity activity, OrderListAdapter adapter, int position) {
		_activity = activity;
		_adapter = adapter;
		_position = position;
	}

	/**
	 * 処理開始時のイベント（プログレスダイアログ開始）
	 */
	@Override
	protected void onPreExecute() {
		_progressDialog = new ProgressDialog(_activity);
		_progressDialog.setMessage("Now Loading...");
		_progressDialog.show();
	}

	/**
	 * 処理終了時のイベント（プログレスダイアログ終了）
	 */
	@Override
	protected void onPostExecute(OrderListAdapter result) {
		_progressDialog.dismiss();
		_activity.setListAdapter(result);
		_activity.getListView().setSelection(_position);
	}

	/**
	 * エントリメソッド
	 */
	@Override
	protected OrderListAdapter doInBackground(Boolean... params) {

		OrderListAdapter listAdapter = null;

		// A true parameter only reloads the list; false empties the table first. Any failure
		// leaves listAdapter null, and the list view is then given a null adapter.
		try {
			// 表示
			if (params[0]) listAdapter = UpdateAdapter();

			// sqlliteの初期化・表示
			if (!params[0]) {
				ClearSqlLite();
				listAdapter = UpdateAdapter();
			}
		} catch (Exception e) {

		}

		return listAdapter;
	}

	/**
	 * SQLLiteのデータを初期化する
	 */
	private void ClearSqlLite() {

		try {
			DatabaseSQLiteOpenHelper helper = new DatabaseSQLiteOpenHelper(_activity, "orderrecode", null, 1);
			SQLiteDatabase sdb = helper.getWritableDatabase();
			sdb.delete("orderrecordtb", "", null);
			sdb.close();
		} catch (Exception e) {

		}
	}

	/**
	 * AdapterをUpdateする
	 */
	private OrderListAdapter UpdateAdapter() {

		try {
			// DB接続
			DatabaseSQLiteOpenHelper helper = new DatabaseSQLiteOpenHelper(_activity, "orderrecode", null, 1);
			SQLiteDatabase sdb = helper.getWritableDatabase();

			// ListViewの中身構築
			String[] columns = new String[] { "_id",
					"orderId", "title", "description", "datetime", "unread" };

			// 新しい順／３日以上前の通知は除外
			Cursor c = sdb.query("orderrecordtb", columns, null, null, null, null, "_id desc ", null);

			// Rows arrive newest first because of the "_id desc" ordering, so the adapter keeps
			// that order.
			if (c.moveToFirst()) {
				do {

					int id = c.getInt(c.getColumnIndex("_id"));
					int orderId = c.getInt(c.getColumnIndex("orderId"));
					String title = c.getString(c.getColumnIndex("title"));
					String description = c.getString(c.getColumnIndex("description"));
					String datetime = c.getString(c.getColumnIndex("datetime"));

					// 今日から３日前
					Calendar before3DaysCal = Calendar.getInstance(Locale.JAPAN);
					// The cutoff keeps the current time of day. If now is day D at 10:00, the
					// cutoff is D-3 at 10:00.
					before3DaysCal.add(Calendar.DATE, -3);
					// getDate sets only the date and keeps the current clock time. A row dated D-3
					// therefore lands at or just after the cutoff and is kept, while a row dated
					// D-4 is skipped.
					Calendar insertDateCal = getDate(datetime);

					// insertされた日が３日以上前か
					if (insertDateCal.before(before3DaysCal)) {
						continue;
					}

					int unread = c.getInt(c.getColumnIndex("unread"));

					Item item = new Item(title, description, id, orderId, unread, datetime);
					_adapter.add(item);

				} while (c.moveToNext());
			}

			c.close();
			sdb.close();
		} catch (Exception e) {
			// Any read or parse error, such as a malformed datetime, discards the whole load.
			return null;
		}

		// This returns the same adapter the activity built, now holding the filtered items.
		return _adapter;
	}

	/**
	 * 切り取った文字列からDateTimeを生成して返す
	 */
	private Calendar getDate(String str) {

		Calendar datetimeCal = Calendar.getInstance(Locale.JAPAN);

		// 文字列を一旦分解(yyyy-mm-dd hh24:mi:mi)
		String[] tmp = str.split(" ");
		// Only the date part before the first space is used, and the time-of-day text is ignored.
		String yearMonthDay = tmp[0];

		String[] year_month_day = yearMonthDay.split("-");
		int year = Integer.valueOf(year_month_day[0]);
		int month = Integer.valueOf(year_month_day[1]);
		int day = Integer.valueOf(year_month_day[2]);
		// Calendar months start at zero, so a month field of "05" becomes 4.
		datetimeCal.set(year, month - 1, day);

		return datetimeCal;
	}

}
