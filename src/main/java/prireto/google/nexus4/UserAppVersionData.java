/*
 * Keeps the app's version name as a single string under the UserData.AppVersion key. fetch reads
 * it from the package manager, and it is stored through the UserInfoHandler and UserInfoHolder
 * pair. getData returns a new String copy, and invalidTime is 0.
 */
package prireto.google.nexus4;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class UserAppVersionData extends UserInfoHandler<UserAppVersionData.UserAppVersionInfo, String> {

    public UserAppVersionData(){
      super();
    }
    public UserAppVersionData(Context ctx, OnDataChangedListener listener){
      super(ctx, listener);
    }
    public UserAppVersionData(Context ctx){
      super(ctx);
    }

    @Override
    protected void initData() {
      this.serializedData = new UserAppVersionInfo();
      this.serializedData.initData();
    }

    @Override
    protected String fetch() {
    	// "0" is returned when the package cannot be found.
    	String name = "0";
      try {
        name = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
      } catch (PackageManager.NameNotFoundException e) {
        // keep the default version name
      }
      return name;
    }

    @Override
    public int getUniqueKey() {
      return UserData.AppVersion;
    }

    @Override
    public String getData() {
      return new String(this.serializedData.userData);
    }

    @Override
    public double invalidTime() {
      return 0;
    }
  
    public static class UserAppVersionInfo extends UserInfoHolder<String> {

      private static final long serialVersionUID = 1L;
      
      public final transient static String APP_VERSION_FLAG = "app_ver";

      @Override
      protected void wObject(ObjectOutputStream out) throws IOException {
        // Writes the sync time, the version string and then the fetched flag. rObject reads in the
        // same order, so any change must be made to both.
        out.writeDouble(this.timeStampLastSynced);
        out.writeObject(this.userData);
        out.writeBoolean(this.fetchedOlderValue);
      }

      @Override
      protected void rObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        this.timeStampLastSynced = in.readDouble();
        this.userData = (String) in.readObject();
        this.fetchedOlderValue = in.readBoolean();
      }

      @Override
      public void initData() {
          this.userData = new String();
      }

      @Override
      public HashMap<String, Object> getInfoMap() {
          HashMap<String, Object> hashMap = new  HashMap<String, Object>();
          // Exposes the version under the app_ver key, which is the only entry in the map.
          hashMap.put(APP_VERSION_FLAG, this.userData);
          return hashMap;
      }
      
    }

}
