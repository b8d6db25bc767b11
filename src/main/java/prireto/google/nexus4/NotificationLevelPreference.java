/*
 * Makes the list preference store its choice as an int, and read it back as the string
 * ListPreference matches against its entry values.
 */
package prireto.google.nexus4;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * The notification level list of the settings screen. The choice is kept as an int (0 to 4, the
 * index splash.getNotificationLevel takes), as SettingsMenu and UserC2DMData read and write it.
 */
public class NotificationLevelPreference extends ListPreference {

	public NotificationLevelPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean persistString(String value) {
		// Entry values have to be decimal integers, or parseInt throws; choosing "3" stores the
		// int 3.
		return persistInt(Integer.parseInt(value));
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		if (!getSharedPreferences().contains(getKey())) return defaultReturnValue;
		return String.valueOf(getPersistedInt(0));
	}
}
