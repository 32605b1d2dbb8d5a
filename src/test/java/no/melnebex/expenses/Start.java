/*
 * Launches the app's launcher activity under Robolectric with native graphics on a fixed
 * phone-sized screen, then prints the visible texts, list rows and options-menu titles and writes
 * a PNG of the window. The launcher activity is resolved through the package manager at run time,
 * not named in the test. The last-update time is written after background seeding and before the
 * activity is built. print walks the view tree depth-first and skips any view that is not shown.
 */
package no.melnebex.expenses;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android's launcher would, prints what the main screen shows and saves it as
 * target/main-screen.png. Run with the README's start command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
		// resolveActivity only supplies the class name; setting it on the intent makes it
		// explicit, so the activity built below receives the launcher action and category.
		launcher.setClassName(context, info.activityInfo.name);
		// Once the first start's seeding is done, the rates count as fresh, so that no currency
		// fetch leaves this machine.
		AppTestCase.waitForBackground();
		// commit() writes synchronously, so the activity created next already reads the fresh
		// timestamp.
		context.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_PRIVATE).edit()
				.putLong(context.getString(R.string.preferences_lastupdate), System.currentTimeMillis()).commit();
		// The privacy policy is shown once; a person accepts it before the main screen.
		Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
		AppTestCase.idle();

		System.out.println("Application: " + context.getClass().getName());
		System.out.println("Screen: " + activity.getClass().getSimpleName() + " - " + activity.getTitle());
		print(activity.getWindow().getDecorView());
		// The menu is filled on a new MenuBuilder, not read from the window, so only items added
		// in onCreateOptionsMenu appear, without changes made in onPrepareOptionsMenu.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			System.out.println("Menu: " + menu.getItem(i).getTitle());
		}
		// Peeking leaves the started intent queued and only reports it; null means setup started
		// no other activity.
		Intent next = shadowOf(activity).peekNextStartedActivity();
		if (next != null) {
			System.out.println("Opened on top: " + next.getComponent().getShortClassName());
		}

		View root = activity.getWindow().getDecorView();
		// The decor view was laid out during setup, so these are window pixels: 411dp by 891dp at
		// xxhdpi (3x) gives 1233 by 2673. A zero size would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory, and FileOutputStream throws if
		// its target folder does not exist.
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + png.getAbsolutePath());
	}

	/**
	 * A ListView prints every adapter row through AppTestCase.row instead of walking its children,
	 * so rows scrolled out of view are included too. A TextView prints only when it has text, and
	 * other groups recurse. isShown also requires every ancestor to be visible.
	 */
	private static void print(View view) {
		if (!view.isShown()) return;
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				System.out.println("Row: " + AppTestCase.row(list, i));
			}
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("Text: " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
