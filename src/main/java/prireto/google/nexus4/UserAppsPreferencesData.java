/*
 * Stores whether the user wants games shown, as a serialized holder managed by the inherited
 * handler. The value is set only through a two-button dialog: each button records an analytics
 * event, edits a copy of the stored data and passes it to saveNewData. saveNewData shows a toast
 * when the choice differs from the stored one, then delegates to the base class. getFilter turns
 * the stored choice into a one-element filter, and the holder writes and reads its fields in one
 * fixed order.
 */
package prireto.google.nexus4;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * This class stores what the user likes or doesn't like in terms of played games.
 * If the user likes to play games, this value is set to APP_TYPE_MIX (1), otherwise APP_TYPE_NO_APPS (0).
 */
public class UserAppsPreferencesData extends UserInfoHandler<UserAppsPreferencesData.UserAppsPreferencesInfo,
UserAppsPreferencesData.UserAppsPreferencesInfo.AppsPreferencesInfo> {
	
	public UserAppsPreferencesData() {
		super();			
	}
	
	public UserAppsPreferencesData(Context context, OnDataChangedListener listener) {
		super(context, listener);
	}

	public UserAppsPreferencesData(Context context) {
		super(context);
	}
	
	@Override
	public double invalidTime() {
		return 3.14496E12;
	}
	
	@Override
	public void saveNewData(UserAppsPreferencesInfo.AppsPreferencesInfo newData)
	{ 	
		// The stored value is read before the base class receives the new data. A null newData
		// skips the toast but is still passed on.
		if(newData != null && this.serializedData.userData.games != newData.games)
		{
			showToastMessage(context,newData.games);
		}
		
		super.saveNewData(newData);
	}
	
	public void showToastMessage(Context context, int games)
	{
		// Any value other than APP_TYPE_NO_APPS, including the initial -1, shows the "now
		// displaying" message.
		if(games == UserAppsPreferencesInfo.APP_TYPE_NO_APPS)
		{
			Toast.makeText(context, "OK, from now on we won't show you game drips",
				    Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(context, "Got it, now displaying game drips",
				    Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	protected UserAppsPreferencesInfo.AppsPreferencesInfo fetch() 
	{
		// Returns null; the preference only changes through the buttons in fetchManually.
		return null;
	}
	
	@Override
	public int getUniqueKey()
	{
		return UserData.AppsPreferences;
	}
	
	/**
	 * 
	 * This method asks the user for his/her apps preferences,
	 * and set data accordingly.
	 * 
	 * @param context The context from which this method is called.
	 * The context depends on what activity do we want to show to the user. 
	 * 
	 */
	public void fetchManually(Context context)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		// getData returns a clone, so the buttons edit a copy and saveNewData can compare it with
		// the untouched stored value. The copy is taken when the dialog is built, not when a
		// button is pressed.
		final UserAppsPreferencesInfo.AppsPreferencesInfo newData = this.getData();
		final Context mContext = context;
		// Set Dialog Title
		builder.setTitle("Personalize Your Drips");
		// Set Dialog Message
		
		builder.setMessage("You can always change your preferences on the settings menu");
	    
		// Positive button
		builder.setPositiveButton("I Like Games", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				SafeGoogleAnalyticsTracker.getInstance(mContext).trackEvent("Personalization Popup", 
						"Game personalization", "I Like Games", 1);
				
				SafeGoogleAnalyticsTracker.getInstance(mContext).setCustomVar(4, "Game level", 
						Integer.toString(UserAppsPreferencesInfo.APP_TYPE_MIX),1);
				
				newData.games =  UserAppsPreferencesInfo.APP_TYPE_MIX;
				saveNewData(newData);
			}
		});

		// Negative Button
		builder.setNegativeButton("I Don't Like Games", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				SafeGoogleAnalyticsTracker.getInstance(mContext).trackEvent("Personalization Popup", 
						"Game personalization", "I Don't Like Games", 1);
				
				SafeGoogleAnalyticsTracker.getInstance(mContext).setCustomVar(4, "Game level", 
						Integer.toString(UserAppsPreferencesInfo.APP_TYPE_NO_APPS),1);
				
				newData.games = UserAppsPreferencesInfo.APP_TYPE_NO_APPS;
				saveNewData(newData);
			}
		});
		
		// Show the dialog on the screen
		AlertDialog aDialog = builder.show();
		// With cancel disabled, the back key cannot close the dialog, so the user has to press one
		// of the two buttons.
		aDialog.setCancelable(false);
		
		// Shrink the message text
		TextView oldTextView =(TextView)aDialog.findViewById(android.R.id.message);
		Spannable span = new SpannableString(oldTextView.getText());
		span.setSpan(new RelativeSizeSpan(0.7f),0, oldTextView.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		oldTextView.setText(span);
	}
	
	@Override
	public UserAppsPreferencesInfo.AppsPreferencesInfo getData()
	{
		// Returns a copy so callers cannot change the stored state without going through
		// saveNewData.
		return (this.serializedData.userData.clone());
	}
	
	public String[] getFilter()
	{
		String filterStrings[];
		
		// Example: games 0 gives {"2"} (APP_TYPE_APP); games 1 or the initial -1 gives {"254"}
		// (APP_TYPE_UNKOWN).
		if(this.serializedData.userData.games 
				!= UserAppsPreferencesInfo.APP_TYPE_NO_APPS)
		{
			filterStrings = new String[1];
			filterStrings[0] = String.valueOf(UserAppsPreferencesInfo.APP_TYPE_UNKOWN);
		}
		else
		{
			
			filterStrings = new String[1];
			filterStrings[0] = String.valueOf(UserAppsPreferencesInfo.APP_TYPE_APP);
		}
		
		return filterStrings;
	}
	
	@Override
	protected void initData() 
	{
		this.serializedData = new UserAppsPreferencesInfo();
		this.serializedData.initData();
	}
	
	/**
	 * Serializable holder of the user's apps preferences.
	 */
	public static class UserAppsPreferencesInfo extends UserInfoHolder<UserAppsPreferencesInfo.AppsPreferencesInfo>
	{
		public static final transient int APP_TYPE_APP = 2;
		public static final transient int APP_TYPE_GAME = 3; 
		public static final transient int APP_TYPE_MIX = 1;
		public static final transient int APP_TYPE_NO_APPS = 0;
		public static final transient int APP_TYPE_UNKOWN = 254;
		
		public static final transient String GAMES_FLAG = "games_opt";
		
		private static final long serialVersionUID = 1L;
		
		@Override
		protected void wObject(ObjectOutputStream out) throws IOException
		{
			// This write order must match rObject exactly, because the stream holds no field
			// names. Changing one without the other misreads data that is already stored.
			out.writeDouble(timeStampLastSynced);
			out.writeInt(userData.games);
			out.writeInt(userData.apps);
			out.writeBoolean(fetchedOlderValue);
		}

		@Override
		protected void rObject(ObjectInputStream in) throws IOException, ClassNotFoundException
		{
			timeStampLastSynced = in.readDouble();
			// Values are assigned into the existing userData, so initData must have created it
			// before reading.
			userData.games = in.readInt();
			userData.apps = in.readInt();
			fetchedOlderValue = in.readBoolean();
			
		}
		
		@Override
		public void initData() 
		{
			userData = new AppsPreferencesInfo();
		}
		
		@Override
		public HashMap<String,Object> getInfoMap()
		{
			HashMap<String,Object> hashMap = new HashMap<String,Object>();
			
			// Only games goes into the map; apps is stored but not included.
			hashMap.put(GAMES_FLAG, userData.games);

			return (hashMap);
		}
		
		/**
		 * As an inner class, each instance belongs to an enclosing UserAppsPreferencesInfo. Both
		 * fields start at -1, which none of the APP_TYPE constants use.
		 */
		public class AppsPreferencesInfo implements Cloneable
		{
			public Integer games;
			public Integer apps;
			
			public AppsPreferencesInfo()
			{
				this.games = -1;
				this.apps = -1;
			}
			
			@Override
			protected AppsPreferencesInfo clone()
			{
				AppsPreferencesInfo toReturn = new AppsPreferencesInfo();
				
				// Null fields stay null in the copy.
				toReturn.games = (this.games == null? null : Integer.valueOf(this.games) );
				toReturn.apps = (this.apps == null? null : Integer.valueOf(this.apps) );
				
				return toReturn;
			}
			
			@Override
			public boolean equals(Object o)
			{
				boolean result = true;
				// The cast comes before the null check. A null argument passes the cast and gives
				// false, while an object of another class throws ClassCastException.
				AppsPreferencesInfo anotherAPP = (AppsPreferencesInfo)o;
				
				if(anotherAPP == null)result=false;
				else
				{
					if(this.games != anotherAPP.games)
					{
						result = false;
					}
					if(this.apps != anotherAPP.apps)
					{
						result = false;
					}
				}
				
				return result;
			}			
		}
	}

}
