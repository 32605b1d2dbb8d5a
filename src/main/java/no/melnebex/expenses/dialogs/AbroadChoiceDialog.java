/*
 * Shows a list of foreign destinations through a DestinationAdapter inside a HeaderListView and
 * hands the chosen Abroad row back to the caller. The caller's listener is wrapped so that the
 * dialog first closes itself and then forwards the choice, which means the caller never has to
 * dismiss it.
 */
package no.melnebex.expenses.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.applidium.headerlistview.HeaderListView;

import no.melnebex.expenses.R;
import no.melnebex.expenses.adapters.DestinationAdapter;
import no.melnebex.expenses.model.Abroad;

public class AbroadChoiceDialog extends Dialog {

	private Context context;
	private DestinationAdapter adapter;
	/**
	 * Passed unchanged to the adapter when the dialog is created.
	 */
	private int version;
	private DestinationAdapter.OnDestinationChosenListener listener;
	public AbroadChoiceDialog(Context context, int version, DestinationAdapter.OnDestinationChosenListener listener) {
		super(context);
		this.context = context;
		this.version = version;
		this.listener = listener;
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.abroad_choice_dialog);
		
		setTitle(context.getResources().getString(R.string.government_rate_abroad));
		
		HeaderListView listView = (HeaderListView) findViewById(R.id.listView);
		
		// The adapter is built in onCreate, so it exists only after the dialog has been shown.
		adapter = new DestinationAdapter(context, version,new DestinationAdapter.OnDestinationChosenListener() {
			
			@Override
			public void onDestinationChosen(Abroad abroad) {
				// Dismissing before forwarding lets the caller open another screen without this
				// dialog still on top.
				dismiss();
				listener.onDestinationChosen(abroad);
			}
		});
		
		listView.setAdapter(adapter);
		
		// Clearing the divider and setting its height to zero removes the lines between rows of
		// the inner ListView.
		listView.getListView().setDivider(null);
		listView.getListView().setDividerHeight(0);
	}
	
	
	

}
