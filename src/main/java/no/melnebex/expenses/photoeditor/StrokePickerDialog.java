/*
 * Shows a seek bar set from the caller's stroke width. On OK it converts the bar position back to
 * a width, hands it to the listener and dismisses; Cancel dismisses without calling the listener.
 * The two private conversions undo each other for widths of 5 and up: width = 5 + progress/5 and
 * progress = (width - 5) * 5, so the default width of 10 shows as progress 25.
 */
package no.melnebex.expenses.photoeditor;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import no.melnebex.expenses.R;

public class StrokePickerDialog extends Dialog
{
	public interface OnStrokePickedListener
	{
		void OnStrokeChoosed(int stroke);
	}

	private OnStrokePickedListener listener;
	private int currentStroke;

	public StrokePickerDialog(Context context, OnStrokePickedListener listener, int currentStroke) 
	{
		super(context);
		setTitle("StrokePickerDialog");
		
		this.listener = listener;
		this.currentStroke = currentStroke;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fingerpaint_stroke_dialog);
		
		final SeekBar seekBar = (SeekBar)findViewById(R.id.seekBar);
		seekBar.setProgress(getPercentageFromStrokeWidth(currentStroke));
		
		final Button okButton = (Button)findViewById(R.id.ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				listener.OnStrokeChoosed(getStrokeWidthFromPercentage(seekBar.getProgress()));
				StrokePickerDialog.this.dismiss();
			}
		});

		final Button cancelButton = (Button)findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				StrokePickerDialog.this.dismiss();
			}
		});
	}

	private int getStrokeWidthFromPercentage(int progress)
	{
		// Integer division gives each width five progress steps, so progress 25 to 29 all give a
		// width of 10.
		return 5 + (progress/5);
	}
	
	private int getPercentageFromStrokeWidth(int stroke)
	{
		return (stroke - 5) * 5;
	}
}
