/*
 * Checks that the typed feedback is not blank, then hands it to a mail app as a prefilled message
 * and closes; the sending itself happens in that app.
 */
package com.lanratra.ibraceletplus.smartwristband2.newui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.lanratra.ibraceletplus.smartwristband2.R;

/**
 * User feedback: the typed text goes out as a mail to the contact address, the same way
 * AboutActivity's "contact us" does.
 */
public class FeedBackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_feedback);

        findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.llSendFeedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText etFeedback = (EditText) findViewById(R.id.etFeedback);
                String text = etFeedback.getText().toString();
                // Whitespace-only text counts as empty: the field shows an inline error and
                // nothing leaves the screen.
                if (text.trim().length() == 0) {
                    etFeedback.setError(getResources().getString(R.string.screens_feedback_empty));
                    return;
                }
                // ACTION_SENDTO with a mailto: URI is matched by apps that handle that scheme, so
                // the chooser offers mail apps rather than every share target.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:" + getResources().getString(R.string.contact_us_email)));
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.contact_us_default_subject));
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                // Finishes right after handing over, so returning from the mail app does not come
                // back to this screen.
                finish();
            }
        });
    }
}
