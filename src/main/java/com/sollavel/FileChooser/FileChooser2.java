package com.sollavel.FileChooser;

import android.os.Bundle;

/**
 * FileChooser for the second file (the App image of the two-image update), under its own extra
 * names and FLOW<mode>_fc2.config.
 */
public class FileChooser2 extends FileChooser {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These must be set before super.onCreate, which reads extensionsExtra; configName is used
        // when a file is picked.
        extensionsExtra = "filterFileExtension2";
        resultExtra = "fileSelected2";
        configName = "_fc2";
        super.onCreate(savedInstanceState);
    }
}
