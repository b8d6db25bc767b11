/*
 * Fills the widget's three rows from the latest table and keeps a service that reloads the feed
 * before each redraw. onUpdate starts UpdateService. Each start loads the first page through
 * Lead.loadItems in the background, then calls updateWidget on the main thread. screen_on decides
 * whether a start does any work.
 */
package prireto.google.nexus4;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Home-screen widget with the drips the feed marks for it (the widget column of the latest table).
 * UpdateService refreshes them while the screen is on.
 */
public class DripWidget extends AppWidgetProvider {
	/**
	 * Read by every onStartCommand; while it is false a start leaves the feed and the widget as
	 * they are.
	 */
	public static boolean screen_on = true;
	public static Intent serviceIntent = null;
	public static serverCom wCom = new serverCom();

	private static final int[] ROWS = {R.id.widget_drip1, R.id.widget_drip2, R.id.widget_drip3};

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// One intent is reused for every update. Starting a service that already runs only calls
		// onStartCommand, so the receiver is registered once.
		if (serviceIntent == null) {
			serviceIntent = new Intent(context, UpdateService.class);
		}
		context.startService(serviceIntent);
	}

	/**
	 * Rows are read as Home's query orders them, so a row's cursor position is the "position"
	 * Home opens.
	 */
	static void updateWidget(Context context) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.drip_widget);
		Cursor c = context.getContentResolver().query(ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI, new String[]{"item", "widget"},
				"app_type <= ?", ((UserAppsPreferencesData)UserData.getInstance().getUserData(UserData.AppsPreferences)).getFilter(), "_id ASC");
		int row = 0;
		// Scans in _id order and takes the first three rows whose widget value is above 0: values
		// 0, 2, 0, 1 put position 1 in row 0 and position 3 in row 1.
		while (row < ROWS.length && c.moveToNext()) {
			if (c.getInt(1) > 0) {
				Intent i = new Intent(context, Home.class);
				i.setData(ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI);
				i.putExtra("origin", Home.ORIGIN_WIDGET);
				i.putExtra("position", c.getPosition());
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				views.setTextViewText(ROWS[row], c.getString(0));
				views.setViewVisibility(ROWS[row], View.VISIBLE);
				// The row index is the request code. Intents that differ only in extras share one
				// PendingIntent, so without distinct codes FLAG_UPDATE_CURRENT would give every
				// row the last position.
				views.setOnClickPendingIntent(ROWS[row], PendingIntent.getActivity(context, row, i, PendingIntent.FLAG_UPDATE_CURRENT));
				row++;
			}
		}
		c.close();
		// Rows left without a drip are hidden.
		for (; row < ROWS.length; row++) {
			views.setViewVisibility(ROWS[row], View.GONE);
		}
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(context, DripWidget.class)), views);
	}

	/**
	 * Stays running so that its ScreenReceiver hears screen on/off (Android sends those only to
	 * receivers registered at run time). Each start reloads the first feed page and the widget,
	 * unless the screen is off.
	 */
	public static class UpdateService extends Service {
		private ScreenReceiver screenReceiver;

		@Override
		public void onCreate() {
			super.onCreate();
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			screenReceiver = new ScreenReceiver();
			registerReceiver(screenReceiver, filter);
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			if (screen_on) {
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						Lead.loadItems(getApplicationContext(), new downloadMan(), wCom, true);
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						updateWidget(UpdateService.this);
					}
				}.execute();
			}
			// START_STICKY has Android restart the service after killing it, which registers the
			// screen receiver again.
			return START_STICKY;
		}

		@Override
		public void onDestroy() {
			unregisterReceiver(screenReceiver);
			super.onDestroy();
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
	}
}
