/*
 * Shows one order's title, description and order time, read from the TITLE, DESCRIPTION and
 * ORDERTIME extras of the intent that started it, and closes when the return button is pressed.
 */
package garledex.system.development;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * オーダーの詳細を表示するActivityクラス
 */
public class ItemDetailActivity extends Activity {

	/**
	 * アクティビティが生成される際に最初にコールされるメソッド
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 画面の設定
		setContentView(R.layout.item_detail);

		// 一覧から渡されたオーダーを表示
		Intent intent = getIntent();
		((TextView) findViewById(R.id.item_detail_title)).setText(intent.getCharSequenceExtra("TITLE"));
		((TextView) findViewById(R.id.item_detail_desc)).setText(intent.getCharSequenceExtra("DESCRIPTION"));
		((TextView) findViewById(R.id.item_detail_orderTime)).setText(intent.getCharSequenceExtra("ORDERTIME"));

		// 戻るボタンで一覧に戻る
		findViewById(R.id.return_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// finish ends only this screen, so whichever activity started it comes back into
				// view.
				finish();
			}
		});
	}
}
