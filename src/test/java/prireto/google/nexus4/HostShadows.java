/*
 * Declares Robolectric shadows that add nothing of their own for the tab and activity-group
 * classes, so the framework's code for them runs. RealActivity sends getParent and finish to the
 * real parent, which the embedded children of a tab need. Two more shadows keep intents from being
 * handled as SDK sandbox activities and relax implicit service-intent checks.
 */
package prireto.google.nexus4;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shadows listed in robolectric.properties so that the real TabActivity, TabHost and ActivityGroup
 * run: Drip's tabs then create their child activities as on a device.
 */
public class HostShadows {
	/**
	 * Only ShadowViewGroup's implementations stay in force; everything else in TabHost is
	 * framework code.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {}

	/**
	 * The chain from RealTabActivity to RealActivityGroup to RealActivity keeps the getParent and
	 * finish overrides in force for group and tab activities too.
	 */
	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends RealActivity {}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {}

	/** A child activity of a tab answers its real parent, and finishing it finishes the parent. */
	@Implements(Activity.class)
	public static class RealActivity extends ShadowActivity {
		@Override
		@Implementation
		protected Activity getParent() {
			// Reads the private mParent of the real Activity behind this shadow, which is set for
			// a child embedded in a parent.
			return ReflectionHelpers.getField(ReflectionHelpers.getField(this, "realActivity"), "mParent");
		}

		@Override
		@Implementation
		protected void finish() {
			// A child hands itself to its parent's finishFromChild; an activity with no parent
			// finishes as Robolectric normally does.
			if (getParent() != null) getParent().finishFromChild(ReflectionHelpers.getField(this, "realActivity"));
			else super.finish();
		}
	}

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Always false, so no intent counts as an SDK sandbox activity intent.
			return false;
		}
	}

	/** As on a device, implicit service intents (C2DM's) are refused only from target SDK 21 on. */
	@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
	public static class OldTargetContext extends ShadowContextImpl {
		@Override
		protected void validateServiceIntent(Intent service) {
			// Below target 21 the check is skipped entirely, so an implicit service intent is
			// accepted.
			if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) super.validateServiceIntent(service);
		}
	}
}
