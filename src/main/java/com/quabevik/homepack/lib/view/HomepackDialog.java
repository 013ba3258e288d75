/*
 * Shows a themed dialog whose message comes from the MarketController's resource id. Its OK button
 * calls the positive listener, if one is set, with BUTTON_POSITIVE and then dismisses. setupView
 * looks up views in the content view, so it works only after setContentView in onCreate.
 */
package com.quabevik.homepack.lib.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quabevik.homepack.lib.R;
import com.quabevik.homepackutil.android.MarketController;

public class HomepackDialog extends Dialog {

	private View okButton;

	private OnClickListener positiveButtonListener;
	private TextView messageView;
	private final MarketController marketController;

	public HomepackDialog(Context context, MarketController marketController) {
		super(context, R.style.Theme_Dialog_PopupList);
		this.marketController = marketController;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.homepack_dialog);
		setupView();
	}

	/**
	 * The listener is read at click time, so it may be set before or after the dialog is shown.
	 */
	public void setOnPositiveButtonClickListener(OnClickListener listener) {
		this.positiveButtonListener = listener;
	}
	
	public void setupView() {

		messageView = (TextView) findViewById(R.id.dialog_message);
		messageView.setText(marketController.getDownloadBuzzLauncherMessageResId());

		okButton = findViewById(R.id.dialog_ok_button);
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(positiveButtonListener != null) {
					positiveButtonListener.onClick(HomepackDialog.this , DialogInterface.BUTTON_POSITIVE);
				}
				
				// Dismisses whether or not a listener is set.
				dismiss();
			}
		});
	}
}
