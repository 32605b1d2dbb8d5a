/*
 * Wires five colour buttons so that a tap hands its colour to the listener and closes the dialog.
 */
package no.melnebex.expenses.photoeditor;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import no.melnebex.expenses.R;

/**
 * Dialog offering a few stroke colours. A choice calls the listener and closes the dialog.
 */
public class ColorPickerDialog extends Dialog
{
	public interface OnColorPickedListener
	{
		/**
		 * Receives an android.graphics.Color int, one of the five set in onCreate.
		 */
		void OnColorChoosed(int color);
	}

	private OnColorPickedListener listener;

	public ColorPickerDialog(Context context, OnColorPickedListener listener)
	{
		super(context);
		// The title is a fixed literal, not a string resource.
		setTitle("ColorPickerDialog");

		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fingerpaint_color_dialog);

		setColorButton(R.id.color_black, Color.BLACK);
		setColorButton(R.id.color_red, Color.RED);
		setColorButton(R.id.color_green, Color.GREEN);
		setColorButton(R.id.color_blue, Color.BLUE);
		setColorButton(R.id.color_yellow, Color.YELLOW);
	}

	/**
	 * Each listener captures its own final colour, so one helper serves every button; the id must
	 * exist in the dialog's layout.
	 */
	private void setColorButton(int id, final int color)
	{
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				listener.OnColorChoosed(color);
				ColorPickerDialog.this.dismiss();
			}
		});
	}
}
