/*
 * Decides whether a newer release exists. A background thread reads a version text of the form
 * "release-build" from a URL resource and compares it with the installed versionName and
 * versionCode. The calling thread polls the volatile endOfCheck flag until the thread finishes. A
 * newer version is stored in MainActivity.remoteVersion, and any error gives false.
 */
package de.ralvavo.pilotwatch;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class UpdateChecker {

    private MainActivity main;

    /**
     * Both flags are volatile, so the polling thread sees the writes made by the check thread.
     */
    volatile boolean newVersion = false;

    volatile boolean endOfCheck = false;

    public UpdateChecker(MainActivity main) {
        this.main = main;
    }

    public boolean checkForNewVersion() {

        Log.d(MainActivity.PROGRAM, "Checking for new version");

        Thread check = new Thread() {
            public void run() {

                URL url = null;
                URLConnection urlConnection = null;
                InputStream iStream = null;
                BufferedReader reader = null;

                try {
                    url = new URL(main.getString(R.string.PilotWatchCheckURL));
                    urlConnection = url.openConnection();
                    iStream = urlConnection.getInputStream();

                    String line;
                    String remoteVersion = "";

                    reader = new BufferedReader(new InputStreamReader(iStream));
                    while ((line = reader.readLine()) != null)
                        remoteVersion += line.trim();

                    reader.close();
                    iStream.close();

                    // "1.3-42" splits into release 1.3 and build 42. Text without "-" makes index
                    // 1 throw, and the catch below turns that into false.
                    String[] remoteVersionArray = remoteVersion.split("-");

                    Float remoteReleaseVersion = Float.parseFloat(remoteVersionArray[0]);
                    Integer remoteBuildVersion = Integer.parseInt(remoteVersionArray[1]);

                    // The installed versionName must parse as a float, such as "1.2"; a name like
                    // "1.2.1" throws, and the method then returns false.
                    Float currentReleaseVersion = Float.parseFloat(main.pkgInfo.versionName);
                    Integer currentBuildVersion = main.pkgInfo.versionCode;

                    Log.d(MainActivity.PROGRAM,
                            String.format("remoteVersion: %s - currentVersion: %s-%d",
                                    remoteVersion,
                                    main.pkgInfo.versionName,
                                    main.pkgInfo.versionCode));

                    // Either part being larger is enough. For example, remote "1.3-10" against
                    // installed 1.2 build 15 counts as newer, because 1.3 > 1.2.
                    if (remoteReleaseVersion > currentReleaseVersion ||
                        remoteBuildVersion > currentBuildVersion)
                        newVersion = true;

                    if (newVersion) {
                        MainActivity.remoteVersion = remoteVersion;
                    }

                    endOfCheck = true;

                } catch (Exception e) {
                    // Not a fatal error
                    Log.d(MainActivity.PROGRAM, "Unable to read remote version");
                    Log.d(MainActivity.PROGRAM, e.toString());

                    endOfCheck = true;
                }
            }
        };

        // Both flags are reset before the thread starts, so results from an earlier call are not
        // reused.
        endOfCheck = false;
        newVersion = false;
        check.start();

        try {
            // Polls every 500 ms, so the method can return up to 500 ms after the check has ended.
            while (!endOfCheck)
                Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // An interrupted wait reports that no new version is available.
            return false;
        }

        return newVersion;
    }
}
