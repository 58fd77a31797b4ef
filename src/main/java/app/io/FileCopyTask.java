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

    public FileCopyTask(Context context, String str, String str2) {
        this.sourcePath = str;
        this.targetPath = str2;
        ProgressDialog progressDialog = new ProgressDialog(context, R.style.AlertDialogTheme);
        this.progressDialog = progressDialog;
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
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
    public String doInBackground(Integer... lArr) {

        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            File file = new File(this.sourcePath);
            File file2 = new File(this.targetPath);
            File parentFile = file2.getParentFile();
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            if (file2.exists()) {
                String str = "";
                for (int i = 1; i < 65535; i++) {
                    if (file2.getName().contains(".")) {
                        str = file2.getName().substring(0, file2.getName().lastIndexOf(".")) + "(" + i + ")" + file2.getName().substring(file2.getName().lastIndexOf("."));
                    } else {
                        str = file2.getName() + "(" + i + ")";
                    }
                    file2 = new File(parentFile, str);
                    if (!file2.exists()) {
                        break;
                    }
                }
            }
            inputStream = new FileInputStream(this.sourcePath);
            outputStream = new FileOutputStream(file2);
            byte[] bArr = new byte[1048576];
            long length = file.length();
            long j = 0;
            int i2 = 0;
            while (true) {
                int read = inputStream.read(bArr);
                if (read != -1) {
                    j += (long) read;
                    System.out.println(j);
                    int i3 = (int) ((j * 100) / length);
                    if (i3 != i2) {
                        publishProgress(Integer.valueOf(i3));
                        i2 = i3;
                    }
                    outputStream.write(bArr, 0, read);
                } else {
                    this.success = true;
                    IoUtils.closeQuietly(outputStream, inputStream);
                    return null;
                }
            }
        } catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            this.success = false;
            IoUtils.closeQuietly(outputStream, inputStream);
            LogUtil.error("error", e);
            return null;
        }


    }

    @Override // android.os.AsyncTask
    public void onProgressUpdate(Integer... numArr) {
        this.progressDialog.setProgress(numArr[0]);
        super.onProgressUpdate(numArr);
    }

    @Override // android.os.AsyncTask
    public void onPostExecute(String str) {
        this.progressDialog.cancel();
        ToastUtil.show(this.success ? R.string.backup_successful : R.string.backup_failed);
        super.onPostExecute(str);
    }
}
