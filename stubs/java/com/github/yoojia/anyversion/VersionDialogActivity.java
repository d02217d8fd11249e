// Stands in for AnyVersion's update dialog: a see-through screen that shows the published version's name and
// note, opens its download URL on OK and closes with the dialog. The library gets no context from the app
// (the app never initialises it), so the dialog is started from the running application.
package com.github.yoojia.anyversion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class VersionDialogActivity extends Activity {

    static void show(Version version) {
        Context app;
        try {
            app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            Log.w("AnyVersion", "no application to show the update in: " + e);
            return;
        }
        app.startActivity(new Intent(app, VersionDialogActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("name", version.name).putExtra("note", version.note).putExtra("url", version.url));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        super.onCreate(savedInstanceState);
        final String url = getIntent().getStringExtra("url");
        new AlertDialog.Builder(this)
                .setTitle(getIntent().getStringExtra("name"))
                .setMessage(getIntent().getStringExtra("note"))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (RuntimeException e) { // no URL, or nothing opens it
                        Log.w("AnyVersion", "nothing opens " + url);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(dialog -> finish())
                .show();
    }
}
