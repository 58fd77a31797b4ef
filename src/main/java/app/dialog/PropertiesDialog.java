/*
 * Reads the file's name, absolute path, length and last-modified time once, in the constructor. It
 * shows them as one message with a single OK button that only closes the dialog.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.valdavex.lanshare.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.io.FileUtils;

/**
 * Properties of one file or folder: name, full path, size (files only) and last change.
 */
public class PropertiesDialog extends AlertDialog {

    @SuppressLint("SimpleDateFormat")
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public final String path;

    public PropertiesDialog(Context context, String path) {
        super(context);
        this.path = path;
        File file = new File(path);
        StringBuilder text = new StringBuilder();
        text.append(context.getString(R.string.file_name)).append(": ").append(file.getName()).append('\n');
        text.append(context.getString(R.string.file_path)).append(": ").append(file.getAbsolutePath()).append('\n');
        // Folders and missing paths fail isFile, so they get no size line.
        if (file.isFile()) {
            text.append(context.getString(R.string.file_size)).append(": ").append(FileUtils.formatSize(file.length())).append('\n');
        }
        // For a path that does not exist, lastModified returns 0, so the time shown is the epoch
        // in local time.
        text.append(context.getString(R.string.modified_time)).append(": ").append(DATE_FORMAT.format(new Date(file.lastModified())));
        setTitle(R.string.info);
        setMessage(text);
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.confirm), (DialogInterface.OnClickListener) null);
    }
}
