// Stand-in for the Facebook SDK's com.facebook.CallbackManager. The stand-in LoginManager answers
// without opening a sign-in screen, so no activity result ever belongs to it.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new CallbackManager() {
				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					return false;
				}
			};
		}
	}
}
