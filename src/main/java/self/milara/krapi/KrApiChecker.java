/*
 * Polls a KrApiSession on a Handler, once per configured timeout, until the session completes or
 * the attempt limit is passed, reporting each step to the listener.
 */
package self.milara.krapi;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

public class KrApiChecker {

	private KrApiCheckerListener checkListener;

	public void runChecker(final Activity mContext, final KrApiSession session) {

		// get from resources
		final Integer timeout = mContext.getResources().getInteger(
				R.integer.krapi_checker_timeout);

		final Integer attempts = mContext.getResources().getInteger(
				R.integer.krapi_checker_attempts);

		// set handler
		final Handler handler = new Handler();
		// The one-element array lets the anonymous Runnable change the count, because captured
		// locals must be final.
		final Integer[] counter = { 0 };

		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// With attempts = 3, the polls at counts 0 to 3 reschedule, so the fifth run stops
				// unless the session completed first.
				if (counter[0] > attempts) {
					Log.d("KrApiChecker", "Stop Handler on MAX Attempts");
					handler.removeCallbacksAndMessages(null);
					checkListener.onStopAttempts();
					return;
				}
				boolean isComplete = session.isComplete();
				if (session.isSuccess()) {
					checkListener.onSessionSuccess();
				}
				if (isComplete) {
					Log.d("KrApiChecker", "Stop Handler");
					handler.removeCallbacksAndMessages(null);
					checkListener.onComplete();
					// A final onTick after onComplete renders the finished session.
					checkListener.onTick(session);
					return;
				}
				handler.postDelayed(this, timeout);
				if (checkListener != null) {
					checkListener.onNext(session);
				}
				counter[0]++;
				checkListener.onTick(session);
			}
		}, timeout);
	}

	public void setCheckListener(KrApiCheckerListener checkListener) {
		this.checkListener = checkListener;
	}

}
