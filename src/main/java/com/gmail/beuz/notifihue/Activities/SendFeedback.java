/*
 * Shows a feedback form and, on submit, sends the message as a custom analytics event keyed by the
 * user's stored email, then closes the screen.
 */
package com.gmail.beuz.notifihue.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.crashlytics.android.answers.CustomEvent;
import com.gmail.beuz.notifihue.R;
import com.gmail.beuz.notifihue.Tools.FabricAnswers;
import com.gmail.beuz.notifihue.Tools.SharedPrefManager;

public class SendFeedback extends Activity {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_feedback);

		Button button = (Button) findViewById(R.id.btnSubmitFeedback);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText view = (EditText) findViewById(R.id.etMessage);
				// An empty message shows an inline error on the field and keeps the screen open.
				if(TextUtils.isEmpty(view.getText())) {
					view.setError("Message can not be empty");
				} else {
					SharedPrefManager prefs = SharedPrefManager.getInstance(SendFeedback.this);
					String mailMessage = view.getText().toString();
					String userMail = prefs.getUserEmail();
					FabricAnswers answers = new FabricAnswers(SendFeedback.this);
					// The user's email is used as the attribute name and the message as its value.
					answers.sendLog(new CustomEvent("Mail")
							.putCustomAttribute(userMail, mailMessage));
					finish();
				}

			}});
	}
}
