/*
 * Shows a text asset in a WebView. The asset name comes from the launching intent's "name" extra,
 * the file is read line by line into one string, and that string is loaded as HTML in UTF-8. Open
 * and read failures are logged rather than thrown.
 */
package com.valdavex.lanshare.activity.web;

import android.os.Bundle;
import android.webkit.WebView;

import com.valdavex.lanshare.R;

import app.base.BaseActivity;
import app.io.FileUtils;
import app.io.IoUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PrivacyWebActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);
        // Names a file under the app's assets folder, which getAssets().open resolves.
        String name = getIntent().getStringExtra("name");
        WebView webView = findViewById(R.id.web_view);
        String content;
        try {
            InputStream stream = getAssets().open(name);
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line endings, so each line gets a "\n" back; a file without
                    // a final newline still ends with one here.
                    builder.append(line);
                    builder.append("\n");
                }
                content = builder.toString();
            } catch (IOException e) {
                IoUtils.logger.error("error", e);
                content = null;
            } finally {
                // Runs whether reading succeeded or failed, so the opened stream is closed on both
                // paths.
                IoUtils.closeQuietly(stream);
            }
        } catch (IOException e) {
            // Asset could not be opened
            IoUtils.logger.error("error", e);
            content = "";
        }
        webView.loadData(content, FileUtils.getMimeType("html"), FileUtils.UTF8.toString());
    }
}
