/*
 * Stand-in for the file chooser dialog of com.obsez.android.lib.filechooser, which no registry
 * here serves: only the members this app calls. It lists the folders and files of the external
 * storage, opens a folder on tap, goes back up with "..", and on a file hands its path and File
 * to the listener and closes.
 */
package com.obsez.android.lib.filechooser;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * build() must come before show(), as it makes the dialog and the first listing. entries keeps one
 * File per shown row, with null for the ".." row, so a tap's position finds its File. Folders sort
 * ahead of files, each by name, and an unlistable folder shows empty.
 */
public class ChooserDialog {
    public interface Result {
        void onChoosePath(String path, File pathFile);
    }

    private static final String UP = "..";

    private final Context context;
    private final File root = Environment.getExternalStorageDirectory();
    private final List<File> entries = new ArrayList<>();
    private Result result;
    private AlertDialog dialog;
    private ArrayAdapter<String> adapter;
    private File folder;

    public ChooserDialog(Context context) {
        this.context = context;
    }

    public ChooserDialog withChosenListener(Result result) {
        this.result = result;
        return this;
    }

    public ChooserDialog build() {
        ListView list = new ListView(context);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> choose(entries.get(position)));
        dialog = new AlertDialog.Builder(context)
                .setTitle(root.getPath())
                .setView(list)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        open(root);
        return this;
    }

    public ChooserDialog show() {
        dialog.show();
        return this;
    }

    private void choose(File file) {
        if (file == null) {
            open(folder.getParentFile());
        } else if (file.isDirectory()) {
            open(file);
        } else {
            result.onChoosePath(file.getAbsolutePath(), file);
            dialog.dismiss();
        }
    }

    private void open(File dir) {
        folder = dir;
        File[] files = dir.listFiles();
        if (files == null) {
            files = new File[0];
        }
        Arrays.sort(files, Comparator.comparing((File f) -> !f.isDirectory()).thenComparing(File::getName));
        entries.clear();
        adapter.clear();
        if (!dir.equals(root)) {
            entries.add(null);
            adapter.add(UP);
        }
        for (File f : files) {
            entries.add(f);
            adapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
        }
        dialog.setTitle(dir.getPath());
    }
}
