/*
 * Shows the installed and the remote version text and offers three actions. startUpdate downloads
 * the APK into the cache directory on a worker thread and joins it. After the join it reads the
 * size, unit and byte count that the thread wrote into fields, updates the progress dialog, and
 * hands the file to the package installer. visitPage opens the update web page and returns
 * RESULT_OK; cancelUpdate returns RESULT_CANCELED.
 */
package de.ralvavo.pilotwatch;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateActivity extends Activity {

    /**
     * Name of the downloaded file inside the app's cache directory.
     */
    public static String APKFILENAME = "PilotWatch.apk";

    private ProgressDialog progressBar;

    /**
     * Content length scaled to the chosen unit, then used as the progress maximum.
     */
    private int length;

    /**
     * divisor and numberFormat are chosen together by the download thread. For example, 3,500,000
     * bytes is over 1,048,576, so length becomes 3 (integer division), divisor becomes 1,048,576
     * and the label becomes "%d MB".
     */
    private int divisor = 1;

    private String numberFormat = "%d Bytes";

    private InputStream is;

    private FileOutputStream fos;

    /**
     * Bytes written so far; reset to 0 before each download starts.
     */
    private int total;

    private Handler progressBarHandler;

    private String apkFile;

    /**
     * Set true only after both streams close without an exception; startUpdate checks it after the
     * join.
     */
    private boolean endOfDownload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_update);

        final TextView txtCurrentVersion = findViewById(R.id.txtCurrentVersion);
        final TextView txtNewVersion = findViewById(R.id.txtNewVersion);

        txtCurrentVersion.setText(MainActivity.currentVersion);
        txtNewVersion.setText(MainActivity.remoteVersion);

    }

    private void afterDownload() {

        Intent result = new Intent();

        Log.d(MainActivity.PROGRAM, "Starting installation process");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // This MIME type makes the system package installer handle the file.
        intent.setDataAndType(Uri.fromFile(new File(apkFile)), "application/vnd.android.package-archive");
        // NEW_TASK starts the installer in its own task, separate from this activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        result.setData(Uri.parse("UPDATE"));
        setResult(2, result);

        finish();
    }

    public void startUpdate(View v) {

        // Starts indeterminate with no number format, because the size is not known until the
        // connection responds.
        progressBar = new ProgressDialog(v.getContext());
        progressBar.setCancelable(false);
        progressBar.setMessage(getString(R.string.strDownloadNewVersion));
        progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressBar.setProgressNumberFormat("");
        progressBar.setIndeterminate(true);
        progressBar.setProgress(0);
        progressBar.setMax(0);
        progressBar.show();

        final Thread download = new Thread() {
            public void run() {
                URL url;
                HttpURLConnection urlConnection;
                byte[] buffer = new byte[1024];
                // This local variable hides the length field and holds the byte count of each
                // read; the field is reached through UpdateActivity.this.length.
                int length = 0;

                try {
                    Log.d(MainActivity.PROGRAM, "Starting download");

                    url = new URL(getString(R.string.PilotWatchAPKURL));
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoInput(true);

                    urlConnection.connect();

                    // getContentLength returns -1 when the server sends no length; neither branch
                    // then runs, so divisor stays 1 and the unit stays bytes.
                    UpdateActivity.this.length = urlConnection.getContentLength();
                    if (UpdateActivity.this.length > 1024 * 1024) {
                        UpdateActivity.this.length = UpdateActivity.this.length / (1024 * 1024);
                        divisor = 1024 * 1024;
                        numberFormat = "%d MB";
                    } else if (UpdateActivity.this.length > 1024) {
                        UpdateActivity.this.length = UpdateActivity.this.length / (1024);
                        divisor = 1024;
                        numberFormat = "%d KB";
                    }

                    Log.d(MainActivity.PROGRAM, "End of download");

                    // The cache directory's File object is converted to its path by string
                    // concatenation.
                    apkFile = getCacheDir() + File.separator + APKFILENAME;

                    Log.d(MainActivity.PROGRAM, "Temporary file for installation: [" + apkFile + "]");
                    fos = new FileOutputStream(apkFile);

                    is = urlConnection.getInputStream();

                    sleep(500);
                    // read till the end of the stream
                    while ((length = is.read(buffer)) != -1) {
                        // add to the total length of the download
                        total += length;
                        // write current buffer to file
                        fos.write(buffer, 0, length);
                    }

                    fos.close();
                    is.close();

                    endOfDownload = true;

                } catch (Exception ex) {
                    // Any failure leaves endOfDownload false, so startUpdate closes the dialog and
                    // returns without installing.
                    Log.v(MainActivity.PROGRAM, ex.toString());
                }
            }
        };

        // Reset before the thread starts, so a value left from an earlier download cannot pass the
        // check below.
        endOfDownload = false;
        total = 0;
        download.start();

        try {

            // join blocks until the thread ends and makes the thread's writes to length, divisor,
            // numberFormat, total and apkFile visible here.
            download.join();
            if (!endOfDownload) {
                progressBar.dismiss();
                return;
            }

            // Switches to a determinate bar using the size and unit found by the thread.
            progressBar.setIndeterminate(false);
            progressBar.setProgressNumberFormat(numberFormat);
            progressBar.setMax(length);

            // Initialize handler for the progress bar
            progressBarHandler = new android.os.Handler() {
                // Shows progress in the chosen unit, for example 3,500,000 / 1,048,576 = 3 of a
                // maximum of 3.
                public void handleMessage(android.os.Message msg) {
                    progressBar.setProgressNumberFormat(numberFormat);
                    progressBar.setProgress(total / divisor);
                }
            };

            progressBarHandler.sendMessage(progressBarHandler.obtainMessage());

            // Set the new .apk to be world-readable
            Runtime.getRuntime().exec("chmod 644 " + apkFile);

            Thread.sleep(1000);

            progressBar.dismiss();

            afterDownload();

        } catch (InterruptedException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returning RESULT_OK makes MainActivity finish itself.
     */
    public void visitPage(View v) {
        Intent result = new Intent();

        Log.d(MainActivity.PROGRAM, "doVisitUpdatePage");
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.PilotWatchUpdateURL))));
        result.setData(Uri.parse("UPDATE"));
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * RESULT_CANCELED only makes MainActivity log the cancellation.
     */
    public void cancelUpdate(View v) {
        Intent result = new Intent();

        Log.d(MainActivity.PROGRAM, "Update cancelled");

        result.setData(Uri.parse("CANCEL"));
        setResult(RESULT_CANCELED, result);
        finish();
    }
}
