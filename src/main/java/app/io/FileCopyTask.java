/*
 * Copies one file on a background thread while a horizontal progress dialog shows the percentage,
 * then shows a toast saying whether it worked. The constructor prepares the dialog, onPreExecute
 * shows it, doInBackground copies and publishes percent changes, onProgressUpdate moves the bar,
 * and onPostExecute closes the dialog. The success flag is written in the background step and read
 * in onPostExecute, which runs after it.
 */
package app.io;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.valdavex.lanshare.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import app.ui.ToastUtil;

public class FileCopyTask extends AsyncTask<Integer, Integer, String> {
    public ProgressDialog progressDialog;
    public String sourcePath;
    public boolean success = false;
    public String targetPath;

    public FileCopyTask(Context context, String sourcePath, String targetPath) {
        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
        // Back press and outside taps cannot dismiss the dialog; its empty-label button is wired
        // to CancelClickListener.
        this.progressDialog = new ProgressDialog(context, R.style.AlertDialogTheme);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.setButton("", new CancelClickListener(this));
        this.progressDialog.setTitle(context.getString(R.string.is_backing_up));
    }


    @Override // android.os.AsyncTask
    public void onPreExecute() {
        this.progressDialog.show();
        super.onPreExecute();
    }

    @Override // android.os.AsyncTask
    public String doInBackground(Integer... params) {

        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            File source = new File(this.sourcePath);
            File target = new File(this.targetPath);
            // getParentFile returns null for a bare file name, which ends in the catch below with
            // success false.
            File parentFile = target.getParentFile();
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            // Avoids overwriting by trying numbered names, such as a.txt becoming a(1).txt, and
            // stops at the first name that does not exist.
            if (target.exists()) {
                String candidate = "";
                for (int i = 1; i < 65535; i++) {
                    if (target.getName().contains(".")) {
                        candidate = target.getName().substring(0, target.getName().lastIndexOf(".")) + "(" + i + ")" + target.getName().substring(target.getName().lastIndexOf("."));
                    } else {
                        candidate = target.getName() + "(" + i + ")";
                    }
                    target = new File(parentFile, candidate);
                    if (!target.exists()) {
                        break;
                    }
                }
            }
            inputStream = new FileInputStream(this.sourcePath);
            outputStream = new FileOutputStream(target);
            // 1 MiB chunk buffer.
            byte[] buf = new byte[1048576];
            long length = source.length();
            long copied = 0;
            int lastPercent = 0;
            while (true) {
                int read = inputStream.read(buf);
                if (read != -1) {
                    copied += read;
                    System.out.println(copied);
                    // Integer percent of the source length; for example, 1 MiB of 3 MiB gives 33.
                    // An empty source never reaches here because its first read returns -1, so
                    // there is no division by zero.
                    int percent = (int) ((copied * 100) / length);
                    // Publishing only on change caps UI updates at about 100 per copy, however
                    // many chunks there are.
                    if (percent != lastPercent) {
                        publishProgress(Integer.valueOf(percent));
                        lastPercent = percent;
                    }
                    outputStream.write(buf, 0, read);
                } else {
                    // End of stream: marks success and closes both streams before returning.
                    this.success = true;
                    IoUtils.closeQuietly(outputStream, inputStream);
                    return null;
                }
            }
        } catch (Exception e) {
            // Any exception marks failure, closes whichever streams were opened and logs the
            // error.
            System.out.println("复制单个文件操作出错");
            this.success = false;
            IoUtils.closeQuietly(outputStream, inputStream);
            LogUtil.error("error", e);
            return null;
        }


    }

    @Override // android.os.AsyncTask
    public void onProgressUpdate(Integer... values) {
        this.progressDialog.setProgress(values[0]);
        super.onProgressUpdate(values);
    }

    @Override // android.os.AsyncTask
    public void onPostExecute(String result) {
        // Runs on the UI thread after doInBackground has returned, so success is settled here.
        this.progressDialog.cancel();
        ToastUtil.show(this.success ? R.string.backup_successful : R.string.backup_failed);
        super.onPostExecute(result);
    }
}
