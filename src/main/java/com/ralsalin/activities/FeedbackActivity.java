/*
 * Collects free text and hands it to a mail app as a send intent addressed to the feedback address
 * from resources, then closes.
 */
package com.ralsalin.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ralsalin.R;

/**
 * Activity where the user writes feedback and sends it by mail
 */
public class FeedbackActivity extends Activity {

    private EditText feedbackText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        getActionBar().setTitle(R.string.feedback);

        feedbackText = (EditText) findViewById(R.id.feedbackText);
        Button send = (Button) findViewById(R.id.sendFeedback);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_SEND);
                // The rfc822 type limits the chooser to apps that handle mail.
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL, new String[] { getResources().getString(R.string.feedback_email) });
                i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.feedback_subject));
                i.putExtra(Intent.EXTRA_TEXT, feedbackText.getText().toString());
                startActivity(i);
                // Finishing right after the hand-off means that returning from the mail app skips
                // this screen, and the typed text is not kept.
                finish();
            }
        });
    }
}
