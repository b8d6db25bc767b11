/*
 * Handles the device record, a fixed set of product strings whose product_id goes to the server
 * under gen_nid. The handler hands out clones of the stored DeviceInfo, and fetch fills a clone
 * with constant values. The inherited saveNewData compares old and new data with DeviceInfo.equals
 * to decide whether to notify. The holder writes its fields in a fixed order that rObject reads
 * back.
 */
package prireto.google.nexus4;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class UserDeviceData extends UserInfoHandler<UserDeviceData.UserDeviceInfo, UserDeviceData.UserDeviceInfo.DeviceInfo> {

	/**
	 * Without a context, loadData fails on the file path and the defaults from initData stay.
	 */
	public UserDeviceData() {
	}

	public UserDeviceData(Context context, OnDataChangedListener listener) {
		super(context, listener);
	}
	
	public UserDeviceData(Context context) {
		super(context);
	}

	static public class UserDeviceInfo extends UserInfoHolder<UserDeviceInfo.DeviceInfo> {
		private static final long serialVersionUID = 2L;
		public static final transient String DEVICE_FLAG="gen_nid";

		public class DeviceInfo implements Cloneable {
			public String product_id = "535203";
			public String BASE_FEED_URL = "http://feeds.example/google/nexus_4/rss.xml";
			public String LOGO_NAME = "Google Nexus 4";
			public String FULL_PRODUCT_NAME = "Google Nexus 4";
			public String PACKAGE_NAME = "prireto.google.nexus4";
			
			
			@Override
			protected DeviceInfo clone() {

				// Builds a separate DeviceInfo with copied strings, so edits to a returned copy
				// never touch the stored one.
				DeviceInfo toReturn = new DeviceInfo();
				toReturn.product_id = new String(product_id);
				toReturn.BASE_FEED_URL = new String(BASE_FEED_URL);
				toReturn.LOGO_NAME = new String(LOGO_NAME);
				toReturn.FULL_PRODUCT_NAME = new String(FULL_PRODUCT_NAME);
				toReturn.PACKAGE_NAME = new String(PACKAGE_NAME);
				
				return toReturn;
			}

			@Override
			public boolean equals(Object o) {
				// Two records are equal only when all five strings match, so re-saving the same
				// fetched values raises no change event.
				DeviceInfo other = (DeviceInfo) o;
				return (other != null)
						&& this.product_id.equals(other.product_id)
						&& this.BASE_FEED_URL.equals(other.BASE_FEED_URL)
						&& this.LOGO_NAME.equals(other.LOGO_NAME)
						&& this.FULL_PRODUCT_NAME
								.equals(other.FULL_PRODUCT_NAME)
						&& this.PACKAGE_NAME
						.equals(other.PACKAGE_NAME);
			}

		}

		@Override
		protected void wObject(ObjectOutputStream out) throws IOException {
			// This field order must match rObject exactly; the timestamp is written as a double.
			out.writeObject(userData.product_id);
			out.writeDouble(timeStampLastSynced);
			out.writeBoolean(fetchedOlderValue);

			out.writeObject(userData.BASE_FEED_URL);
			out.writeObject(userData.FULL_PRODUCT_NAME);
			out.writeObject(userData.LOGO_NAME);
			out.writeObject(userData.PACKAGE_NAME);
		}

		@Override
		protected void rObject(ObjectInputStream in) throws IOException,
				ClassNotFoundException {
			userData.product_id = (String) in.readObject();
			timeStampLastSynced = in.readDouble();
			fetchedOlderValue = in.readBoolean();

			userData.BASE_FEED_URL = (String) in.readObject();
			userData.FULL_PRODUCT_NAME = (String) in.readObject();
			userData.LOGO_NAME = (String) in.readObject();
			userData.PACKAGE_NAME = (String) in.readObject();
			
		}

		@Override
		public void initData() {
			userData = new DeviceInfo();
		}

		@Override
		public HashMap<String, Object> getInfoMap()
		{
			HashMap<String,Object> toReturn = new HashMap<String,Object> ();
			// Only product_id reaches the server query.
			toReturn.put(DEVICE_FLAG, userData.product_id);
			return toReturn;		
		}

	}

	@Override
	protected UserDeviceInfo.DeviceInfo fetch() {
		// Works on a clone from getData, so PACKAGE_NAME keeps its stored value while the other
		// four fields are overwritten.
		UserDeviceInfo.DeviceInfo di = getData();
		di.product_id ="535203";
		di.BASE_FEED_URL = "http://feeds.example/google/nexus_4/rss.xml";
		di.LOGO_NAME = "Google Nexus 4";
		di.FULL_PRODUCT_NAME = "Google Nexus 4";
			
		return di;
	}

	@Override
	public int getUniqueKey() {
		return UserData.Device;
	}

	@Override
	public UserDeviceInfo.DeviceInfo getData() {
		return serializedData.userData.clone();
	}

	@Override
	public double invalidTime() {
		// isSynced compares elapsed ms against this, so a saved device record is in practice never
		// fetched again.
		return 3.14496E12; // About a hundred years
	}

	@Override
	protected void initData() {
		// These defaults stay when no file exists or reading fails; otherwise loadData replaces
		// them.
		serializedData =  new UserDeviceInfo();
		serializedData.initData();		
	}
	

}
