/*
 * Robolectric tests for an expense's receipt photos: adding them from the camera or the gallery,
 * replacing them, deleting them, and marking them up in PhotoEditor. Before each test, a stub
 * MediaStore provider is registered that answers every query with galleryFile's path, so a gallery
 * pick resolves to a real file. Camera results are simulated by writing a JPEG to the output Uri
 * the app asks for and then delivering RESULT_OK. Native graphics mode is used so that bitmaps are
 * actually drawn and decoded, which is what lets the tests inspect pixel colours.
 */
package no.melnebex.expenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.activeandroid.query.Select;

import java.io.File;
import java.io.FileOutputStream;

import no.melnebex.expenses.activities.ExpenseDetailsActivity;
import no.melnebex.expenses.model.Expense;
import no.melnebex.expenses.model.ExpenseGroup;
import no.melnebex.expenses.model.Photo;
import no.melnebex.expenses.photoeditor.ColorPickerDialog;
import no.melnebex.expenses.photoeditor.PhotoEditor;
import no.melnebex.expenses.photoeditor.StrokePickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosTest extends AppTestCase {

	/**
	 * The file the stub media store points to. Each test writes it before it triggers a gallery
	 * pick.
	 */
	private File galleryFile;

	/** Plays the device's media store: the gallery's image resolves to a file through the DATA column. */
	@Before
	public void registerMediaStore() {
		galleryFile = new File(context.getCacheDir(), "gallery.jpg");
		ContentProvider media = new ContentProvider() {
			@Override public boolean onCreate() { return true; }
			// Whatever the Uri or selection, the query returns one row whose DATA column is
			// galleryFile's absolute path.
			@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
				cursor.addRow(new Object[] { galleryFile.getAbsolutePath() });
				return cursor;
			}
			@Override public String getType(Uri uri) { return null; }
			@Override public Uri insert(Uri uri, ContentValues values) { return null; }
			@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
			@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		};
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		// attachInfo must run before the provider is registered, so that it knows its context and
		// authority.
		media.attachInfo(context, info);
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
	}

	/**
	 * Fills a bitmap of the given size with one colour and writes it as a JPEG at quality 95,
	 * creating parent folders as needed.
	 */
	private static void writeJpeg(File file, int width, int height, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawColor(color);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
	}

	/**
	 * Opens the details screen of a new 900 NOK expense in a new group named "Tur".
	 */
	private ExpenseDetailsActivity openExpense() {
		configure();
		ExpenseGroup group = group("Tur", 0, 0);
		Expense expense = expense(group, "Hotell", 900, "NOK");
		return start(ExpenseDetailsActivity.class, withId(expense.getId()));
	}

	/** Takes a photo with the camera, which writes it where the app asks. */
	private static void takePhoto(Activity details, int color) throws Exception {
		// The positive button of the photo source alert chooses the camera. The negative button
		// chooses the gallery, as the next test shows.
		clickAlertButton(AlertDialog.BUTTON_POSITIVE);
		Intent camera = shadowOf(details).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		writeJpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 200, 150, color);
		// Robolectric's SystemClock.sleep moves the paused test clock forward by 2 ms before the
		// result is delivered.
		SystemClock.sleep(2);
		// The camera result has no data Intent. The app is expected to read the image from the
		// output Uri it supplied itself.
		shadowOf(details).receiveResult(camera, Activity.RESULT_OK, null);
		idle();
	}

	private static LinearLayout photos(Activity details) {
		return (LinearLayout) details.findViewById(R.id.picture_container);
	}

	@Test
	public void photosAreAddedFromCameraAndGalleryReplacedAndDeleted() throws Exception {
		ExpenseDetailsActivity details = openExpense();
		click(details, R.id.add_picture);
		takePhoto(details, Color.WHITE);

		writeJpeg(galleryFile, 200, 150, Color.BLUE);
		click(details, R.id.add_picture);
		clickAlertButton(AlertDialog.BUTTON_NEGATIVE);
		Intent pick = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		SystemClock.sleep(2);
		shadowOf(details).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		idle();

		// One camera photo and one gallery photo give two preview views.
		assertEquals(2, photos(details).getChildCount());
		Photo first = new Select().from(Photo.class).orderBy("Id ASC").executeSingle();
		Expense expense = new Select().from(Expense.class).executeSingle();
		// Photos are expected under the external storage folder, then the group id, then the
		// expense id.
		String dir = android.os.Environment.getExternalStorageDirectory() + "/" + string(R.string.output_folder) + "/"
				+ expense.expenseGroupId + "/" + expense.getId() + "/";
		// Stored file names are expected to be digits followed by .jpg.
		assertTrue(first.filename.matches("\\d+\\.jpg"));
		assertTrue(new File(dir + first.filename).exists());

		// Replacing a photo keeps its Photo row, with the same id, but gives it a new file name.
		// The row count stays at two.
		click(photos(details).getChildAt(0).findViewById(R.id.change));
		takePhoto(details, Color.GREEN);
		Photo replaced = new Select().from(Photo.class).where("Id = ?", first.getId()).executeSingle();
		assertNotEquals(first.filename, replaced.filename);
		assertEquals(2, new Select().from(Photo.class).execute().size());
		assertEquals(2, photos(details).getChildCount());

		View second = photos(details).getChildAt(1);
		Photo gallery = new Select().from(Photo.class).where("Id <> ?", first.getId()).executeSingle();
		// Deleting the second preview removes its row and also its file from disk.
		click(second.findViewById(R.id.delete));
		assertEquals(1, photos(details).getChildCount());
		assertEquals(1, new Select().from(Photo.class).execute().size());
		assertFalse(new File(dir + gallery.filename).exists());
	}

	@Test
	public void photoEditorSavesTheMarkedCopyWhichThenReplacesThePhoto() throws Exception {
		ExpenseDetailsActivity details = openExpense();
		click(details, R.id.add_picture);
		takePhoto(details, Color.WHITE);
		Photo photo = new Select().from(Photo.class).executeSingle();

		click(photos(details).getChildAt(0).findViewById(R.id.edit));
		Intent mark = shadowOf(details).getNextStartedActivity();
		PhotoEditor editor = start(PhotoEditor.class, mark);
		// Picks red as the paint colour, then sets the stroke width slider to 100 before drawing.
		click(editor, R.id.fingerpaint_color);
		click(((ColorPickerDialog) latestDialog()).findViewById(R.id.color_red));
		click(editor, R.id.fingerpaint_stroke);
		StrokePickerDialog stroke = (StrokePickerDialog) latestDialog();
		((SeekBar) stroke.findViewById(R.id.seekBar)).setProgress(100);
		click(stroke.findViewById(R.id.ok));
		View image = editor.findViewById(R.id.imageView);
		long now = SystemClock.uptimeMillis();
		// A down, move and up sequence draws a red stroke across the image between (20,20) and
		// (180,130).
		image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 80, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 180, 130, 0));
		click(editor, R.id.fingerpaint_save);

		assertTrue(editor.isFinishing());
		String original = mark.getStringExtra("filepath");
		// The editor writes a separate copy, named by replacing ".jpg" with "_edit.jpg", and
		// leaves the original unmarked.
		File edited = new File(original.replace(".jpg", "_edit.jpg"));
		assertTrue(edited.exists());
		assertTrue(hasRed(BitmapFactory.decodeFile(edited.getPath())));
		assertFalse(hasRed(BitmapFactory.decodeFile(original)));

		// Returning RESULT_OK from the editor makes the details screen use the edited copy.
		// Tapping the image then opens a Uri ending in the edited file name.
		shadowOf(details).receiveResult(mark, Activity.RESULT_OK, null);
		idle();
		assertEquals(1, photos(details).getChildCount());
		click(photos(details).getChildAt(0).findViewById(R.id.image));
		assertTrue(shadowOf(details).getNextStartedActivity().getData().toString().endsWith(photo.filenameEdited));
	}

	@Test
	public void photoEditorPaintsUnderTheFingerOnAFittedImageAndOpensWithoutOne() throws Exception {
		// A wide image (1600x400) and a tall one (400x1600) check that touches are mapped through
		// the fitted image scale in both orientations.
		for (int[] size : new int[][] { { 1600, 400 }, { 400, 1600 } }) {
			File photo = new File(context.getCacheDir(), size[0] + ".jpg");
			writeJpeg(photo, size[0], size[1], Color.WHITE);
			PhotoEditor editor = start(PhotoEditor.class, new Intent().putExtra("filepath", photo.getPath()));
			// onWindowFocusChanged is called by hand so that the editor lays out and fits the
			// image before the view sizes are read.
			editor.onWindowFocusChanged(true);
			View image = editor.findViewById(R.id.imageView);
			// A short stroke through the centre of the view should land on the centre pixel of the
			// image whichever way the image was scaled.
			float x = image.getWidth() / 2f, y = image.getHeight() / 2f;
			long now = SystemClock.uptimeMillis();
			image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x - 2, y, 0));
			image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x + 2, y, 0));
			click(editor, R.id.fingerpaint_save);

			int center = BitmapFactory.decodeFile(photo.getPath().replace(".jpg", "_edit.jpg")).getPixel(size[0] / 2, size[1] / 2);
			// The image starts white, so a red channel below 80 at the centre means paint was
			// applied there.
			assertTrue(Integer.toHexString(center), Color.red(center) < 80);
		}
		// A path to a file that does not exist must still open and lay out without throwing.
		start(PhotoEditor.class, new Intent().putExtra("filepath", new File(context.getCacheDir(), "none.jpg").getPath()))
				.onWindowFocusChanged(true);
	}

	/**
	 * JPEG is lossy, so red is matched by thresholds rather than exact values: red above 200, with
	 * green and blue below 80. Every pixel is checked, and the method returns on the first match.
	 */
	private static boolean hasRed(Bitmap bitmap) {
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				int pixel = bitmap.getPixel(x, y);
				if (Color.red(pixel) > 200 && Color.green(pixel) < 80 && Color.blue(pixel) < 80) return true;
			}
		}
		return false;
	}
}
