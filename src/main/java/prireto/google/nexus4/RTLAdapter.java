/*
 * Binds each list row in bindView from a cursor that must have the item, post_date, desc and
 * fileName columns. Categories redraws rows as thumbnails arrive, and each bind checks for the
 * file again, so a row shows its image once downloadMan has written it.
 */
package prireto.google.nexus4;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import java.io.File;

/**
 * The row adapter of the drip lists. Each view is filled from its column by name: the title
 * (item), date (post_date) and description (desc), and the thumbnail that downloadMan saved
 * under fileName in the cache's thumbnails folder. A fileName of "None" has no thumbnail.
 */
public class RTLAdapter extends ResourceCursorAdapter {

	public RTLAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		// ResourceCursorAdapter inflates layout for each new row and passes it to bindView.
		super(context, layout, c);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view.findViewById(R.id.excerpt)).setText(cursor.getString(cursor.getColumnIndex("item")));
		((TextView) view.findViewById(R.id.date)).setText(cursor.getString(cursor.getColumnIndex("post_date")));
		// The description is the feed's HTML, stored with the CDATA opening of its tag (the
		// item parser drops only the closing "]]>").
		((TextView) view.findViewById(R.id.description)).setText(Html.fromHtml(cursor.getString(cursor.getColumnIndex("desc")).replace("<![CDATA[", "")));
		ImageView thumb = (ImageView) view.findViewById(R.id.thumbnail);
		String fileName = cursor.getString(cursor.getColumnIndex("fileName"));
		// A null fileName counts as "None", and the image view is hidden.
		if (fileName == null || fileName.equals("None")) {
			thumb.setVisibility(View.GONE);
			return;
		}
		thumb.setVisibility(View.VISIBLE);
		// Until its download ends the thumbnail is empty and the placeholder background shows.
		File file = new File(context.getCacheDir() + "/thumbnails/" + fileName);
		// Each bind decodes the file again, so a rewritten thumbnail shows on the next redraw.
		if (file.exists()) thumb.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
		else thumb.setImageDrawable(null);
	}
}
