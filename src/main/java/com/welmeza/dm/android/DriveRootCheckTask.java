/*
 * Background task that asks Google Drive for non-trashed folders titled "root" and turns the
 * outcome into status lines for the DriveUI screen. The list holds a heading, one verdict line and
 * a closing prompt. The folder counts as present only when exactly one match exists and its first
 * parent is the Drive root. Auth problems launch the recovery intent with request code 1001, other
 * failures become a message, and the progress dialog is closed afterwards whatever happened.
 */
package com.welmeza.dm.android;

import android.os.AsyncTask;

import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DriveRootCheckTask extends AsyncTask<Void, Void, Void> {

    private DriveUI driveUi;
    DriveRootCheckTask(DriveUI driveUi) {
        this.driveUi = driveUi;
    }

    private List<String> checkRootFolder() throws IOException {
        List<String> fileInfo = new ArrayList<String>();
        List<File> result = new ArrayList<File>();
        Drive.Files.List request = driveUi.driveService.files().list();
        String searchRootFolder = "mimeType = 'application/vnd.google-apps.folder' and trashed!=true and title='root'";
        request.setQ(searchRootFolder);

        try {
            FileList files = request.execute();

            // Only the page returned by this one execute call is examined; no next-page token is
            // followed.
            result.addAll(files.getItems());
        } catch(UserRecoverableAuthIOException e) {
            // The intent lets the user grant Drive access. The null returned here is what
            // showResults then receives.
            driveUi.startActivityForResult(e.getIntent(), 1001);
            return null;
        } catch (IOException e) {
            System.out.println("An error occurred: " + e);
            request.setPageToken(null);
            // Other I/O failures propagate, so doInBackground's handlers turn them into an error
            // display.
            throw e;
        }
        fileInfo.add("檢查根資料庫...");

        // With one match, its first parent must report isRoot. Zero matches or several are treated
        // as invalid by the check below.
        if (result.size() == 1) {
            if (result.get(0).getParents().get(0).getIsRoot() == true)
            {
                fileInfo.add("根資料庫路徑存在");
            }
            else
            {
                fileInfo.add("根資料庫無效   請洽管理人員");
            }
        }
        if (result.size() > 1 || result.size() == 0) {
            fileInfo.add("根資料庫無效   請洽管理人員");
        }

        // This closing line is added in every outcome that reaches this point.
        fileInfo.add("請按返回鍵");

        return  fileInfo;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            driveUi.showWorking();
            // The result list, or null after an auth recovery launch, goes straight to the screen.
            driveUi.showResults(checkRootFolder());
        } catch (final GooglePlayServicesAvailabilityIOException availabilityException) {
            driveUi.showPlayServicesError(availabilityException.getConnectionStatusCode());
        } catch (UserRecoverableAuthIOException userRecoverableException) {
            driveUi.startActivityForResult(userRecoverableException.getIntent(), 1001);
        } catch (Exception e) {
            driveUi.showMessage("The following error occurred:\n" + e.getMessage());
        }
        // Reached after any outcome, because every exception is caught above, so the dialog never
        // stays open after the task.
        if (driveUi.progressDialog.isShowing()) {
            driveUi.progressDialog.dismiss();
        }
        return null;
    }
}
