/*
 * Shows a preferences screen built from the settings_preference XML, and PreferenceActivity saves
 * each edited value to the default shared preferences.
 */
package garledex.system.development;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * 接続先を設定するActivityクラス
 */
public class SettingsPreferenceActivity extends PreferenceActivity {

	/**
	 * アクティビティが生成される際に最初にコールされるメソッド
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 設定画面の設定
		addPreferencesFromResource(R.xml.settings_preference);
	}
}
