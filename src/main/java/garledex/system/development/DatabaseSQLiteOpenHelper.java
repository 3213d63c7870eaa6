/*
 * Creates and opens the SQLite database that holds received orders. The first getWritableDatabase
 * or getReadableDatabase call on a file that does not exist yet runs onCreate, which builds the
 * only table.
 */
package garledex.system.development;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * ルームオーダーを保存するSQLiteのヘルパークラス
 */
public class DatabaseSQLiteOpenHelper extends SQLiteOpenHelper {

	/**
	 * コンストラクタ
	 */
	public DatabaseSQLiteOpenHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * DB生成時にオーダーのテーブルを作成する
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper runs this only when the database file is first created, so a change to
		// these columns never reaches a file that already exists.
		db.execSQL("CREATE TABLE orderrecordtb (_id INTEGER PRIMARY KEY AUTOINCREMENT, orderId INTEGER, "
				+ "title TEXT, description TEXT, datetime TEXT, unread INTEGER)");
	}

	/**
	 * DBのバージョンアップ時のイベント
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
