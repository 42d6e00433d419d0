/*
 * Part of the sign-in stand-ins (QQ, Sina Weibo, WeChat; their SDKs are served by no registry):
 * the state one of them keeps. No one is signed in unless a test's own call to setIdentity names
 * someone (id, token, expires_in and the user info JSON); that identity and what was recorded
 * (posts, shares) hold for the application they were set in, and another one starts with none.
 * authorize answers on the main thread: cancelled with no identity, else with its id and token.
 */
package stubs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class SignInState<R> {

	public interface AuthListener {
		void onComplete(String id, String accessToken, String expiresIn);

		void onCancel();
	}

	private Context app;
	private String[] identity;
	private final List<R> records = new ArrayList<R>();

	private void bind(Context context) {
		if (app != context.getApplicationContext()) {
			app = context.getApplicationContext();
			identity = null;
			records.clear();
		}
	}

	public synchronized void setIdentity(Context context, String id, String accessToken, String expiresIn,
			String userInfoJson) {
		bind(context);
		identity = new String[] {id, accessToken, expiresIn, userInfoJson};
	}

	/** The identity signed in for this application (id, token, expires_in, user info JSON), or null. */
	public synchronized String[] identity(Context context) {
		bind(context);
		return identity;
	}

	/** The user info JSON of id if the token is that identity's, else null. */
	public String userInfo(Context context, String accessToken, String id) {
		String[] own = identity(context);
		return own != null && own[1].equals(accessToken) && own[0].equals(id) ? own[3] : null;
	}

	public void authorize(Context context, final AuthListener listener) {
		final String[] id = identity(context);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (id == null) {
					listener.onCancel();
				} else {
					listener.onComplete(id[0], id[1], id[2]);
				}
			}
		});
	}

	public synchronized void record(Context context, R record) {
		bind(context);
		records.add(record);
	}

	public synchronized List<R> records(Context context) {
		bind(context);
		return new ArrayList<R>(records);
	}
}
