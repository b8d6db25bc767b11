/*
 * Shows the settings screen and keeps it in step with two stored user records. onCreate copies the
 * C2DM notification level and the games flag into the preference UI, and onPause writes the user's
 * choices back and reports changes to analytics. Shared preferences hold the notification level as
 * a UI index rather than as the C2DM level number, so the two methods convert in opposite
 * directions.
 */
package prireto.google.nexus4;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class SettingsMenu extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        //Notification level settings
        UserC2DMData userC2DMData = (UserC2DMData) UserData.getInstance().getUserData(UserData.C2DM);
        UserC2DMData.UserC2DMInfo.C2DMInfo c2dmData = userC2DMData.getData();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        SharedPreferences.Editor editor = preferences.edit();
        
        // Maps the stored C2DM level to a UI index: -1 becomes 0, 5 becomes 1, 3 becomes 2, 2
        // becomes 3 and 0 becomes 4. Any other level falls back to 3. For example, a stored level
        // of 5 shows as index 1.
        int c2dmCurrentLevel=3;
        switch(c2dmData.level){
          case -1: c2dmCurrentLevel=0; break;
          case 0: c2dmCurrentLevel=4; break;
          case 2: c2dmCurrentLevel=3; break;
          case 3: c2dmCurrentLevel=2; break;
          case 5: c2dmCurrentLevel=1; break;
          default: break;
        }
      	// This is committed before the preference XML is inflated, so the screen shows the value
      	// taken from the C2DM record.
      	editor.putInt("notificationLevel", c2dmCurrentLevel);
        editor.commit();
		
		SafeGoogleAnalyticsTracker.getInstance(getApplicationContext());

		addPreferencesFromResource(R.xml.settings_menu);
        
        CheckBoxPreference notificationSoundCB =(CheckBoxPreference)findPreference("notificationSound"); 
        notificationSoundCB.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
    	public boolean onPreferenceChange(Preference preference,Object newValue) {
    		if (newValue == Boolean.FALSE) {
                SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Settings", "Notifications", "Sound Off", 1);
    		} else {
                SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Settings", "Notifications", "Sound On", 1);
    		}
    		// Returning true lets the preference store the new value.
    		return true;
    	}
    });
        
        CheckBoxPreference gamer =(CheckBoxPreference)findPreference("setting_gamer"); 
        UserAppsPreferencesData userAppsPreferencesData = (UserAppsPreferencesData)UserData.getInstance().getUserData(UserData.AppsPreferences);
		UserAppsPreferencesData.UserAppsPreferencesInfo.AppsPreferencesInfo appsPreferencesData = userAppsPreferencesData.getData();
		Integer gameLevel = appsPreferencesData.games;
	      // A games value of -1 leaves the checkbox at whatever shared preferences already hold.
	      // Otherwise a positive value checks it, and 0 or below unchecks it.
	      if(gameLevel != -1){
	    	  if (gameLevel > 0)
        	gamer.setChecked(true);
        	else 
            gamer.setChecked(false);   
	      }
        
        gamer.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
    	public boolean onPreferenceChange(Preference preference,Object newValue) {
    		if (newValue == Boolean.FALSE) {
    			SafeGoogleAnalyticsTracker.getInstance(Prireto.getContext()).trackEvent("Settings", "Gamer level", "Uncomment gamer mode", 1);
    		} else {
    			SafeGoogleAnalyticsTracker.getInstance(Prireto.getContext()).trackEvent("Settings", "Gamer level", "Comment gamer mode", 1);
    		}
    		return true;
    	}
    });
	}
	
@Override
public void onPause() {
  super.onPause();

  //Notification level settings
  UserC2DMData userC2DMData = (UserC2DMData) UserData.getInstance().getUserData(UserData.C2DM);
  UserC2DMData.UserC2DMInfo.C2DMInfo c2dmData = userC2DMData.getData();
  SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
  
  // Reads back the UI index. splash.getNotificationLevel turns that index into the level string
  // compared below.
  int c2dmtemp = preferences.getInt("notificationLevel", -9999);
  String newC2DMLevel = splash.getNotificationLevel(c2dmtemp);
  String oldC2DMLevel = String.valueOf(c2dmData.level);
	    
  //If C2DM Level has changed
  if(!oldC2DMLevel.equalsIgnoreCase(newC2DMLevel)) {
	// The levels are compared as strings because the new value may be Off. Both the new and the
	// old level are tracked when they differ.
	SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Settings", "Notifications", "Set Level: " + newC2DMLevel, 1);
	SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Settings", "Notifications", "Unset Level: " + oldC2DMLevel, 1);
    if(newC2DMLevel.equalsIgnoreCase("Off")){
      //Unregister c2dm
      userC2DMData.unregister();
    }
    else {

      // Registration happens only when the stored level was -1 before this change. The new level
      // is saved before register is called.
      boolean toReg = false;
      if(c2dmData.level == -1) toReg = true;
      c2dmData.level = Integer.valueOf(newC2DMLevel);
      userC2DMData.saveNewData(c2dmData);

      if(toReg) {
        userC2DMData.register();
      }
    }
  }
  
  //Gamer
  boolean gamerLevel = preferences.getBoolean("setting_gamer", true);
  UserAppsPreferencesData userAppsPreferencesData = (UserAppsPreferencesData)UserData.getInstance().getUserData(UserData.AppsPreferences);
  UserAppsPreferencesData.UserAppsPreferencesInfo.AppsPreferencesInfo appsPreferencesData = userAppsPreferencesData.getData();
  // games is always rewritten as 1 or 0 from the checkbox, which defaults to true, and is saved
  // even if unchanged. Analytics custom variable slot 4 mirrors it.
  if(gamerLevel){
    appsPreferencesData.games  = 1;
    SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).setCustomVar(4, "Game level", "1", 1);
  }
  else {
	appsPreferencesData.games  = 0;		
    SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).setCustomVar(4, "Game level", "0", 1);
  }
  userAppsPreferencesData.saveNewData(appsPreferencesData);
}
}
