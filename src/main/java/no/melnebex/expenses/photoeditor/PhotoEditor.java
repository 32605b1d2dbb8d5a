package no.melnebex.expenses.photoeditor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import no.melnebex.expenses.R;

/**
 * Lets the user paint over the image passed as the "filepath" extra. Strokes go onto a mutable
 * copy of the bitmap. Saving writes that copy to editedFilePath, and that file is loaded instead
 * of the original the next time the editor opens.
 */
public class PhotoEditor extends Activity implements View.OnTouchListener, ColorPickerDialog.OnColorPickedListener, StrokePickerDialog.OnStrokePickedListener
{
	private String filePath;
	private String editedFilePath;
	Bitmap bmp, alteredBitmap;
	BitmapFactory.Options bmpFactoryOptions;
	Canvas canvas;
	Paint paint;
	Matrix matrix;

	private int screenWidth;
	private int screenHeight;

	private int currentStrokeWidth = 10;
	
	private ImageView imageView;
	private Button strokeButton;
	private Button colorButton;
	private Button clearButton;
	private Button saveButton;

	private double horizontalFix = 1;
	private double verticalFix = 1;
	private double fix = 1;
	
	private int horizontalOffset = 0;
	private int verticalOffset = 0;

	float downx = 0;
	float downy = 0;
	float upx = 0;
	float upy = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photoeditor);

		//Extract file path from calling activity
		filePath = getIntent().getExtras().getString("filepath");
		//Create edited file path
		editedFilePath = filePath.replaceAll(".jpg", "_edit.jpg");
		
		strokeButton = (Button)findViewById(R.id.fingerpaint_stroke);
		colorButton = (Button)findViewById(R.id.fingerpaint_color);
		clearButton = (Button)findViewById(R.id.fingerpaint_clear);
		saveButton = (Button)findViewById(R.id.fingerpaint_save);

		strokeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StrokePickerDialog dialog = new StrokePickerDialog(v.getContext(), PhotoEditor.this, currentStrokeWidth);
				dialog.show();
			}
		});
		
		colorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ColorPickerDialog dialog = new ColorPickerDialog(v.getContext(), PhotoEditor.this);
				dialog.show();
			}
		});
		
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canvas != null)
				{
					// Reloads the original file, not the edited one, so clearing also drops edits
					// saved earlier. The canvas keeps its size, and the reloaded image is drawn
					// over it.
					bmp = BitmapFactory.decodeFile(filePath, bmpFactoryOptions);
					canvas.drawBitmap(bmp, new Matrix(), paint);
					imageView.invalidate();
				}
			}
		});
		
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (alteredBitmap != null)
				{
					 //Save the bitmap to the edited file path
					try
					{
					  File file = new File(editedFilePath);
					  OutputStream fOut = new FileOutputStream(file);

					  // The JPEG at quality 90 overwrites any earlier edit. The activity closes
					  // only when the write succeeds. On failure it stays open with the strokes
					  // kept.
					  try {
						  alteredBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
						  fOut.flush();
					  } finally {
						  fOut.close();
					  }
					  
					  //Finish activity
					  finish();
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						Toast.makeText(v.getContext(), "Error while saving", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// Must be assigned before loadImage, which sets the bitmap and touch listener on it.
		imageView = (ImageView)findViewById(R.id.imageView);
			loadImage();		
	}
	
	@SuppressLint("NewApi") 
	private void loadImage()
	{
		try
		{
			bmpFactoryOptions = new BitmapFactory.Options();
			
			// With inJustDecodeBounds set, decodeFile only fills in the size fields of the options
			// and returns null. The second call does the real decode.
			bmpFactoryOptions.inJustDecodeBounds = true;
			bmp = BitmapFactory.decodeFile(editedFilePath, bmpFactoryOptions);
			
			//Set the flag to actually read the image
			bmpFactoryOptions.inJustDecodeBounds = false;
			// A null result means the edited file is missing or unreadable, so the original is
			// decoded instead.
			bmp = BitmapFactory.decodeFile(editedFilePath, bmpFactoryOptions);

			//If no edited file was found
			if (bmp == null)
			{
				//Read original image
				bmpFactoryOptions.inJustDecodeBounds = true;
				bmp = BitmapFactory.decodeFile(filePath, bmpFactoryOptions);

				//Set the flag to actually read the image
				bmpFactoryOptions.inJustDecodeBounds = false;
				bmp = BitmapFactory.decodeFile(filePath, bmpFactoryOptions);
			}

			// Decoded bitmaps are immutable and a Canvas needs a mutable one. Strokes therefore go
			// onto this copy, while bmp stays as the untouched source.
			alteredBitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
			canvas = new Canvas(alteredBitmap);
			paint = new Paint();
			paint.setColor(Color.BLACK);
			paint.setStrokeWidth(currentStrokeWidth);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			matrix = new Matrix();
			canvas.drawBitmap(bmp, matrix, paint);

			imageView.setImageBitmap(alteredBitmap);
			imageView.setOnTouchListener(this);

			Display display = getWindowManager().getDefaultDisplay();  

			Point size = new Point();
			try 
			{
				// getSize exists only from API 13. Older devices throw NoSuchMethodError and fall
				// back to the deprecated getters.
				display.getSize(size);
				screenWidth = size.x;  
				screenHeight = size.y;  
			} 
			catch (NoSuchMethodError e)
			{ 
				screenWidth = display.getWidth();
				screenHeight = display.getHeight();  
			}

			// fix is the larger downscale factor, or 1 when the bitmap fits the screen. For
			// example, a 2448x3264 bitmap on a 720x1280 screen gives 3.4 and 2.55, so fix is 3.4
			// and a touch at x=100 maps to bitmap x=340. Once the view is laid out,
			// onWindowFocusChanged takes the ratio to the view instead, as the image is fitted there.
			if (bmp.getWidth() > screenWidth)
				horizontalFix = (double)bmp.getWidth()/(double)screenWidth;

			if (bmp.getHeight() > screenHeight)
				verticalFix = (double)bmp.getHeight()/(double)screenHeight;

			fix = (horizontalFix > verticalFix) ? horizontalFix : verticalFix;
			
			Log.i("Screen size", screenWidth + " x " + screenHeight);
			Log.i("Fix", horizontalFix + " - " + verticalFix);

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * View sizes are only known after layout, so the offsets are worked out here rather than in
	 * onCreate. Each branch sets only some offsets and the others keep earlier values. Equal
	 * ratios above 1 change neither.
	 */
	@Override
    public void onWindowFocusChanged(boolean hasFocus) 
	{
	    super.onWindowFocusChanged(hasFocus);
	    // Neither file could be decoded, so there is nothing to map touches onto.
	    if (bmp == null)
	        return;

	    //Calculate offset to invert (x, y) pressed on screen 
	    //and get correspondent point on bitmap
	    int bmpWidth =  bmp.getWidth();
	    int bmpHeight = bmp.getHeight();

	    int imgViewW = imageView.getWidth();
	    int imgViewH = imageView.getHeight();

	    float ratiobmpX = (float)bmpWidth / (float)imgViewW;
	    float ratiobmpY = (float)bmpHeight / (float)imgViewH;

	    if (ratiobmpX > 1 && ratiobmpX > ratiobmpY)
	    {
	        // The bitmap is fitted to the view width, and i is its shown height.
	        int i = imgViewW * bmpHeight / bmpWidth;
	        verticalOffset=  (imageView.getHeight() - i) / 2;
	        fix = ratiobmpX;
	    }
	    else if (ratiobmpY > 1 && ratiobmpY > ratiobmpX)
	    {
	        // The bitmap is fitted to the view height, and i is its shown width. For example,
	        // 1836x3264 in a 720x1100 view gives i = 1100*1836/3264 = 618, so the offset is
	        // (720-618)/2 = 51. Multiplying before dividing keeps integer precision.
	        int i = imgViewH * bmpWidth / bmpHeight;
	        horizontalOffset = (imageView.getWidth() - i) / 2;
	        fix = ratiobmpY;
	    }
	    else if(ratiobmpX <= 1 && ratiobmpY <= 1)
	    {
	        // A bitmap smaller than the view in both directions is centred at its own size.
	        verticalOffset = (imageView.getHeight() - bmpHeight) / 2;
	        horizontalOffset = (imageView.getWidth() - bmpWidth) / 2;
	    }
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
	    
		// Only single-pointer action codes are handled. Secondary-pointer events fall to default
		// and are ignored.
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:

			// The offset is in view pixels, so it is subtracted before the point is scaled to
			// bitmap pixels. The cast drops the fraction.
			downx = (int) ((event.getX()-horizontalOffset)*fix);
			downy = (int) ((event.getY()-verticalOffset)*fix);

			break;

		case MotionEvent.ACTION_MOVE:

			upx = (int) ((event.getX()-horizontalOffset)*fix);
			upy = (int) ((event.getY()-verticalOffset)*fix);
			
			// Each move draws from the previous point, then moves the start on, so the segments
			// join into one stroke.
			canvas.drawLine(downx, downy, upx, upy, paint);
			imageView.invalidate();
			
			downx = upx;
			downy = upy;
			
			break;

		case MotionEvent.ACTION_UP:

			upx = (int) ((event.getX()-horizontalOffset)*fix);
			upy = (int) ((event.getY()-verticalOffset)*fix);
					
			canvas.drawLine(downx, downy, upx, upy, paint);
			imageView.invalidate();
			
			break;

		case MotionEvent.ACTION_CANCEL:
		default:
		break;
		}
		
		// Returning true consumes ACTION_DOWN. Without it, the view would get no MOVE or UP events
		// for this gesture.
		return true;
	}

	@Override
	public void OnColorChoosed(int color) {
		paint.setColor(color);
	}

	@Override
	public void OnStrokeChoosed(int strokeWidth) {
		// Kept so the next stroke dialog opens at the current width.
		currentStrokeWidth = strokeWidth;
		paint.setStrokeWidth(currentStrokeWidth);
	}
	
	/**
	* Method which extracts the Exif information from the given file
	* @param filePath The absolute path of the given image
	* @return int Orientation in degrees
	*/
	public static int getOrientation(String filePath)
	{
		// Stays 0 for normal, missing or flipped orientations, and when the file can't be read.
		int orientation = 0;
		try 
		{
			File f = new File(filePath);
			ExifInterface exif = new ExifInterface(f.getAbsolutePath());
            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                                       ExifInterface.ORIENTATION_NORMAL);
            switch (exifOrientation)
            {
	            case ExifInterface.ORIENTATION_NORMAL:
	            		orientation = 0;
	            		break;
	            case ExifInterface.ORIENTATION_ROTATE_90:
	            		orientation = 90;
	            		break;
	            case ExifInterface.ORIENTATION_ROTATE_180:
	          		 	orientation = 180;
	          		 	break;
            	case ExifInterface.ORIENTATION_ROTATE_270:
	          		 	orientation = 270;
            }
            
            Log.v("", "Exif orientation: " + exifOrientation);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return orientation;
	}
}
