/*
 * Supplies two Robolectric shadows that hand calls back to the real framework code. ManagedDialogs
 * routes an activity's showDialog, dismissDialog and removeDialog to the real Activity methods, so
 * managed dialogs follow their normal create and prepare order. CustomView lets the base shadow
 * record a dialog's view and then also passes that view to the real AlertController. Neither takes
 * effect unless a test's configuration lists them as shadows.
 */
package com.lormefen.swiftnav;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.android.internal.app.AlertController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertController;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric prepares a managed dialog before creating it and keeps a dialog's custom view to
 * itself; these shadows let both happen as on a phone.
 */
public class RealDialogs {

	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@RealObject
		private Activity real;

		@Implementation
		protected final boolean showDialog(int id, Bundle args) {
			// The @Direct reflector runs the real method body and skips this shadow, so the call
			// never loops back here.
			return reflector(RealActivity.class, real).showDialog(id, args);
		}

		@Implementation
		protected final void dismissDialog(int id) {
			reflector(RealActivity.class, real).dismissDialog(id);
		}

		@Implementation
		protected final void removeDialog(int id) {
			reflector(RealActivity.class, real).removeDialog(id);
		}
	}

	@Implements(value = AlertController.class, isInAndroidSdk = false)
	public static class CustomView extends ShadowAlertController {
		@RealObject
		private AlertController real;

		@Implementation
		@Override
		public void setView(View view) {
			// The base shadow is called first so its own record of the view stays intact; the real
			// controller then keeps the view as well.
			super.setView(view);
			reflector(RealController.class, real).setView(view);
		}
	}

	@ForType(Activity.class)
	interface RealActivity {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}

	@ForType(AlertController.class)
	interface RealController {
		@Direct
		void setView(View view);
	}
}
