/*
 * Shows one stored expense for viewing and editing and writes the form back to it when the screen
 * is left through finish(). Receipt photos live in a folder for each expense under external
 * storage. addPicture starts a gallery pick or a camera capture. onActivityResult shrinks, rotates
 * and re-saves the chosen image and records a Photo row, and showPhoto inserts a row view for it.
 * The change and mark buttons, onActivityResult and showPhoto share photoToBeReplaced and
 * layoutToBeReplaced, so a replaced image appears where the old one was. When the expense's group
 * is not OPEN, the inputs and photo buttons are disabled.
 */
package no.melnebex.expenses.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.activeandroid.query.Select;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import no.melnebex.expenses.R;
import no.melnebex.expenses.Utils;
import no.melnebex.expenses.adapters.CategoryAdapter;
import no.melnebex.expenses.adapters.CurrencyAdapter;
import no.melnebex.expenses.dialogs.ExpenseHelpDialog;
import no.melnebex.expenses.model.Currency;
import no.melnebex.expenses.model.Expense;
import no.melnebex.expenses.model.ExpenseGroup;
import no.melnebex.expenses.model.Photo;
import no.melnebex.expenses.model.Status;
import no.melnebex.expenses.photoeditor.PhotoEditor;

public class ExpenseDetailsActivity extends android.support.v7.app.ActionBarActivity {

	private EditText title;
	private Spinner category;
	private EditText amount;
	private EditText date;
	private EditText endDate;
	private EditText description;
	private Spinner currency;
	private CheckBox multipleDays;
	private LinearLayout endDateLayout;
	
	private ImageButton dateButton;
	private ImageButton endDateButton;
	
	private Button addPicture;
	private LinearLayout pictureContainer;
	private ActionBar actionBar;
	
	private CategoryAdapter categoryAdapter;
	private CurrencyAdapter currencyAdapter;
	
	/**
	 * Loaded in onCreate before any other method runs; getFolderPath, drawGui and save all read or
	 * write it.
	 */
	private Expense expense;
	/**
	 * Only its status is used, to decide whether the form and photo buttons stay editable.
	 */
	private ExpenseGroup expenseGroup;
	private Long expenseId;
		
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell the
     * results apart.
     */
    private final int SELECT_IMAGE_REQ = 10;
    private final int TAKE_PICTURE_REQ = 20;
    private final int CROP_PICTURE_REQ = 30;
    private final int MARK_PICTURE_REQ = 40;
    
    // This reference is only set when we REPLACE a image. This is needed in onActivityResult to show the new photo exactly where the old one was.
    private Photo photoToBeReplaced;
    /**
     * The row view that a replacing photo takes the place of; while it is null, showPhoto appends
     * new rows at the end of the container.
     */
    private LinearLayout layoutToBeReplaced;
    
    /**
     * Builds external storage/output_folder/groupId/expenseId/ with a trailing slash, so callers
     * append a file name directly; for example, group 3 and expense 17 give ".../3/17/". It reads
     * expense, so it is only usable after onCreate has loaded it.
     */
    private String getFolderPath(){
        String folderName = Environment.getExternalStorageDirectory()
        		+ "/"
        		+ getResources().getString(R.string.output_folder)
        		+ "/"
                + expense.expenseGroupId
               	+ "/"
               	+ expense.getId()
               	+ "/";
        
        return folderName;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_expense_details);
		
		// TODO catch nullpointer
		expenseId = Long.parseLong(getIntent().getExtras().getString("ID"));
		// The id arrives as a string extra and is parsed to a long first; a non-numeric value
		// makes parseLong throw.
		expense = new Select().from(Expense.class).where("ID = "+expenseId).executeSingle();
		// The group is looked up with a bound parameter from the expense's group id.
		expenseGroup = new Select().from(ExpenseGroup.class).where("ID = ?", expense.expenseGroupId).executeSingle();
		
		// Must run before drawGui, which compares multipleDays with 0 and formats endDate.
		preventNull(expense);
		
		actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(expense.title);
		setTitle(expense.title);

		drawGui();
		
		// Creates the photo folder tree; the camera's scratch file and every saved image are
		// written here.
		new File(getFolderPath()).mkdirs();
		
		SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.preferences), Context.MODE_PRIVATE);
		// The help dialog appears until the stored flag is true; being non-cancelable, it can only
		// be left through its own controls.
		if (!prefs.getBoolean(getResources().getString(R.string.preferences_expenses_help_hidden), false)) {
			ExpenseHelpDialog ehd = new ExpenseHelpDialog(this);
			ehd.setCancelable(false);
			ehd.show();
		} 
	}
	
	/**
	 * Fills in defaults for a row with no stored multiple-days flag or end date: 0 and the current
	 * time.
	 */
	private void preventNull(Expense e) {
		if (e.multipleDays == null) {
			e.multipleDays = 0;
		}
		if (e.endDate == null) {
			e.endDate = new Date();
		}
	}
	
	/**
	 * Binds the views, applies the lock for non-open groups, installs the adapters and listeners,
	 * and then copies the expense into the fields. The adapters are set before any setSelection
	 * call so the positions refer to loaded items.
	 */
	private void drawGui() {
		title = (EditText)findViewById(R.id.title);
		category = (Spinner)findViewById(R.id.category);
		amount = (EditText)findViewById(R.id.amount);
		currency = (Spinner)findViewById(R.id.currency);
		date = (EditText)findViewById(R.id.date);
		multipleDays = (CheckBox)findViewById(R.id.is_multipledays);
		endDate = (EditText)findViewById(R.id.enddate);
		endDateLayout = (LinearLayout)findViewById(R.id.end_date_layout);
		dateButton = (ImageButton) findViewById(R.id.date_button);
		endDateButton = (ImageButton) findViewById(R.id.end_date_button);
		description = (EditText)findViewById(R.id.description);
		addPicture = (Button)findViewById(R.id.add_picture);
		pictureContainer = (LinearLayout) findViewById(R.id.picture_container);
		
		// setKeyListener(null) keeps the text visible but blocks typing; the date fields are
		// changed only through their buttons, so disabling those locks the dates too.
		if (expenseGroup.status != Status.OPEN) {
			title.setKeyListener(null);
			category.setEnabled(false);
			amount.setKeyListener(null);
			currency.setEnabled(false);
			dateButton.setEnabled(false);
			multipleDays.setEnabled(false);
			endDateButton.setEnabled(false);
			description.setKeyListener(null);
			addPicture.setEnabled(false);
		}
		
		categoryAdapter = new CategoryAdapter(this);
		category.setAdapter(categoryAdapter);

		currencyAdapter = new CurrencyAdapter(this);
		currency.setAdapter(currencyAdapter);
		
		
		// Opens a date picker seeded with the date in the field, or with today if the text doesn't
		// parse.
		dateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				OnDateSetListener dateListener = new OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// Date counts years from 1900, and months are 0-based there and in
						// DatePicker, so only the year needs an offset. The time of day is left at
						// the current time. The day starts at 1 so that today's day of month can't
						// roll a shorter month over into the next.
						Date d = new Date();
						d.setDate(1);
						d.setYear(year-1900);
						d.setMonth(monthOfYear);
						d.setDate(dayOfMonth);
						date.setText(Utils.getInstance(ExpenseDetailsActivity.this).getSimpleDateFormat().format(d));
					}
				};
				
				Date d;
				try {
					d = Utils.getInstance(ExpenseDetailsActivity.this).getSimpleDateFormat().parse(date.getText().toString());
				} catch (ParseException e) {
					e.printStackTrace();
					d = new Date();
				}
				// DatePickerDialog wants the full year, so 1900 is added back; the 0-based month
				// passes through unchanged.
				DatePickerDialog dialog = new DatePickerDialog(
			            ExpenseDetailsActivity.this, dateListener,
			            d.getYear()+1900,
			            d.getMonth(),
			            d.getDate());
				dialog.show();
			}
		});
		
		// Same as the start-date button, but it reads and writes the end-date field.
		endDateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				OnDateSetListener dateListener = new OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						Date d = new Date();
						d.setDate(1);
						d.setYear(year-1900);
						d.setMonth(monthOfYear);
						d.setDate(dayOfMonth);
						endDate.setText(Utils.getInstance(ExpenseDetailsActivity.this).getSimpleDateFormat().format(d));
					}
				};
				
				Date d;
				try {
					d = Utils.getInstance(ExpenseDetailsActivity.this).getSimpleDateFormat().parse(endDate.getText().toString());
				} catch (ParseException e) {
					e.printStackTrace();
					d = new Date();
				}
				DatePickerDialog dialog = new DatePickerDialog(
			            ExpenseDetailsActivity.this, dateListener,
			            d.getYear()+1900,
			            d.getMonth(),
			            d.getDate());
				dialog.show();
			}
		});

		// For a single-day expense the end-date row is hidden and its text left empty; otherwise
		// the stored end date is shown.
		if (expense.multipleDays == 0) {
			endDateLayout.setVisibility(LinearLayout.GONE);
		} else {
			endDate.setText(Utils.getInstance(this).getSimpleDateFormat().format(expense.endDate));
		}
		
		title.setText(expense.title);
		title.setHint(getResources().getString(R.string.expense_default_title));
		
		// A category of -1 selects position 0, which finish() treats as no category chosen.
		if (expense.category == -1) {
			category.setSelection(0);
		} else {
			category.setSelection(categoryAdapter.getIndexFor(expense.category));
		}
		// %.2f uses the default locale's decimal separator. save() turns commas into dots before
		// parsing, and finish() compares against zero in this same form.
		amount.setText(String.format("%.2f", expense.amount));
		date.setText(Utils.getInstance(this).getSimpleDateFormat().format(expense.date));
		description.setText(expense.description);
		
		// The currency is matched by the stored name through the adapter's index lookup.
		currency.setSelection(currencyAdapter.getIndexFor(expense.currency));
		multipleDays.setChecked(expense.multipleDays == 1 ? true : false );
		
		// Mirrors the title into the window and action bar titles as it is typed, falling back to
		// the default title string when the field is empty.
		title.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				String s = title.getText().toString();
				if (s.length() == 0) {
					s = getResources().getString(R.string.expense_default_title);
				}
				setTitle(s);
				actionBar.setTitle(s);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Clearing the replacement state makes the result a new Photo appended at the end, rather
		// than a reuse of a row picked by an earlier change or mark.
		addPicture.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				layoutToBeReplaced = null;
				photoToBeReplaced = null;
				addPicture();
			}
		});
		
		// Existing photos for this expense are shown in query order; layoutToBeReplaced is still
		// null here, so each one is appended.
		List<Photo> photos = new Select().from(Photo.class).where("expense_id = ?", expense.getId()).execute();
		for (final Photo photo : photos) {		
			showPhoto(photo.filename, photo);
		}
		// Unchecking hides the end date and resets its text to the stored end date, or to the
		// start-date text when none is stored.
		multipleDays.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					endDateLayout.setVisibility(LinearLayout.VISIBLE);
				} else {
					endDateLayout.setVisibility(LinearLayout.GONE);
					if (expense.endDate != null) {
						endDate.setText(Utils.getInstance(ExpenseDetailsActivity.this).getSimpleDateFormat().format(expense.endDate));
					} else {
						endDate.setText(date.getText().toString());
					}
				}
			}
		});
	}
	
	/**
	 * Offers two ways out: delete the expense and close through super.finish(), which skips the
	 * check and the save in this class's finish(); or stay on the form to complete it. The dialog
	 * can't be dismissed any other way.
	 */
	private void showMissingFieldsAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.expense_missing_fields_title));
		builder.setMessage(getResources().getString(R.string.expense_missing_fields_message));
		builder.setNegativeButton(getResources().getString(R.string.expense_missing_fields_delete), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				expense.delete();
				ExpenseDetailsActivity.super.finish();
			}
		});
		builder.setPositiveButton(getResources().getString(R.string.expense_missing_fields_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setCancelable(false);
		builder.show();
	}
	
	/**
	 * Every exit that goes through finish() passes this check. It fails on an empty title,
	 * category position 0, an amount shown as zero (the same locale-formatted "%.2f" text that
	 * drawGui writes), an empty date, or a checked multiple-days box with no end date. Only a
	 * passing form is saved.
	 */
	@Override
	public void finish() {
		if (title.getText().toString().trim().length() == 0
				|| category.getSelectedItemPosition() == 0
				|| amount.getText().toString().trim().equalsIgnoreCase(String.format("%.2f", 0d))
				|| date.getText().toString().trim().length() == 0
				|| (multipleDays.isChecked() && endDate.getText().toString().trim().length() == 0)) {
			showMissingFieldsAlert();			
		} else {
			save();
			super.finish();
		}
	}
	
	/**
	 * Copies each field into the expense and stores it. The end date is parsed only when multiple
	 * days is checked, so otherwise the stored end date stays. The category id comes from the
	 * adapter position, and the currency from the selected Currency's name.
	 */
	private void save() {
		expense.title = title.getText().toString();
		// Accept a comma as decimal separator. An amount that still doesn't parse keeps the
		// stored value.
		try {
			expense.amount = Double.parseDouble(amount.getText().toString().replaceAll(",", "."));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		try {
			expense.date = Utils.getInstance(this).getSimpleDateFormat().parse(date.getText().toString());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		try {
			if (multipleDays.isChecked()) {
				expense.endDate = Utils.getInstance(this).getSimpleDateFormat().parse(endDate.getText().toString());
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		expense.multipleDays = multipleDays.isChecked() ? 1 : 0;
		expense.description = description.getText().toString();
		expense.category = categoryAdapter.getItemId(category.getSelectedItemPosition());
		expense.currency = ((Currency)currency.getSelectedItem()).name;
		expense.save();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items, so no menu entries come from this screen.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow goes through finish(), so it gets the same check and save as any other
		// exit; every other item is also reported as handled.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return true;
	}
	
    /**
     * The negative button picks from the gallery and the positive one starts the camera. Both
     * results arrive in onActivityResult.
     */
    private void addPicture() {
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		alertDialog.setTitle(getResources().getString(R.string.add_receipt));
		alertDialog.setMessage(getResources().getString(R.string.add_receipt_message));

		alertDialog.setNegativeButton(getResources().getString(R.string.select_picture),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {                        	
                        Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("image/*");
                        startActivityForResult(intent, SELECT_IMAGE_REQ);
					}
				});

		alertDialog.setPositiveButton(getResources().getString(R.string.take_picture),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// Every capture uses the same file name in the folder, so each one
						// overwrites the last; onActivityResult reads it back from this same path.
						// If creating the file fails, an alert is shown but the camera is still
						// started.
						File file = new File(getFolderPath(), "picture.jpg");
						if(!file.exists()) {
							try {
								file.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
								Crouton.showText(ExpenseDetailsActivity.this, getResources().getString(R.string.cannot_take_photo), Style.ALERT);
							}
						}
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
						startActivityForResult(intent, TAKE_PICTURE_REQ);
					}
				});

		alertDialog.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled camera or gallery pick adds nothing.
		if (((requestCode == TAKE_PICTURE_REQ) || (requestCode == SELECT_IMAGE_REQ)) && resultCode == RESULT_OK) {
			// For SELECT_IMAGE_REQ the image path is looked up from the gallery result
			// For TAKE_PICTURE_REQ the camera wrote the image to picture.jpg
			String imageUrl = null;

			// The saved copy is named by the current time in milliseconds, for example
			// 1400000000000.jpg, so each result gets a new file.
			String imageName = System.currentTimeMillis()+".jpg";
			String savePath = getFolderPath() + imageName;
			try {
				if(requestCode == TAKE_PICTURE_REQ) {
					File file = new File(getFolderPath(), "picture.jpg");
					imageUrl = file.getAbsolutePath();
				} else {
					// The gallery URI is turned into a file path through the DATA column, because
					// shrinkBitmap and ExifInterface both take a path.
					Uri selectedImage = data.getData();
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
					try {
						cursor.moveToFirst();
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						imageUrl = cursor.getString(columnIndex);
					} finally {
						cursor.close();
					}
				}
				
				// Limits the decoded size to roughly 1280 pixels on the longer side before
				// rotating and re-encoding.
				Bitmap bitmap = shrinkBitmap(imageUrl, 1280, 1280);
	
				// The orientation is read from the source file's EXIF, because the decoded bitmap
				// is not turned by it.
				ExifInterface exif = new ExifInterface(imageUrl);
				int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
	
				int rotate = exifToDegrees(exifOrientation);
	
				Matrix matrix = new Matrix();
	
				if (exifOrientation != 0) {
					matrix.preRotate(rotate);
				}
	
				//Create a new bitmap from the old one but with raw and column from old bitmap and new heigh and width.
				bitmap = Bitmap.createBitmap(bitmap, 0, 0,
					(exifOrientation == 90 || exifOrientation == 270) ? bitmap.getHeight() : bitmap.getWidth(),
					(exifOrientation == 90 || exifOrientation == 270) ? bitmap.getWidth() : bitmap.getHeight(),
					matrix, true);
	
				// Re-encoded as JPEG at quality 80; the stream is closed in finally even if
				// compressing throws.
				File file = new File(savePath);
				FileOutputStream outStream = new FileOutputStream(file);
				try {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
					outStream.flush();
				} finally {
					outStream.close();
				}
			} catch(Exception e) {
				e.printStackTrace();
				Crouton.showText(this, getResources().getString(R.string.cannot_save_photo), Style.ALERT);
				// No file was written, so no Photo row may point to one.
				return;
			}
			
			// When replacing, the existing Photo row is reused so it keeps its id; only its file
			// names change to the new image.
			Photo p;
			if (photoToBeReplaced != null) {
				p = photoToBeReplaced;
			} else {
				p = new Photo();
			}
			p.expenseId = expense.getId();
			p.filename = imageName;
			// Derives the edited name the same way showPhoto does, for example 1400000000000.jpg
			// to 1400000000000_edit.jpg.
			p.filenameEdited = imageName.replaceAll(".jpg", "_edit.jpg");
			p.save();
			// showPhoto reads layoutToBeReplaced, so a replacement takes the old row's position in
			// the container.
			showPhoto(imageName, p);
		} else if (requestCode == MARK_PICTURE_REQ) {
			// Runs whatever the editor's result code is, redrawing the marked photo in place so
			// any edited version is picked up.
			showPhoto(photoToBeReplaced.filename, photoToBeReplaced);
		}
	}

    /**
     * Decodes in two passes: the first reads only the dimensions, the second decodes with a sample
     * size equal to the larger of the two rounded-up ratios. For 4000x3000 with a 1280 bound, h=3
     * and w=4, so the sample size is 4, giving about 1000x750. When both ratios are 1 or less, the
     * image decodes at full size.
     */
    private Bitmap shrinkBitmap(String file,int width,int height) throws Exception{

        BitmapFactory.Options bitopt=new BitmapFactory.Options();
        bitopt.inJustDecodeBounds=true;
        BitmapFactory.decodeFile(file,bitopt);

        int h=(int) Math.ceil(bitopt.outHeight/(float)height);
        int w=(int) Math.ceil(bitopt.outWidth/(float)width);

        if(h>1||w>1){
            if(h>w){
                bitopt.inSampleSize=h;

            }else{
                bitopt.inSampleSize=w;
            }
        }
        bitopt.inJustDecodeBounds=false;
        return BitmapFactory.decodeFile(file, bitopt);
    }

	/**
	 * Builds one photo row. It shows the edited image when that file exists and decodes, and the
	 * original otherwise. It wires up view, delete, change and mark, and then inserts the row
	 * either in place of layoutToBeReplaced or at the end.
	 */
	private void showPhoto(final String imageName, final Photo photo) {
		// Uses a literal replace, so "123.jpg" becomes "123_edit.jpg".
		final String imageNameEdited = imageName.replace(".jpg", "_edit.jpg");
		
		final LinearLayout pictureLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.picture, null);
		Button delete = (Button) pictureLayout.findViewById(R.id.delete);
		Button change = (Button) pictureLayout.findViewById(R.id.change);
		Button mark = (Button) pictureLayout.findViewById(R.id.edit);
		final EditText fake = (EditText) pictureLayout.findViewById(R.id.fake);
		ImageView image = (ImageView) pictureLayout.findViewById(R.id.image);
		
		// A missing edited file, a null decode or any exception falls back to the original image.
		boolean isEditedImageOK = false;
		try {
			if (new File(getFolderPath() + imageNameEdited).exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(getFolderPath() + imageNameEdited);
				if (bitmap != null) {
					image.setImageBitmap(bitmap);
					isEditedImageOK = true;
				}
			}
		} catch (Exception e) {
			isEditedImageOK = false;
		}
		
		if (!isEditedImageOK) {
			Bitmap bitmap = BitmapFactory.decodeFile(getFolderPath() + imageName);
			image.setImageBitmap(bitmap);
		}
		
		// A final copy for the click listener, so the viewer opens whichever version is on screen.
		final boolean isEditedImageOK_final = isEditedImageOK;
		
		image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				fake.requestFocus(); // keyboard fix
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				if (isEditedImageOK_final) {			
					intent.setDataAndType(Uri.parse("file://"+getFolderPath()+imageNameEdited), "image/*");
				} else {
					intent.setDataAndType(Uri.parse("file://"+getFolderPath()+imageName), "image/*");
				}
				startActivity(intent);
			}
		});
		
		// For a group that isn't open, only viewing stays possible; tapping the image still opens
		// the viewer.
		if (expenseGroup.status != Status.OPEN) {
			delete.setEnabled(false);
			change.setEnabled(false);
			mark.setEnabled(false);
		}
		
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletes the Photo row, removes the row view from its parent, and deletes both
				// the original and the edited file.
				photo.delete();
				((LinearLayout)pictureLayout.getParent()).removeView(pictureLayout);
				new File(getFolderPath()+imageName).delete();
				new File(getFolderPath()+imageNameEdited).delete();
			}
		});
		
		change.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Remembers this row and Photo, so the next image result reuses the Photo and
				// replaces the row in place.
				layoutToBeReplaced = pictureLayout;
				photoToBeReplaced = photo;
				addPicture();
			}
		});
		
		mark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layoutToBeReplaced = pictureLayout;
				photoToBeReplaced = photo;
				// The editor receives the original file's path, and its result is handled under
				// MARK_PICTURE_REQ with this row still remembered.
				Intent i=new Intent(ExpenseDetailsActivity.this, PhotoEditor.class);
				i.putExtra("filepath", getFolderPath() + photo.filename);
				startActivityForResult(i, MARK_PICTURE_REQ);
			}
		});
		
		// The new row takes the old row's index. layoutToBeReplaced isn't cleared here; the add
		// button clears it.
		if (layoutToBeReplaced != null) {
			int position = pictureContainer.indexOfChild(layoutToBeReplaced);
			pictureContainer.removeView(layoutToBeReplaced);
			pictureContainer.addView(pictureLayout, position);
		} else {
			pictureContainer.addView(pictureLayout);
		}
	}
	
    /**
     * Maps the three rotation tags to degrees; every other value, flips included, gives 0.
     */
    private static int exifToDegrees(int exifOrientation) {        
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { return 90; } 
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {  return 180; } 
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {  return 270; }            
        return 0;    
    }
}
