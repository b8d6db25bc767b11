/*
 * Holds one URL, says whether its host is the campaign host or one of its subdomains, and can open
 * it with an ACTION_VIEW intent.
 */
package prireto.google.nexus4;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Recognises a campaign link of the BluTrumpet app-promotion service by its host and opens it.
 */
public class BluTrumpetHandler {
	private static final String CAMPAIGN_HOST = "blutrumpet.com";
	
	private String mUrl;

	public BluTrumpetHandler(String url, boolean unused) {
		mUrl = url;
	}

	public boolean isCampaign() {
		if (mUrl == null) {
			return false;
		}
		String host = Uri.parse(mUrl).getHost();
		if (host == null) {
			return false;
		}
		host = host.toLowerCase();
		return host.equals(CAMPAIGN_HOST) || host.endsWith("." + CAMPAIGN_HOST);
	}

	public void launch(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
		activity.startActivity(intent);
	}
}
