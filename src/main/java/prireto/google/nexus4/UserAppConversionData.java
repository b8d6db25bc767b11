/*
 * Keeps per-user counters for the conversion popup and conversion screen, stored through the
 * generic UserInfoHandler and UserInfoHolder pair under the UserData.AppConversion key. The update
 * methods change the holder's record in place and then call saveData. getData hands out a copy, so
 * callers cannot change stored state. fetch returns null. The holder's custom write and read
 * methods define the stored layout.
 */
package prireto.google.nexus4;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class UserAppConversionData
		extends
		UserInfoHandler<UserAppConversionData.UserAppConversionInfo, UserAppConversionData.UserAppConversionInfo.AppConversionInfo> {

	public UserAppConversionData() {
		super();
	}

	public UserAppConversionData(Context ctx) {
		super(ctx);
	}

	public UserAppConversionData(Context ctx, OnDataChangedListener listener) {
		super(ctx, listener);
	}

	@Override
	protected UserAppConversionInfo.AppConversionInfo fetch() {
		return null;
	}

	@Override
	protected void initData() {
		// The holder must exist before its initData runs, because initData fills its userData with
		// default counters.
		serializedData = new UserAppConversionInfo();
		serializedData.initData();
	}

	@Override
	public int getUniqueKey() {
		return UserData.AppConversion;
	}

	@Override
	public UserAppConversionInfo.AppConversionInfo getData() {
		return serializedData.userData.clone();
	}

	@Override
	public double invalidTime() {
		return 3144960 * 1000000.0;
	}

	/**
	 * Records a popup shown now: the current time in seconds, the visit count from the stats
	 * record, and one more popup. For example, a clock of 1500 ms stores 1, because integer
	 * division drops the remainder.
	 */
	public void updateConversionPopupTimeAndVisit(UserStatsData.UserStatsInfo.StatsInfo statsInfo) {
		// popup time is kept in seconds
		this.serializedData.userData.mLastConvertPopupTime = System
				.currentTimeMillis() / 1000L;
		this.serializedData.userData.mLastConvertPopupVisit = statsInfo.mVisitCount;
		this.serializedData.userData.mConvertionPopCount = (1 + this.serializedData.userData.mConvertionPopCount);
		saveData();
	}

	/**
	 * Only moves the last-popup visit forward. The time and the popup count are left alone.
	 */
	public void updateConversionPopupVisit(UserStatsData.UserStatsInfo.StatsInfo statsInfo) {
		this.serializedData.userData.mLastConvertPopupVisit = statsInfo.mVisitCount;
		saveData();
	}

	public void incrementConverionSceenCount() {
		this.serializedData.userData.mConvertionScreenCount = (1 + this.serializedData.userData.mConvertionScreenCount);
		saveData();
	}

	public static class UserAppConversionInfo extends
			UserInfoHolder<UserAppConversionInfo.AppConversionInfo> {
		private static final long serialVersionUID = 1L;

		/**
		 * As an inner class, each record belongs to a holder instance. New records start with zero
		 * counters and mRemindConversionPopup set to true.
		 */
		public class AppConversionInfo implements Cloneable {

			public long mLastConvertPopupTime;
			public long mLastConvertPopupVisit;
			public long mConvertionPopCount;
			public boolean mRemindConversionPopup;
			public long mConvertionScreenCount;

			public AppConversionInfo() {

				this.mLastConvertPopupTime = 0;
				this.mLastConvertPopupVisit = 0;
				this.mConvertionPopCount = 0;
				this.mRemindConversionPopup = true;
				this.mConvertionScreenCount = 0;
			}

			@Override
			protected AppConversionInfo clone() {
				AppConversionInfo mInfo = new AppConversionInfo();
				mInfo.mLastConvertPopupTime = mLastConvertPopupTime;
				mInfo.mLastConvertPopupVisit = mLastConvertPopupVisit;
				mInfo.mConvertionPopCount = mConvertionPopCount;
				mInfo.mRemindConversionPopup = mRemindConversionPopup;
				mInfo.mConvertionScreenCount = mConvertionScreenCount;
				return mInfo;
			}

			@Override
			public boolean equals(Object o) {
				AppConversionInfo o1 = (AppConversionInfo) o;
				if ((o1 != null)
						&& (this.mLastConvertPopupTime == o1.mLastConvertPopupTime)
						&& (mLastConvertPopupVisit == o1.mLastConvertPopupVisit)
						&& (this.mConvertionPopCount == o1.mConvertionPopCount)
						&& (this.mRemindConversionPopup == o1.mRemindConversionPopup)
						&& (this.mConvertionScreenCount == o1.mConvertionScreenCount)) {
					return true;
				}
				return false;
			}
		}

		@Override
		protected void wObject(ObjectOutputStream out) throws IOException {
			out.writeDouble(this.timeStampLastSynced);
			out.writeBoolean(this.fetchedOlderValue);
			out.writeLong(this.userData.mLastConvertPopupTime);
			out.writeLong(this.userData.mLastConvertPopupVisit);
			out.writeLong(this.userData.mConvertionPopCount);
			out.writeBoolean(this.userData.mRemindConversionPopup);
			out.writeLong(this.userData.mConvertionScreenCount);

		}

		@Override
		protected void rObject(ObjectInputStream in) throws IOException,
				ClassNotFoundException {
			this.timeStampLastSynced = in.readDouble();
			this.fetchedOlderValue = in.readBoolean();
			this.userData.mLastConvertPopupTime = in.readLong();
			this.userData.mLastConvertPopupVisit = in.readLong();
			this.userData.mConvertionPopCount = in.readLong();
			this.userData.mRemindConversionPopup = in.readBoolean();
			this.userData.mConvertionScreenCount = in.readLong();
		}

		@Override
		public void initData() {
			// Records are created here through the holder, since the inner class needs an
			// enclosing instance.
			this.userData = new AppConversionInfo();

		}

		@Override
		public HashMap<String, Object> getInfoMap() {
			return new HashMap<String, Object>();
		}

	}
}
