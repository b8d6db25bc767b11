/*
 * Keeps the C2DM registration id and a notification level, with a sync flag and a pending old id
 * held in the serialized holder. fetchOlderValue migrates earlier settings from default shared
 * preferences and Settings entries. fetch then registers or unregisters, depending on whether the
 * level is negative. saveNewData keeps a replaced id as oldRegistrationId, getInfoMap builds the
 * REGISTER or UNREGISTER payload from these fields, and notifyServerHasSynced clears what is no
 * longer needed. register marks the data unsynced, and each saveNewData marks it synced again.
 */
package prireto.google.nexus4;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * This class stores the user's C2DM registration id and notification level.
 */
public class UserC2DMData extends UserInfoHandler<UserC2DMData.UserC2DMInfo, UserC2DMData.UserC2DMInfo.C2DMInfo> {
	
	public UserC2DMData() {
		super();			
	}
	
	public UserC2DMData(Context context, OnDataChangedListener listener) {
		super(context, listener);
	}

	public UserC2DMData(Context context) {
		super(context);
	}
	
	@Override
	protected void fetchOlderValue()
	{
		// Resets to the defaults (level 2, null id) before the older values are read into them.
		this.initData();
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.context);
		// The sentinel -9999 stands for "no stored level".
		int c2dmtemp = sp.getInt("notificationLevel", -9999);
		
		if(c2dmtemp == -9999){
			
			// With no stored level, the old enabled flag decides. Any value but "0" stores 3 and
			// keeps the default level 2, which matches the 3→2 mapping below. "0" stores 0 and
			// sets level -1.
			Settings existsSetting = new Settings("C2DMEnabled");
			
			if (!(existsSetting.ReadSettings(this.context).equalsIgnoreCase("0"))){//if enabled 
				sp.edit().putInt("notificationLevel", 3).commit();
			}
			else{
				this.serializedData.userData.level = -1;
				sp.edit().putInt("notificationLevel", 0).commit();
			}
		}
		else
			switch(c2dmtemp){
				case 0: this.serializedData.userData.level = -1;
						break;
				case 1: this.serializedData.userData.level = 5;
			    		break;
				case 2: this.serializedData.userData.level = 3;
					  	break;
				case 3: this.serializedData.userData.level = 2;
						break;
				case 4: this.serializedData.userData.level = 0;
		  				break;
			}
		
		Settings C2DMRegisterSettings = new Settings("C2DMRegistrationId");
		this.serializedData.userData.registrationId = 
				C2DMRegisterSettings.ReadSettings(this.context);
		
		// The data counts as unsynced only when notifications are on but no id exists yet. For
		// example, id "" with level 2 gives false.
		if(this.serializedData.userData.registrationId.equals("") && this.serializedData.userData.level.intValue() >= 0)
		{
			this.serializedData.isSynced = false;
		}
		else
		{
			this.serializedData.isSynced = true;
		}
		
		// When notifications are off and there is no id, "" becomes null. getInfoMap then returns
		// null unless an old id is pending.
		if(this.serializedData.userData.registrationId.equals("") && this.serializedData.userData.level.intValue() < 0)this.serializedData.userData.registrationId = null;
		
		super.fetchOlderValue();
	}
	
	@Override
	protected void initData() 
	{
		this.serializedData = new UserC2DMInfo();
		this.serializedData.initData();
	}
	
	@Override
	protected UserC2DMInfo.C2DMInfo fetch() 
	{
		// A level of 0 or more registers and a negative level unregisters. Both paths return null.
		if(this.serializedData.userData.level.intValue() >=0)
		{
			this.register();
		}
		else
		{
			this.unregister();
		}
		return null;
	}
	
	@Override
	public int getUniqueKey()
	{
		return UserData.C2DM;
	}
	
	public void notifyServerHasSynced()
	{
		boolean saveData = false;
		// Drops the pending old id. When notifications are off (-1), the current id is dropped
		// too. Data is saved only if something was cleared.
		if( this.serializedData.oldRegistrationId != null )
		{
			this.serializedData.oldRegistrationId = null;
			saveData = true;
		}
		
		if(this.serializedData.userData.level.intValue() == -1)
		{
			this.serializedData.userData.registrationId = null;
			saveData = true;
		}
		
		if(saveData)
		{
			this.saveData();
		}
	}
	
	@Override
	public void saveNewData(UserC2DMInfo.C2DMInfo newData)
	{
		// The update is synchronized on the UserData instance.
		synchronized(UserData.getInstance())
		{
			this.setIsSynced(true);
			// The current id becomes the old id only when it is non-empty, the new id differs or
			// is missing, and no old id is already pending. Example: stored "A", new "B" gives old
			// "A"; a later change to "C" keeps old "A" until notifyServerHasSynced clears it.
			if((this.serializedData.userData.registrationId != null) && (this.serializedData.userData.registrationId.length() > 0) && 
					(newData == null || newData.registrationId == null || !newData.registrationId.equals(this.serializedData.userData.registrationId)) && 
					 (this.serializedData.oldRegistrationId == null)
					)
			{
				this.serializedData.oldRegistrationId = new String(this.serializedData.userData.registrationId);
			}
			super.saveNewData(newData);
		}
	}
	
	/**
	 * 
	 * @return a copy of the C2DM data.
	 */
	@Override
	public UserC2DMInfo.C2DMInfo getData()
	{
		return (this.serializedData.userData.clone());
	}
	
	/**
	 * This method sends a REGISTER intent to the C2DM service
	 */
	public void register() 
	{
		this.setIsSynced(false);
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		// The "app" extra is a broadcast PendingIntent that identifies this app to the C2DM
		// service.
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(this.context, 0, new Intent(), 0)); 
		registrationIntent.putExtra("sender", UserC2DMInfo.emailOfSender); 
		this.context.startService(registrationIntent);
	}
	
	/**
	 * This method sends an UNREGISTER intent to the C2DM service
	 */
	public void unregister() 
	{
		// Saving level -1 and a null id first moves the current id into oldRegistrationId.
		// getInfoMap then sends that id with type UNREGISTER.
		UserC2DMData.UserC2DMInfo.C2DMInfo newC2DMInfo = this.getData();
		newC2DMInfo.level = -1;
		newC2DMInfo.registrationId = null;
		this.saveNewData(newC2DMInfo);
		
		Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
		unregIntent.putExtra("app", PendingIntent.getBroadcast(this.context, 0, new Intent(), 0));
		this.context.startService(unregIntent);
	}
	
	public void setIsSynced(Boolean isSynced)
	{
		// Saves only when the flag actually changes.
		if( this.serializedData.isSynced != isSynced)
		{
			this.serializedData.isSynced = isSynced;
			this.saveData();
		}
	}
	
	@Override
	public boolean isSynced()
	{
		return this.serializedData.isSynced;
	}
	
	public boolean hasValidRegistrationID() 
	{
		// An id counts as valid only if it is longer than 5 characters. With the level at 0 or
		// more, the current id is checked; with a negative level, the pending old id is checked.
		return(this.serializedData.userData == null? false : (
				(this.serializedData.userData.level.intValue()>=0 && this.serializedData.userData.registrationId != null && this.serializedData.userData.registrationId.length()>5)? 
						true : (this.serializedData.userData.level.intValue()<0 &&  
							this.serializedData.oldRegistrationId != null && this.serializedData.oldRegistrationId.length()>5)));
	}
	
	@Override
	public double invalidTime() {
		return 3.14496E12;
	}

	public static class UserC2DMInfo extends UserInfoHolder<UserC2DMInfo.C2DMInfo>
	{
		public static final transient String CLIENT_ID_FLAG = "client_id";
		public static final transient String CLIENT_OLD_ID_FLAG = "old_id";
		public static final transient String TYPE_FLAG = "type";
		public static final transient String C2DM_LEVEL_FLAG = "level";
		public static final transient String emailOfSender = "push@sender.example";
		
		private static final long serialVersionUID = 1L;
		
		/**
		 * Although these fields are transient, wObject and rObject write and read them explicitly.
		 */
		private transient boolean isSynced = false;
		private transient String oldRegistrationId = null;
		
		@Override
		protected void wObject(ObjectOutputStream out) throws IOException
		{
			// This write order must match rObject field for field.
			out.writeInt(this.userData.level);
			out.writeObject(this.userData.registrationId);
			out.writeObject(this.oldRegistrationId);
			out.writeBoolean(this.isSynced);
			out.writeBoolean(fetchedOlderValue);
		}

		@Override
		protected void rObject(ObjectInputStream in) throws IOException, ClassNotFoundException
		{
			this.userData.level = in.readInt();
			this.userData.registrationId = (String) in.readObject();
			this.oldRegistrationId = (String) in.readObject();
			this.isSynced = in.readBoolean();
			fetchedOlderValue = in.readBoolean();
		}
		
		@Override
		public void initData() 
		{
			this.userData = new C2DMInfo();
		}
		
		@Override
		public HashMap<String, Object> getInfoMap()
		{
			HashMap<String,Object> values = new HashMap<String, Object>();
			
			// Example: level 2, id "X", no old id gives {client_id:X, type:REGISTER, level:2}.
			// Level -1, id null, old "A" gives {client_id:A, type:UNREGISTER}. It returns null
			// when there is nothing to send.
			if(this.userData.registrationId == null && this.oldRegistrationId == null)
			{
				values = null;
			}
			else
			{
				if(this.userData.level.intValue() >= 0)
				{
					if(this.userData.registrationId == null)
					{
						values = null;
					}
					else
					{
						values.put(CLIENT_ID_FLAG, this.userData.registrationId);
						values.put(TYPE_FLAG, "REGISTER");
						values.put(C2DM_LEVEL_FLAG, this.userData.level);
						
						if(this.oldRegistrationId != null && this.oldRegistrationId.length() > 5)
						{
							values.put(CLIENT_OLD_ID_FLAG, this.oldRegistrationId);
						}
					}
				}
				else
				{
					if(this.oldRegistrationId == null)
					{
						values = null;
					}
					else
					{
						values.put(CLIENT_ID_FLAG, this.oldRegistrationId);
						values.put(TYPE_FLAG, "UNREGISTER");
					}
				}
			}
			return values;
		}
		
		public class C2DMInfo implements Cloneable
		{
			public String registrationId;
			public Integer level;
			
			public C2DMInfo()
			{
				this.registrationId = null;
				this.level = 2;
			}
			
			@Override
			protected C2DMInfo clone()
			{
				C2DMInfo toReturn = new C2DMInfo();
				
				toReturn.level = (this.level == null? null : Integer.valueOf(this.level));
				toReturn.registrationId = (this.registrationId == null? null : new String(this.registrationId));
				
				return toReturn;
			}
			
			@Override
			public boolean equals(Object o)
			{
				boolean result = true;
				C2DMInfo anotherC2DM = (C2DMInfo)o;
				
				if(anotherC2DM == null)result=false;
				else
				{
					if(this.level != anotherC2DM.level)
					{
						result = false;
					}
					// Two null ids count as equal. A null id never equals a non-null one.
					if(!(this.registrationId == null && anotherC2DM.registrationId == null))
					{
						if(this.registrationId == null || anotherC2DM.registrationId == null)
						{
							result = false;
						}
						else if(!this.registrationId.equals(anotherC2DM.registrationId))
						{
							result = false;
						}
					}
				}
				
				return result;
			}
		}
	}
}
