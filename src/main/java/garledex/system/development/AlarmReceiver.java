/*
 * Handles each repeating alarm broadcast by holding a partial wake lock in a static field and
 * starting the receiver service. The service's worker thread calls releaseWakeLock when its pass
 * ends, so the CPU stays awake until then.
 */
package garledex.system.development;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * AlarmManagerのブロードキャストを受けて処理を実行するクラス
 */
public class AlarmReceiver extends BroadcastReceiver {

	/** WakeLock */
	private static PowerManager.WakeLock wl = null;

	/**
	 * AlarmManagerのブロードキャストを受けて処理を実行する
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		// WakeLockの取得
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// Releasing first means a lock left over from an unfinished earlier pass is not
		// overwritten while still held.
		releaseWakeLock(); // 前回のWakeLockが保持されたままなら開放
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AlarmReceiver");
		wl.acquire();

		// システムサービスのStart
		Intent startService = new Intent(context, RoomOrderSystemReceiverService.class);
		context.startService(startService);
	}

	/**
	 * WakeLockの開放処理
	 */
	public static void releaseWakeLock() {
		// The isHeld check lets this be called more than once, or before any alarm has fired.
		if (wl != null && wl.isHeld()) {
			wl.release();
		}
	}

}
