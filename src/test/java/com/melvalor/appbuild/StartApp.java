package com.melvalor.appbuild;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvalor.xuanwen.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import stubserver.StubServer;

/**
 * The start: runs the app as a device would, under Robolectric, against the stub server. It
 * launches the manifest's launcher, lets the looper and the app's threads run, follows each
 * activity the app starts, prints each screen's class and visible texts (and toasts and dialogs)
 * and saves a PNG of each under target/screens/. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp
{
	/** How long the app may run without starting another screen before the start stops. */
	private static final long QUIET_MILLIS = 8000;

	@Test
	public void start() throws Exception
	{
		// The app talks only to the stub server, so the server must be up before the launcher
		// opens.
		StubServer.start();
		Intent next = launcher();
		File screens = new File("target/screens");
		// Each run overwrites PNGs that have the same name.
		screens.mkdirs();
		int screen = 0;
		// Each pass opens one screen. A screen that starts nothing within the quiet time ends the
		// run.
		while (next != null)
		{
			Activity activity = open(next);
			next = run(activity);
			screen++;
			// The screen is printed after run, so it shows what the screen reached, and
			// "(finished)" when it closed itself.
			print(screen, activity, screens);
		}
	}

	/** The screen the app opened last in toMain (after MainActivity: the first-open screen, if any). */
	public static Intent next;

	/** Starts the app from its launcher and follows it to MainActivity (or to where it stops). */
	public static Activity toMain() throws Exception
	{
		next = launcher();
		Activity activity = null;
		// MainActivity is still run once, so next holds the screen it opens, if any.
		while (next != null && !(activity instanceof MainActivity))
		{
			activity = open(next);
			next = run(activity);
			// a slow machine: the boot may take longer than the start's quiet time
			for (int i = 0; i < 5 && next == null && !activity.isFinishing() && !(activity instanceof MainActivity); i++)
			{
				next = run(activity);
			}
		}
		return activity;
	}

	/** The manifest's launcher intent. */
	public static Intent launcher()
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
		// Takes the app's first launcher activity. A manifest without one makes get(0) throw.
		return launch.setClassName(app, launchers.get(0).activityInfo.name);
	}

	@SuppressWarnings("unchecked")
	public static Activity open(Intent intent) throws ClassNotFoundException
	{
		// Only explicit intents work here. An intent with no component throws a
		// NullPointerException.
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup() takes the activity through create, start, resume and visible, so it is on screen
		// at once.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Runs the app until it starts another screen (answered) or stays quiet. */
	public static Intent run(Activity activity) throws InterruptedException
	{
		Application app = RuntimeEnvironment.getApplication();
		String lastToast = null;
		// 80 steps of 100 ms of looper time. Real time passes only in the 50 ms sleeps, about 4 s
		// in all.
		for (long quiet = 0; quiet < QUIET_MILLIS; quiet += 100)
		{
			// Runs the main-looper tasks due in the next 100 ms and moves the paused clock
			// forward.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Gives the app's own threads real time to finish, for instance requests to the stub
			// server.
			Thread.sleep(50);
			String toast = ShadowToast.getTextOfLatestToast();
			// Each new toast is printed once, however many steps it stays the latest.
			if (toast != null && !toast.equals(lastToast))
			{
				System.out.println("  toast: " + toast);
				lastToast = toast;
			}
			// getNextStartedActivity takes the intent off the queue. A started intent with no
			// component, such as a browser view, is dropped and the loop goes on.
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null && started.getComponent() != null)
			{
				return started;
			}
			// Null for an empty content view, which the instanceof check below then skips.
			View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
			// True at 500, 1500, 2500 ms and so on of looper time, so a guide is swiped about once
			// a second.
			if (quiet % 1000 == 500 && content instanceof ViewPager)
			{
				// the user swipes on through a guide
				swipeLeft(content);
			}
		}
		return null;
	}

	/** A quick right-to-left fling across the middle of the view. */
	private static void swipeLeft(View view)
	{
		// All events share one down time, so they form one gesture: five moves 10 ms apart, then
		// the up at 60 ms.
		long down = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		float from = view.getWidth() * 0.9f;
		float to = view.getWidth() * 0.1f;
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 5; i++)
		{
			// Example: on a 720 px wide view the finger moves from 648 to 72 in five steps of
			// 115.2 px.
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, to, y, 0));
	}

	private static void print(int screen, Activity activity, File screens) throws Exception
	{
		View root = activity.getWindow().getDecorView();
		List<String> texts = texts(root);
		System.out.println("screen " + screen + ": " + activity.getClass().getName()
				+ (activity.isFinishing() ? " (finished)" : ""));
		System.out.println("  texts: " + texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
		{
			System.out.println("  dialog: " + texts(dialog.getWindow().getDecorView()));
		}
		// A view that has not been laid out has zero size and createBitmap would throw, so no PNG
		// is saved for it.
		if (root.getWidth() > 0 && root.getHeight() > 0)
		{
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// For example "03-MainActivity.png". The two digits keep the files in screen order.
			File png = new File(screens, String.format("%02d-%s.png", screen, activity.getClass().getSimpleName()));
			FileOutputStream out = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("  png: " + png.getPath());
		}
	}

	/** The first view of the tree (the view, then each child's tree in turn) that matches, or null. */
	public static View find(View view, Predicate<View> match)
	{
		// Depth-first with the parent before its children, so the outermost match wins.
		if (match.test(view))
		{
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			View found = find(((ViewGroup) view).getChildAt(i), match);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	/** The texts shown in the view and its children. */
	public static List<String> texts(View view)
	{
		List<String> texts = new ArrayList<String>();
		collectTexts(view, texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts)
	{
		// A view that is not shown is skipped together with its whole subtree.
		if (!view.isShown())
		{
			return;
		}
		// Empty texts are left out. Text typed into an EditText counts, since EditText is a
		// TextView.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
