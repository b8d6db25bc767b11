package prireto.google.nexus4;

import com.facebook.android.AsyncFacebookRunner;

/**
 * The base of the app's Graph request listeners; each one answers both outcomes itself.
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {
}
