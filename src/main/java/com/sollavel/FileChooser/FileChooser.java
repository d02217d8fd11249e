/*
 * A folder browser that starts at external storage and returns the chosen file's absolute path as
 * the activity result. show refills the shared names list and refreshes the adapter. The click
 * handler maps a row back to a File through currentDir, opening folders with show and passing
 * files to choose. The config file that choose writes is named from OtaSollavelStartUpdate.OTAmode
 * as it stands at that moment.
 */
package com.sollavel.FileChooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanratra.ibraceletplus.smartwristband2.OtaSollavelStartUpdate;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the folders and the files with the wanted extensions under external storage; a folder
 * opens, a file is returned (absolute path) and kept in FLOW<mode>_fc1.config, which the update
 * screen reads to show the last choice again.
 */
public class FileChooser extends Activity {
    private static final String PARENT = "..";

    /**
     * Protected so FileChooser2 can swap the extra names and config suffix; it sets them before
     * calling this onCreate, which reads them.
     */
    protected String extensionsExtra = "filterFileExtension";
    protected String resultExtra = "fileSelected";
    protected String configName = "_fc1";

    /**
     * The top of browsing: show adds no '..' row here, so the user cannot climb above it.
     */
    private final File root = Environment.getExternalStorageDirectory();
    private File currentDir;
    private List<String> extensions;
    private final List<String> names = new ArrayList<String>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The update screen pauses while a file is chosen; this tells it so.
        OtaSollavelStartUpdate.fileChoosing = true;
        extensions = getIntent().getStringArrayListExtra(extensionsExtra);

        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = names.get(position);
                // The '..' row maps to the parent; any other name is resolved under the folder now
                // shown, so currentDir and names must describe the same folder.
                File chosen = name.equals(PARENT) ? currentDir.getParentFile() : new File(currentDir, name);
                if (chosen.isDirectory()) {
                    show(chosen);
                } else {
                    choose(chosen);
                }
            }
        });
        setContentView(listView);
        show(root);
    }

    private void show(File dir) {
        currentDir = dir;
        setTitle(dir.getPath());
        names.clear();
        if (!dir.equals(root)) {
            names.add(PARENT);
        }
        // listFiles gives null for a folder that cannot be read; the list then holds only '..', or
        // nothing at the root.
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                if (f.isDirectory() || wanted(f.getName())) {
                    names.add(f.getName());
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    private boolean wanted(String name) {
        // With no filter extra, every file is listed. Matching is a plain suffix test: with
        // [".bin"], "fw.bin" is listed and "fw.hex" is not.
        if (extensions == null) {
            return true;
        }
        for (String extension : extensions) {
            if (name.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    private void choose(File file) {
        try {
            // For example, mode 1 writes FLOW1_fc1.config under the app's external files folder. A
            // failed write is only printed, and the result is returned all the same.
            FileWriter config = new FileWriter(new File(getExternalFilesDir(null),
                    "FLOW" + OtaSollavelStartUpdate.OTAmode + configName + ".config"));
            config.write(file.getAbsolutePath() + "\n");
            config.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        setResult(RESULT_OK, new Intent().putExtra(resultExtra, file.getAbsolutePath()));
        finish();
    }
}
