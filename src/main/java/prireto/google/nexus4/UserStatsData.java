/*
 * Keeps app usage statistics: install time, last open, visit count, and a visit count carried over
 * from earlier versions. fetch builds a new value from a copy of the stored one. It counts a visit
 * only when more than 30 minutes have passed since updateLastActionTime. fetchOlderValue rebuilds
 * the data from the "AppOpenCounter" setting and the analytics visitor variable 2.
 * fixCorruptFirstInstallData runs its check once, on the first isSynced call, and marks install
 * time as -1 when the counter parses but the analytics value does not.
 */
package prireto.google.nexus4;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class UserStatsData extends UserInfoHandler<UserStatsData.UserStatsInfo, UserStatsData.UserStatsInfo.StatsInfo> {
	/**
	 * Used only to read visitor custom variable 2.
	 */
	private SafeGoogleAnalyticsTracker safeGoogleAnalyticsTracker;
	public static class UserStatsInfo extends UserInfoHolder<UserStatsInfo.StatsInfo>
	{
		private static final long serialVersionUID = 1L;
		public static final transient String APP_INSTALL_TIME_FLAG   = "first_run";
		public static final transient String APP_LAST_OPEN_FLAG      = "last_run";
		public static final transient String APP_VISITS_COUNT_FLAG   = "visit_count";
		
		/**
		 * Milliseconds of the last recorded user action. It is transient but is written by
		 * wObject.
		 */
		private transient long lastUserActionTime = 0;
		/**
		 * Stays true until the one-time corruption check has run; it is persisted, so the check is
		 * not repeated.
		 */
		private transient boolean checkIfUserDatabaseIsCorrupt = true;
		/**
		 * Order is the double, four StatsInfo longs, lastUserActionTime, then two booleans.
		 * rObject assigns into userData's fields, so userData must already exist before reading.
		 */
		@Override
		protected void wObject(ObjectOutputStream oos) throws IOException {
			oos.writeDouble(timeStampLastSynced);
			oos.writeLong(userData.mInstallTime);
			oos.writeLong(userData.mLastOpen);
			oos.writeLong(userData.mVisitCount);
			oos.writeLong(userData.mPreviousVersionsVisitCount);
			oos.writeLong(lastUserActionTime);
			oos.writeBoolean(fetchedOlderValue);
			oos.writeBoolean(checkIfUserDatabaseIsCorrupt);
		}

		@Override
		protected void rObject(ObjectInputStream oin) throws IOException, ClassNotFoundException { 
			timeStampLastSynced = oin.readDouble();
			userData.mInstallTime = oin.readLong();
			userData.mLastOpen = oin.readLong();
			userData.mVisitCount = oin.readLong();
			userData.mPreviousVersionsVisitCount = oin.readLong();
			lastUserActionTime = oin.readLong();
			fetchedOlderValue = oin.readBoolean();
			checkIfUserDatabaseIsCorrupt = oin.readBoolean();
		}

		@Override
		public void initData() {
			userData = new StatsInfo();
		}

		@Override
		public HashMap<String, Object> getInfoMap() {
			HashMap<String, Object> tempData = new HashMap<String, Object>();
			tempData.put(APP_INSTALL_TIME_FLAG, userData.mInstallTime);
			tempData.put(APP_LAST_OPEN_FLAG, userData.mLastOpen);
			tempData.put(APP_VISITS_COUNT_FLAG, userData.mVisitCount);
			return tempData;
		}
		
		public class StatsInfo implements Cloneable
		{
			public long mInstallTime = 0;
			public long mLastOpen = 0;
			public long mVisitCount = 0;
			public long mPreviousVersionsVisitCount = 0;
			/**
			 * Field-by-field copy, so callers of getData never share the stored instance.
			 */
			protected StatsInfo clone()
			{
				StatsInfo ti = new StatsInfo();
				
				ti.mInstallTime = this.mInstallTime;
				ti.mLastOpen = this.mLastOpen;
				ti.mVisitCount = this.mVisitCount;
				ti.mPreviousVersionsVisitCount = this.mPreviousVersionsVisitCount;
				
				return ti;
			}
			@Override
			public boolean equals(Object other)
			{
				// A null argument returns false. An argument of another type throws
				// ClassCastException from the cast.
				StatsInfo other_statsInfo = (StatsInfo)other;
				if (other_statsInfo == null)
					return  false;
				return (mInstallTime == other_statsInfo.mInstallTime && mLastOpen == other_statsInfo.mLastOpen
						&& mVisitCount == other_statsInfo.mVisitCount && mPreviousVersionsVisitCount == other_statsInfo.mPreviousVersionsVisitCount);
			}
		}
	}
	
	public UserStatsData(Context ctx, SafeGoogleAnalyticsTracker safeGoogleAnalyticsTracker) {
		this(ctx, safeGoogleAnalyticsTracker, null);
	}

	public UserStatsData(Context ctx, SafeGoogleAnalyticsTracker safeGoogleAnalyticsTracker, OnDataChangedListener onDataChanged) {
		super(ctx, onDataChanged);
		this.safeGoogleAnalyticsTracker = safeGoogleAnalyticsTracker;
	}
	
	@Override
	public boolean isSynced()
	{
		// Runs before every check but does work only while the flag is set.
		fixCorruptFirstInstallData();
		return super.isSynced();
	}
	
	private void fixCorruptFirstInstallData()
	{
		// Some of user's data is corrupt 
		// we need to fix that after the first valid Data restored from analytics
		if(serializedData.checkIfUserDatabaseIsCorrupt){
			// Both probes only test whether the values parse; the parsed numbers are discarded.
			boolean visitCountResotreSuccess = true; 
			boolean firstRunResotreSuccess = true; 
			
			try{
				String s = new Settings("AppOpenCounter").ReadSettings(this.context);
				java.lang.Long.decode(s);
			} catch (Exception e)
			{
				visitCountResotreSuccess = false;
			}
			
			String installFromAnlytics = safeGoogleAnalyticsTracker.getVisitorCustomVar(2);
			try{
				java.lang.Long.decode(installFromAnlytics);
			} catch (Exception e)
			{
				firstRunResotreSuccess = false;
			}
			// Install time becomes -1 only for a readable counter with an unreadable analytics
			// value. The flag is cleared and saved in every case.
			if(firstRunResotreSuccess == false && visitCountResotreSuccess == true)
				serializedData.userData.mInstallTime = -1;
			serializedData.checkIfUserDatabaseIsCorrupt = false;
			saveData();
		}
	}

	@Override
	protected void fetchOlderValue(){ 
		boolean visitCountResotreSuccess = true; 
		// Starts from a fresh holder, discarding current stats.
		initData();
		try{
			String s = new Settings("AppOpenCounter").ReadSettings(this.context);
			// Long.decode accepts decimal, "0x" hex or leading-zero octal; "12" gives 12. A null
			// setting throws and lands in the catch.
			serializedData.userData.mVisitCount = java.lang.Long.decode(s);
		} catch (Exception e)
		{
			// On a counter failure, analytics is not consulted at all.
			serializedData.userData.mInstallTime = 0;
			serializedData.userData.mVisitCount = 0;
			visitCountResotreSuccess = false;
		}
		
		if(visitCountResotreSuccess)
		{
			String installFromAnlytics = safeGoogleAnalyticsTracker.getVisitorCustomVar(2);
			try{
				serializedData.userData.mInstallTime = java.lang.Long.decode(installFromAnlytics);
			} catch (Exception e)
			{
				// With zero visits, install time stays 0, so the next fetch stamps it with the
				// current time. Otherwise -1 marks it unknown, and fetch leaves it alone because
				// only 0 triggers stamping.
				if(serializedData.userData.mVisitCount == 0)
					serializedData.userData.mInstallTime = 0;
				else
					serializedData.userData.mInstallTime = -1;
			}
		}
		super.fetchOlderValue();
	}
	
	@Override 
	protected UserStatsInfo.StatsInfo fetch() {
		long now = System.currentTimeMillis();
		// Stored times are Unix seconds, whereas lastUserActionTime and invalidTime are in
		// milliseconds.
		long currentUnixTime = now / 1000;

		UserStatsInfo.StatsInfo si = getData();
		
		// The carried-over count is folded in once. For example, 5 visits plus 3 carried gives 8,
		// with the carried count set to 0 on the copy.
		if(serializedData.userData.mPreviousVersionsVisitCount > 0)
		{
			si.mVisitCount += serializedData.userData.mPreviousVersionsVisitCount;
			si.mPreviousVersionsVisitCount = 0;
		}
		if (serializedData.userData.mInstallTime == 0)
			si.mInstallTime = currentUnixTime;
		si.mLastOpen = currentUnixTime;

		// A visit counts only after more than 1,800,000 ms of inactivity. With lastUserActionTime
		// at 0, the first fetch always counts one.
		if ((now - serializedData.lastUserActionTime) > invalidTime())
			si.mVisitCount++;

		return si;
	}
	
	public void updateLastActionTime() {
		// Saves immediately so the time survives restarts.
		serializedData.lastUserActionTime = System.currentTimeMillis();
		saveData();
	}

	@Override
	public int getUniqueKey() {
		return UserData.Stats;
	}

	@Override
	protected void initData() {
		serializedData = new UserStatsInfo();
		serializedData.initData();
	}
	
	@Override
	public UserStatsInfo.StatsInfo getData() {
		return serializedData.userData.clone();
	}

	@Override
	public double invalidTime() {
		return 30 * 60 * 1000;
	}
}
