/*
 * Moves map files from the old flat "map" cache folder into per-building maps directories on a
 * background thread, then shows a toast on the UI thread when that worked. doInBackground parses
 * each old file name into a building id and revision, asks CacheUtils for the new directory and
 * file name, and renames the file there. It returns true only if at least one old file existed and
 * every rename it attempted succeeded.
 */
package com.dratetro.app.android.dratetro.core.persistence.filesystem;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dratetro.app.android.dratetro.core.cache.CacheUtils;
import com.dratetro.app.android.dratetro.core.cache.DataHub;

import java.io.File;
import java.util.Map;

public class MapMigrationTransferTask extends AsyncTask<Void, Void, Boolean> {
    private final Context context;

    public MapMigrationTransferTask(final Context context) {
        this.context = context;
    }

    @Override
    protected final Boolean doInBackground(final Void... params) {
        // -- transfer old stored resources from old data structure to new data structure
        boolean successful = false;

        // listFiles returns null when the folder is missing, which skips the loop and leaves the
        // result false.
        File oldMapDir = new File(CacheUtils.getCacheRootDirectory(context), "map");
        File[] oldStoredMapFiles = oldMapDir.listFiles();

        // build up new file names for old maps
        if (oldStoredMapFiles != null && oldStoredMapFiles.length > 0) {
            // Starts true only once files exist, then each failed rename clears it.
            successful = true;
            for (File oldStoredMapFile : oldStoredMapFiles) {
                // fetch data
                String oldName = oldStoredMapFile.getName();
                // Old names must look like "<buildingId>_<revision>.<ext>": "42_7.map" gives
                // buildingId 42 and revision 7, while a name lacking "_" or "." makes substring or
                // parsing throw.
                int startRevisionOffset = oldName.indexOf("_");
                int endRevisionOffset = oldName.indexOf(".");
                long buildingId = Long.parseLong(oldName.substring(0, startRevisionOffset));
                int revision = Integer.parseInt(oldName.substring(startRevisionOffset + 1, endRevisionOffset));

                // map it to a new name
                Map<DataHub.DirectoryName, File> cacheDirectories = CacheUtils.getCacheDirectories(buildingId, context);
                File newMapDirectory = cacheDirectories.get(DataHub.DirectoryName.MAPS);
                final String newFileName = CacheUtils.getMapFileName(buildingId, revision);
                File newMapFile = new File(newMapDirectory, newFileName);

                // transfer old stored map if no new exisits or old map file is newer
                if (!newMapFile.exists() || newMapFile.lastModified() < oldStoredMapFile.lastModified()) {
                    final boolean addSuccess = oldStoredMapFile.renameTo(newMapFile);
                    successful &= addSuccess;
                }
            }
        }

        // try to delete old map dir
        if (successful || oldMapDir.listFiles() == null || oldMapDir.listFiles().length == 0) {
            oldMapDir.delete();
        }

        return successful;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            Toast.makeText(context, "Successfully migrated map files", Toast.LENGTH_LONG).show();
        }

        super.onPostExecute(success);
    }
}
