/*
 * Runs the screen where the user connects a Facebook account, gets registered with a remote
 * add-user service and is then offered a feed dialog for a wall post. onCreate restores the shared
 * static Facebook session and builds the layout and its texts from the stored config. If
 * splash.online_config is missing, it instead relaunches the app. The facebooklogin button's touch
 * listener is rebound after every state change: the login handlers (onFBLogin,
 * onNoFacebookFBLogin) bind it to onFBLogout, and onFBLogout binds it back to onNoFacebookFBLogin.
 * onResume and onPause toggle FaceContext, splash.from_sync and the banner in Drip, which other
 * listeners read to know whether this screen is in front.
 */
package prireto.google.nexus4;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Face extends Activity {
    private LoginButton mLoginButton;
    /**
     * Assigned only in onCreate's normal branch; SampleDialogListener needs it to fetch a
     * published post.
     */
    private AsyncFacebookRunner mAsyncRunner;
    /**
     * One static session shared by every instance; it is reloaded from SessionStore in onCreate
     * and onResume, and saved after login and logout.
     */
    public static Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
    /**
     * Set to true on the UI thread once a logout has finished; nothing in this class resets it.
     */
    public static Boolean SSOLogoutDone = false;
    public RelativeLayout register_lay;
    /**
     * Points at this activity only between onResume and onPause, so onAuthSucceed can tell whether
     * this instance is the one in front.
     */
    public static Context FaceContext = null;
    public static Context FaceCtx = null;
    /**
     * Replaced each time a feed dialog is opened after login.
     */
    public static SampleDialogListener diaListener;
    /**
     * Both fonts are static, so they are loaded from assets once per process and reused by later
     * instances.
     */
    private static Typeface font = null;
    private static Typeface fontRoundedBold = null;
    /**
     * Handles the result of fetching a just-published post by id; it only logs the outcome, and
     * its UI-thread runnable does nothing.
     */
    public class WallPostRequestListener extends
            BaseRequestListener {
        @Override
        public void onComplete(final String response) {
            Log.d("Facebook-Example", "Got response: " + response);
            // Stays "<empty>" when the response is not valid JSON, is a Facebook error, or has no
            // "message" field, since getString throws in that case.
            String message = "<empty>";
            try {
                JSONObject json = Util.parseJson(response);
                message = json.getString("message");
            } catch (JSONException e) {
                Log.w("Facebook-Example", "JSON Error in response");
            } catch (FacebookError e) {
                Log.w("Facebook-Example", "Facebook Error: " + e.getMessage());
            }
            Log.w("Facebook-Example", "Facebook Error: " + message);
            Face.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @Override
        public void onFacebookError(FacebookError e) {
        }
    }
	public Handler handler = new Handler();
    
    public class SampleDialogListener extends BaseDialogListener {
        @Override
        public void onComplete(Bundle values) {
            final String postId = values.getString("post_id");
            // The feed dialog returns a post_id only when the post was actually published; null
            // means the user closed it without posting.
            if (postId != null) {
            	SafeGoogleAnalyticsTracker.getInstance(getApplicationContext())
            	.trackEvent("Get in sync", "Wall Post","Published",1);
                // Requests the new post by its id; this relies on mAsyncRunner having been created
                // in onCreate.
                Face.this.mAsyncRunner.request(postId,
                        new WallPostRequestListener());
            } else {
            	
            	SafeGoogleAnalyticsTracker.getInstance(getApplicationContext())
            	.trackEvent("Get in sync", "Wall Post","Not Published",1);
            }
        }

        @Override
        public void onError(DialogError e) {
        	
        	SafeGoogleAnalyticsTracker.getInstance(getApplicationContext())
        	.trackEvent("Get in sync", "Wall Post","Error",1);
        }

        @Override
        public void onFacebookError(FacebookError e) {
        	
        	SafeGoogleAnalyticsTracker.getInstance(getApplicationContext())
        	.trackEvent("Get in sync", "Wall Post","Error",1);
        }
    }
    public class SampleAuthListener implements SessionEvents.AuthListener {
        @Override
        public void onAuthSucceed() {
        	splash.from_sync = true;
        	
        	SafeGoogleAnalyticsTracker.getInstance(getApplicationContext())
        	.trackEvent("Get in sync", "Facebook Connect","Success",1);
        	// The toast is scheduled only if this instance is the one in front and LoginButton.me
        	// holds a registration reply; all three conditions must hold.
        	if (Face.FaceContext != null & Face.FaceContext == Face.this  & LoginButton.me != null)
    		{
	    		// Removing before posting means several auth successes within 2000 ms produce a
	    		// single toast, shown 2 s after the last one.
	    		handler.removeCallbacks(prireto_registration_response);
	    		handler.postDelayed(prireto_registration_response, 2000);
    		}
        	
        	
        }
        
        
        
        @Override
        public void onAuthFail(String error) {
        	SafeGoogleAnalyticsTracker.getInstance(getApplicationContext())
        	.trackEvent("Get in sync", "Facebook Connect","Fail",1);
        }
    }
	/**
	 * Built in onCreate; it shows LoginButton.me as a long toast.
	 */
	public Runnable prireto_registration_response;

    public class SampleLogoutListener implements SessionEvents.LogoutListener {
        @Override
        public void onLogoutBegin() {
        }
        
        @Override
        public void onLogoutFinish() {
        }
    }
    public SampleAuthListener faceAuthLis = new SampleAuthListener();
    public SampleLogoutListener faceOutLis = new SampleLogoutListener();
    public serverCom scom = new serverCom();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before anything below asks isSessionValid.
        SessionStore.restore(facebook, this);
    	SafeGoogleAnalyticsTracker.getInstance(getApplicationContext());
    	
    FaceContext = this;
    FaceCtx = this;
    	 
        // Without the online config this screen can't be built. The app's launch intent is
        // restarted with CLEAR_TOP and this activity finishes, so none of the setup in the else
        // branch runs.
        if (splash.online_config == null) {
        	Intent i = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage( getBaseContext().getPackageName() );
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
		}
    	else
    	{

    	        if ("YOUR_FACEBOOK_APP_ID" == null) {
    	            Util.showAlert(this, "Warning", "Facebook Applicaton ID must be " +
    	                    "specified before running this example: see Example.java");
    	        }
    	        
    	        setContentView(R.layout.face);
    	        if (font == null)
    	        {
    	        	font = Typeface.createFromAsset(getApplicationContext().getAssets(), "arial.ttf");
    	        }
    	        if (fontRoundedBold == null)
    	        {
    	        fontRoundedBold = Typeface.createFromAsset(getApplicationContext().getAssets(), "arlrdbd.ttf");
    	        }
    	       
    	        // With a valid session the login button shows the logout image, and its listener
    	        // turns a release into onFBLogout.
    	        if (facebook.isSessionValid()) {
    	        	final Button v = (Button) findViewById(R.id.facebooklogin);
    	        	v.setBackgroundResource(R.drawable.logout);
    	        	v.setOnTouchListener(new View.OnTouchListener() {
        				@Override
        	    	    public boolean onTouch(View v, MotionEvent theMotion) {
        	    	        // DOWN swaps in the pressed image and UP triggers the action;
        	    	        // returning true consumes every event, so no click listener on the
        	    	        // button ever fires.
        	    	        switch (theMotion.getAction())
        	    	        {
        	    	        	case MotionEvent.ACTION_DOWN:
        	    	        		{
        	    	        			v.setBackgroundResource(R.drawable.logout_down);
        	    	        			break;
        	    	        		}
        	    	        	case MotionEvent.ACTION_UP:
        	    	        		{
        	    	        			onFBLogout(v);
        	    	        			break;
        	    	        		}
        	    	        }
        	    	        return true;
        	    			}
        				});
    	        }
    	        
    	        // shows the registration response once authentication succeeds
    	        	prireto_registration_response = new Runnable(){
    		    		  @Override
        		    		  public void run() {
        		    	
        		    			  Toast error_toast = Toast.makeText(Face.this, LoginButton.me, Toast.LENGTH_LONG);
        		    		        error_toast.show();
        		    		  }
        		    		};	
    	        
    	        // The LoginButton is kept hidden but still initialised with the session and the
    	        // "email" permission.
    	        mLoginButton = (LoginButton) findViewById(R.id.login);
    	        mLoginButton.setVisibility(View.GONE);
    	        mAsyncRunner = new AsyncFacebookRunner(facebook);
    	        SessionStore.restore(facebook, this);
    	        SessionEvents.addAuthListener(faceAuthLis);
    	        SessionEvents.addLogoutListener(faceOutLis);
    	        mLoginButton.init(this, facebook,new String[] { "email" });
    	        SharedPreferences sync_prefs = getSharedPreferences(
    	    			"Prireto", Context.MODE_PRIVATE);
    	       // "bob" is the fallback when no config string is stored; in that case the layout's
    	       // own title and text stay untouched.
    	       String config = sync_prefs.getString("Prireto", "bob");
    	       UserDeviceData.UserDeviceInfo.DeviceInfo userInfo = ((UserDeviceData)UserData.getInstance().getUserData(UserData.Device)).getData();
    	       if (!config.equalsIgnoreCase("bob"))
    	       {
    	    	   // Each value is looked up in the config and has %fullname% replaced; for
    	    	   // example, "Sync your %fullname%" with FULL_PRODUCT_NAME "Nexus 4" becomes
    	    	   // "Sync your Nexus 4". An empty result keeps the layout's default text.
    	    	   String sync_string = splash.configValue(config, "REGISTRATION_PAGE_TITLE");
    	    	   
    	    	   sync_string = sync_string.replace("%fullname%", userInfo.FULL_PRODUCT_NAME);
  	    	  	   if (sync_string.length() > 0)
  	    		   {
  	    	  		   TextView sync_title = (TextView)findViewById(R.id.RegisterTitle);
  	    	  		   sync_title.setText(sync_string);
  	    	  		   sync_title.setTypeface(fontRoundedBold);
  	    		   }
  	    	  		   
  	    		   sync_string = splash.configValue(config, "REGISTRATION_PAGE_TEXT");
	    	    	   
  	    	  		sync_string = sync_string.replace("%fullname%", userInfo.FULL_PRODUCT_NAME);
  	    		   if (sync_string.length() > 0)
	    		   {
  	    			   TextView sync_text = (TextView)findViewById(R.id.RegisterText);
				    	   sync_text.setText(sync_string);
				    	   sync_text.setTypeface(font);
	    		   }  	    		   
  	    		   
    	       }
    	}
    	      
    }
 
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the authorization result back to the SDK; without this the DialogListener passed
        // to authorize is never called after single sign-on.
        facebook.authorizeCallback(requestCode, resultCode, data);
    }
 
    /**
     * Authorizes with the SDK's default flow. On success it rebinds the button to logout, saves
     * the session and records analytics. A background thread then fetches the profile and posts
     * the registration, and back on the UI thread it opens the feed dialog and toasts the server's
     * reply.
     */
    public void onFBLogin(View v)
    {
    	final View fv = v;
    	facebook.authorize(this, new String[] { "email" }, new Facebook.DialogListener() {
			 
            @Override
            public void onComplete(Bundle values) {
            	fv.setBackgroundResource(R.drawable.logout);
               	fv.setOnTouchListener(new View.OnTouchListener() {
    				@Override
    	    	    public boolean onTouch(View v, MotionEvent theMotion) {
    	    	        switch (theMotion.getAction())
    	    	        {
    	    	        	case MotionEvent.ACTION_DOWN:
    	    	        		{
    	    	        			v.setBackgroundResource(R.drawable.logout_down);
    	    	        			break;
    	    	        		}
    	    	        	case MotionEvent.ACTION_UP:
    	    	        		{
    	    	        			onFBLogout(v);
    	    	 
    	    	        	   }
    	    	        }
    	    	        return true;
    	    			}
    				});
            	
            	// Saved so the restore calls in onResume and onCreate see the new session.
            	SessionStore.save(facebook, getApplicationContext());
            	
            	
            	SafeGoogleAnalyticsTracker.getInstance(getApplicationContext())
            	.trackPageView("/welcome/");
            	
            	
            	SafeGoogleAnalyticsTracker.getInstance(getApplicationContext())
            	.trackEvent("Get in sync", "Facebook Connect","Success",1);
			  	// facebook.request and postAns do blocking network I/O, so they run off the UI
			  	// thread.
			  	new Thread() {
			  	@Override
			  	public void run() {
			  	try {
		            facebook.request("me");
		                String response = facebook.request("me");
		                // The profile must contain id, email, first_name, last_name and link. If
		                // any is missing, a JSONException is thrown and caught below, and then
		                // neither the registration nor the wall post happens.
		                JSONObject fb_me = new JSONObject(response);
		                
		                UserDeviceData.UserDeviceInfo.DeviceInfo userInfo = ((UserDeviceData)UserData.getInstance().getUserData(UserData.Device)).getData();
	        			final String me;
	        			if (scom != null)
	        				me = scom.postAns("http://service.example/add-user.php",
	        	 			  "fbid", fb_me.getString("id"),
	        				  "email", fb_me.getString("email"),
	        				  "fname", fb_me.getString("first_name"),
	        				  "lname", fb_me.getString("last_name"),
	        				  "api", "YOUR_API_KEY",
	        				  "products[0]", userInfo.product_id,
	        				  "link", fb_me.getString("link"),
	        				  "referredby", "android");
	        				else
	        					me = DripWidget.wCom.postAns("http://service.example/add-user.php",
			        	 			  "fbid", fb_me.getString("id"),
			        				  "email", fb_me.getString("email"),
			        				  "fname", fb_me.getString("first_name"),
			        				  "lname", fb_me.getString("last_name"),
			        				  "api", "YOUR_API_KEY",
			        				  "products[0]", userInfo.product_id,
			        				  "link", fb_me.getString("link"),
			        				  "referredby", "android");
	        			// The dialog and the toast touch views, so they must run on the UI thread.
	        			runOnUiThread(new Runnable() {
	        			@Override
	        			public void run() {
	        			splash.from_sync = true;
	        			
	        			// Wall post
	        			diaListener = new SampleDialogListener();
	                    Bundle params = new Bundle();
	                    params.putString("link", "http://link.example/get-app");
	                    params.putString("picture", "http://service.example/sites/default/files/wallpost_thumb.png");
	                    params.putString("name", splash.wallPostTitle);
	                
	                    
	                    params.putString("description",
	                            splash.wallPostDescription);
	                    // Opens the feed dialog with the link, picture, title and description
	                    // prepared above; its outcome is handled by SampleDialogListener.
	                    facebook.dialog(Face.this, "feed", params, diaListener);

	        			Toast error_toast = Toast.makeText(getApplicationContext(), me, Toast.LENGTH_LONG);
	        		        error_toast.show();
	        			}
	        			});
	        		        
				  } catch (MalformedURLException e1) {
				            e1.printStackTrace();
				  } catch (IOException e1) {
				            e1.printStackTrace();
				  } catch (Resources.NotFoundException e) {
			 			e.printStackTrace();
			 		  } catch (JSONException e) {
				 			e.printStackTrace();
				  }
			  	}
			  	}.start();
            }
 
            @Override
            public void onFacebookError(FacebookError error) {

            	SafeGoogleAnalyticsTracker.getInstance(getApplicationContext())
            	.trackEvent("Get in sync", "Facebook Connect","Fail",1);

            }
 
            @Override
            public void onError(DialogError e) {
            	
            	SafeGoogleAnalyticsTracker.getInstance(getApplicationContext())
            	.trackEvent("Get in sync", "Facebook Connect","Fail",1);
            	
            }
 
            @Override
            public void onCancel() {
            	
            	
            }
        });
    	
    }
 
    
    /**
     * Passing -1 as the activity code makes the old Facebook SDK use its dialog login instead of
     * single sign-on. Unlike onFBLogin, this path neither registers the user nor offers a wall
     * post.
     */
    public void onNoFacebookFBLogin(View v)
    {
    	final View fv = v;
    	facebook.authorize(this, new String[] { "email" }, -1, new Facebook.DialogListener() {
			 
            @Override
            public void onComplete(Bundle values) {
            	SessionStore.save(facebook, getApplicationContext());
            	
            	SafeGoogleAnalyticsTracker.getInstance(getApplicationContext())
            	.trackEvent("Get in sync", "Facebook Connect","Success",1);
			  	// The profile is fetched in the background and the result is discarded.
			  	new Thread() {
			  	@Override
			  	public void run() {
			  	try {
		            facebook.request("me");
		                facebook.request("me");
		  	 			  
			  	} catch (MalformedURLException e) {
			            e.printStackTrace();
			  	} catch (IOException e) {
			            e.printStackTrace();
			  	}
			  	}
			  	}.start();
			 
            	// This check runs on the calling thread right after the thread starts and does not
            	// wait for it.
            	if (facebook.isSessionValid())
			  	{
            		
		  			fv.setBackgroundResource(R.drawable.logout);
                 	
                 	
					
                 	fv.setOnTouchListener(new View.OnTouchListener() {
        				@Override
        	    	    public boolean onTouch(View v, MotionEvent theMotion) {
        	    	        switch (theMotion.getAction())
        	    	        {
        	    	        	case MotionEvent.ACTION_DOWN:
        	    	        		{
        	    	        			v.setBackgroundResource(R.drawable.logout_down);
        	    	        			break;
        	    	        		}
        	    	        	case MotionEvent.ACTION_UP:
        	    	        		{
        	    	        			onFBLogout(v);
        	    	        			break;
        	    	        		}
        	    	        }
        	    	        return true;
        	    			}
        				});
			  	}
			  
			 
			  	
				
				

 			 
            }
 
            @Override
            public void onFacebookError(FacebookError error) {
 
            	
              	SafeGoogleAnalyticsTracker.getInstance(getApplicationContext())
            	.trackEvent("Get in sync", "Facebook Connect","Fail",1);
            }
 
            @Override
            public void onError(DialogError e) {
            	
            	SafeGoogleAnalyticsTracker.getInstance(getApplicationContext())
            	.trackEvent("Get in sync", "Facebook Connect","Fail",1);
            }
 
            @Override
            public void onCancel() {
            	
            	
            }
        });
    	
    	
    	
    }
    /**
     * Logout makes a network call, so it runs on a background thread; the cleared session is then
     * saved.
     */
    public void onFBLogout(View v) {
    	
    	
         new Thread() {
         @Override
         public void run() {
         try {
        	
			
			facebook.logout(getApplicationContext());
			 SessionStore.save(facebook, getApplicationContext());
     
			 // Rebinding the button must happen on the UI thread. After a logout, a later login
			 // goes through onNoFacebookFBLogin, the dialog-based flow.
			 runOnUiThread(new Runnable() {
			 @Override
			 public void run() {
			 SSOLogoutDone = true;
		  	 final Button blogin = (Button) findViewById(R.id.facebooklogin);
		  	 blogin.setBackgroundResource(R.drawable.login);
          	
          			blogin.setOnTouchListener(new View.OnTouchListener() {
          				@Override
          	    	    public boolean onTouch(View v, MotionEvent theMotion) {
          	    	        switch (theMotion.getAction())
          	    	        {
          	    	        	case MotionEvent.ACTION_DOWN:
          	    	        		{
          	    	        			v.setBackgroundResource(R.drawable.login_down);
          	    	        			break;
          	    	        		}
          	    	        	case MotionEvent.ACTION_UP:
          	    	        		{
          	    	        			onNoFacebookFBLogin(v);
          	    	        			break;
          	    	        		}
          	    	        }
          	    	        return true;
          	    			}
          				});
			 }
			 });
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
         }
         }.start();
     
    }
    
    /**
     * Back asks for confirmation first. OK cancels every pending download task in Lead and
     * Categories, then finishes the activity and sends the task to the background. Returning true
     * keeps the default back handling from also running.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
 	    if (keyCode == KeyEvent.KEYCODE_BACK) {
   		 new AlertDialog.Builder(this)
  	        .setIcon(android.R.drawable.ic_dialog_alert)
  	        .setTitle("Exit")
  	        .setMessage("Are you sure you want to leave?")
  	        .setNegativeButton(android.R.string.cancel, null)
  	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
  	            @Override 
  	            public void onClick(DialogInterface dialog, int which) {
  	            	Iterator<Lead.ThumsDownTask> iterator = Lead.downloadTasks.iterator();
  	            	while(iterator.hasNext()){
  	            		Lead.ThumsDownTask dt = iterator.next();
  	            		dt.cancel(true);
  	            	}
  	            	
  	            	Iterator<Categories.FollowThumsDownTask> iterator2 = Categories.downloadTasks.iterator();
  	            	while(iterator2.hasNext()){
  	            		Categories.FollowThumsDownTask dt = iterator2.next();
  	            		dt.cancel(true);
  	            	}
  	            	finish(); 
  	            	moveTaskToBack(true);
  	            	
  	            } 

  	    }).show();
  	        return true;
 	    }
 	    else
 	    	return super.onKeyDown(keyCode, event);
 	    

 	}
    public void onConfigurationChanged(Configuration newConfig) {
    	 super.onConfigurationChanged(newConfig);
    	
     // The assignment inside the switch also stores the new orientation in splash.orientation.
     // register_lay is set in onResume, so it is already non-null here; any orientation other than
     // these two leaves the background unchanged.
     switch (splash.orientation = newConfig.orientation) {
       case Configuration.ORIENTATION_PORTRAIT:
    	   register_lay.setBackgroundResource(R.drawable.syncfooter);

        break;
       case Configuration.ORIENTATION_LANDSCAPE:
    	   register_lay.setBackgroundResource(R.drawable.cell_gradient);
        break;
     }
    }
    public void onResume()
    {
    	super.onResume();
    	
 
    	// The banner hidden here is shown again in onPause, unless splash.no_banner_atall is set.
    	Drip.banner_place.setVisibility(View.GONE);
    	register_lay = (RelativeLayout) findViewById(R.id.RegisterLay);
      Configuration curConfig = getResources().getConfiguration();
    switch (curConfig.orientation) {
       case Configuration.ORIENTATION_PORTRAIT:
    	   register_lay.setBackgroundResource(R.drawable.syncfooter);

        break;
       case Configuration.ORIENTATION_LANDSCAPE:
    	   register_lay.setBackgroundResource(R.drawable.cell_gradient);
        break;
     }
      UserDeviceData.UserDeviceInfo.DeviceInfo userInfo = ((UserDeviceData)UserData.getInstance().getUserData(UserData.Device)).getData(); 
      // The page path embeds the product name; for example, "Nexus 4" gives "/Nexus
      // 4/Get-in-sync".
      SafeGoogleAnalyticsTracker.getInstance(getApplicationContext())
	.trackPageView("/"+userInfo.FULL_PRODUCT_NAME+"/Get-in-sync");

    Drip.pop_bar.setVisibility(View.GONE);

    // Reloads the session so a login or logout saved while this screen was away is reflected on
    // the button.
    SessionStore.restore(facebook, this);
    if (facebook.isSessionValid()) {
    	final Button v = (Button) findViewById(R.id.facebooklogin);
    	v.setBackgroundResource(R.drawable.logout);
    	v.setOnTouchListener(new View.OnTouchListener() {
			@Override
    	    public boolean onTouch(View v, MotionEvent theMotion) {
    	        switch (theMotion.getAction())
    	        {
    	        	case MotionEvent.ACTION_DOWN:
    	        		{
    	        			v.setBackgroundResource(R.drawable.logout_down);
    	        			break;
    	        		}
    	        	case MotionEvent.ACTION_UP:
    	        		{
    	        			onFBLogout(v);
    	        			break;
    	        		}
    	        }
    	        return true;
    			}
		});    	
    }
    if (Drip.dialog != null)
    	Drip.dialog.hide();
    
    // Paired with onPause, which clears both; onAuthSucceed relies on this to show its toast only
    // while the screen is in front.
    FaceContext = this;
    splash.from_sync = true;
    }
    
    public void onPause()
    {
    	super.onPause();
    	FaceContext = null;
    	splash.from_sync = false;
    	
        if (splash.no_banner_atall == false)
        	Drip.banner_place.setVisibility(View.VISIBLE);
    }
    public void onDestroy()
    {
    	super.onDestroy();
    	
    	// The null check comes before the comparison so a missing counter is never unboxed; a
    	// positive count is written as text under "ArticlesViewsCounter".
    	if (splash.articlesViewed != null && splash.articlesViewed > 0)
    	{
	    	//save
	 	   Settings articleViewsSettings = new Settings("ArticlesViewsCounter");
	 	   articleViewsSettings.WriteSettings(this, splash.articlesViewed.toString());
    	}
    }
    
}
