// Stand-in for the BestAppsMarket affiliate library (com.bestappsmarket.android.affiliate), which is
// not served: openUrl opens the affiliate link in whatever app views it.
package com.bestappsmarket.android.affiliate;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class BAMUtils {
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
