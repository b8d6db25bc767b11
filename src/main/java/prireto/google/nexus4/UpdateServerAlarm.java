/*
 * Schedules and cancels a one-shot wake-up alarm that runs a server sync. The delay is stored
 * under alarm_delay, so when the alarm fires the receiver passes it to UserData.syncNow.
 */
package prireto.google.nexus4;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class UpdateServerAlarm extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = 
			PreferenceManager.getDefaultSharedPreferences(context);
		
		// -1 is passed on when no delay was ever stored.
		int delay = prefs.getInt("alarm_delay", -1);
		
		UserData.getInstance().syncNow(delay, new serverCom());
	}
	
	public void setUpdateAlarm(Context context, int delay) {
		SharedPreferences prefs = 
			PreferenceManager.getDefaultSharedPreferences(context);
		
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("alarm_delay", delay);
		edit.commit();
		
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, UpdateServerAlarm.class);
		// FLAG_CANCEL_CURRENT drops any earlier pending intent for this alarm. The alarm then
		// fires delay milliseconds from now, so 60000 gives one minute.
		PendingIntent pi = 
			PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pi);
	}
  
	  public void CancelUpdateAlarm(Context context){
	    Intent intent = new Intent(context, UpdateServerAlarm.class);
	    // The same component and request code 0 match the intent built in setUpdateAlarm, which
	    // lets cancel find it.
	    PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
	    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    alarmManager.cancel(sender);
	  }
}
