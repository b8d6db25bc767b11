/*
 * Loads the feed once, in onCreate, on a background AsyncTask. When the task ends it fills the
 * list with titles and the links list with their URLs in the same order, so a row's position
 * indexes its link. The shared pop_bar is hidden while this tab shows.
 */
package prireto.google.nexus4;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The Deals tab: the titles of the items of the "site_name" RSS feed. A click opens the item's
 * link.
 */
public class Deals extends ListActivity {
	/**
	 * Filled only in onPostExecute, in the order of the titles; until then it is empty.
	 */
	private ArrayList<String> links = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new DealsTask().execute(getIntent().getStringExtra("site_name"));
	}

	@Override
	public void onResume() {
		super.onResume();
		Drip.pop_bar.setVisibility(View.GONE);
		if (Drip.dialog != null) Drip.dialog.hide();
	}

	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(links.get(position))));
	}

	/**
	 * Fetches the feed and gives each item's title and link (a missing tag leaves the item out).
	 */
	class DealsTask extends AsyncTask<String, Void, ArrayList<String[]>> {
		protected ArrayList<String[]> doInBackground(String... url) {
			ArrayList<String[]> items = new ArrayList<String[]>();
			try {
				// Piece 0 is the text before the first <item>, so items start at index 1. A
				// failure, such as a network error, returns the items found so far, possibly none.
				String[] raw_items = Lead.splitter(Lead.validator(new serverCom().getAns(url[0], "", "")), "<item>");
				for (int i = 1; i < raw_items.length; i++) {
					String title = tag(raw_items[i], "title");
					String link = tag(raw_items[i], "link");
					if (title != null && link != null) items.add(new String[]{title, link});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return items;
		}

		protected void onPostExecute(ArrayList<String[]> items) {
			ArrayList<String> titles = new ArrayList<String>();
			for (String[] item : items) {
				titles.add(item[0]);
				links.add(item[1]);
			}
			setListAdapter(new ArrayAdapter<String>(Deals.this, R.layout.deals_item, titles));
		}
	}

	private static String tag(String item, String name) {
		int start = item.indexOf("<" + name + ">");
		int end = item.indexOf("</" + name + ">");
		if (start == -1 || end < start) return null;
		// name.length() + 2 skips the opening tag: "<title> Sale </title>" is read from after the
		// 7 characters of "<title>" and gives "Sale". A missing tag, or a closing tag before the
		// opening one, gives null.
		return item.substring(start + name.length() + 2, end).trim();
	}
}
