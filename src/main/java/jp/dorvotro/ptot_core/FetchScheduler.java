/*
 * Registers and removes repeating AlarmManager alarms that start a given service class, each
 * identified by a request code. set wraps the service in a PendingIntent and schedules it on
 * wall-clock time with a fixed repeat interval. setByTime works out the next Tokyo-time occurrence
 * of an hour and minute and passes it to set with a one-day interval. cancel rebuilds an equal
 * PendingIntent from the same class and request code, so the alarm manager can match it and drop
 * the earlier alarm.
 */
package jp.dorvotro.ptot_core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.TimeZone;

public class FetchScheduler {
	//タイマーIDは適当に設定してあります。確実に一意性を保てるように他のIDとかぶらないように。
    public static int REQUEST_CODE_GETEXAMINATION = 1;
    public static int REQUEST_CODE_POSTREVIEWRESULTS = 2;

    /**
     * Intervals in milliseconds for 3, 6, 12 and 24 hours; for example 1000 * 60 * 60 * 3 =
     * 10,800,000.
     */
    public static final long[] FETCH_SCHEDULE = { 1000 * 60 * 60 * 3, 1000 * 60 * 60 * 6, 1000 * 60 * 60 * 12, 1000 * 60 * 60 * 24 }; // ms
    /**
     * The second entry, six hours (21,600,000 ms), is what the services fall back to when no
     * "fetch_schedule" preference is stored.
     */
    public static long DEF_FETCH_SCHEDULE = FETCH_SCHEDULE[1];

    private Context context;

    public FetchScheduler(Context context){
        this.context = context;
    }

    /**
     * サービス起動時間の変化間隔指定を行う
     * @param cls サービスのクラス
     * @param trigger_atMillis 起動時刻
     * @param requestCode アラームを識別するためのID（int型）
     * @param intervalMillis 繰り返しの間隔（ミリ秒）
     */
    public <T> void set(Class<T> cls, long trigger_atMillis, int requestCode, long intervalMillis) {
    	
    	Intent intent = new Intent(context, cls);
		// With FLAG_UPDATE_CURRENT, the same request code and an intent to the same class yield
		// the same PendingIntent, so calling set again replaces the earlier alarm instead of
		// adding a second one.
		PendingIntent pendingIntent = PendingIntent.getService( context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// RTC counts wall-clock time and does not wake the device. A trigger time that is already
		// past fires at once.
		am.setRepeating(AlarmManager.RTC, trigger_atMillis, intervalMillis, pendingIntent);
    }

    /**
     * サービス起動時間の時刻指定を行う
     * @param cls サービスのクラス
     * @param hour 起動時刻（時）
     * @param min 起動時刻（分）
     * @param requestCode アラームを識別するためのID（int型）
     */
    public <T> void setByTime(Class<T> cls, int hour, int min, int requestCode) {
    	
    	// The zone is fixed, so hour and min are read as Tokyo time whatever zone the device uses.
    	TimeZone tz = TimeZone.getTimeZone("Asia/Tokyo");

    	Calendar delivery_time = Calendar.getInstance();
    	delivery_time.setTimeZone(tz);
		delivery_time.set(Calendar.HOUR_OF_DAY, hour);
		delivery_time.set(Calendar.MINUTE, min);
		delivery_time.set(Calendar.SECOND, 0);

		Calendar now_time = Calendar.getInstance();
		now_time.setTimeZone(tz);

		long delivery_millis = delivery_time.getTimeInMillis();
		long current_time = now_time.getTimeInMillis();

		// 実行時間が過ぎていたら翌日にセットする
		if(delivery_millis < current_time) {
			// Example: at 22:00 with hour 7 and min 0, today's 07:00:00 is already past, so one
			// day is added and the first run is tomorrow at 07:00. Both branches repeat every 24
			// hours.
			delivery_time.add(Calendar.DATE, 1);
			set(cls, delivery_time.getTimeInMillis(), requestCode, 1000 * 60 * 60 * 24);			
		} else {
			set(cls, delivery_time.getTimeInMillis(), requestCode, 1000 * 60 * 60 * 24);
		}
    }
    
    public <T> void cancel(Class<T> cls, int requestCode) {
    	
		Intent intent = new Intent(context, cls);
		// This must build the intent and request code exactly as set did; otherwise the
		// PendingIntent does not match and the alarm stays registered.
		PendingIntent pendingIntent = PendingIntent.getService( context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendingIntent);    	
    }

}
