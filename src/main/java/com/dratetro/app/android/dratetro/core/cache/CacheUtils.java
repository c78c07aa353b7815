package com.dratetro.app.android.dratetro.core.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Environment;
import android.util.Base64InputStream;

import androidx.annotation.NonNull;

import com.dratetro.app.android.dratetro.core.Utils;
import com.dratetro.app.android.dratetro.core.error.FileSystemException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.sqlcipher.database.SQLiteDatabase;

import okhttp3.OkHttpClient;

public final class CacheUtils {

    /**
     * Redirects are disabled, so a 3xx response comes back to the caller as is and is never
     * followed. Connection failures are retried, within the 30-second call timeout set below.
     */
    @NonNull
    private static OkHttpClient.Builder createClientBuilder(final Context context)
            throws NoSuchAlgorithmException, KeyStoreException,
            KeyManagementException {

        // Create http client with timeouts
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.followRedirects(false);
        builder.followSslRedirects(false);
        builder.retryOnConnectionFailure(true);

        // The call timeout bounds the whole call, including retries. So it caps the total even
        // when the separate connect, read and write limits would allow more.
        builder.callTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);
        builder.writeTimeout(30, TimeUnit.SECONDS);
        builder.connectTimeout(30, TimeUnit.SECONDS);
        return builder;
    }

    /**
     * Copies until end of stream and closes neither stream; the caller owns both.
     */
    private static void copyStream(final InputStream input,
                                   final OutputStream output)
            throws IOException {
        final byte[] buffer = new byte[8192];
        for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
            output.write(buffer, 0, read);
        }
    }

    /**
     * Clones a cursor to a new Matrxcursor
     *
     * @param cursor The {@link Cursor} to clone.
     * @return The new {@link MatrixCursor}, or <tt>null</tt> if the cursor is
     * <tt>null</tt> or empty
     */
    public static MatrixCursor cloneCursor(final Cursor cursor) {
        // Returns null for a null or empty cursor. Otherwise it returns every row, with INTEGER
        // values read through getLong and FLOAT through getFloat. The source cursor is left past
        // its last row, so callers must reposition it before reading again.
        MatrixCursor newCursor = null;

        if (cursor != null && cursor.moveToFirst()) {
            newCursor = new MatrixCursor(cursor.getColumnNames());

            do {
                final Object[] val = new Object[cursor.getColumnCount()];

                // build columns array
                for (int i = 0; i < cursor.getColumnCount(); i++) {

                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_NULL:
                            val[i] = null;
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            val[i] = cursor.getLong(i);
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            val[i] = cursor.getString(i);
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            val[i] = cursor.getFloat(i);
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            val[i] = cursor.getBlob(i);
                            break;
                        default:
                            // Only the five SQLite storage classes exist, so this is reached only
                            // if a Cursor reports some other type.
                            throw new IllegalArgumentException(
                                    "Unknown column type");
                    }
                }
                newCursor.addRow(val);
            } while (cursor.moveToNext());
        }
        return newCursor;
    }

    /**
     * Checks weather a table with the given name exists in the givven
     * Database.
     *
     * @param database  {@link SQLiteDatabase} containing the table to
     *                  check. Must not be <null></null>.
     * @param tableName Name of the table to check for existence
     * @return TRUE if a table with the given name exists in the
     * database, FALSE otherwise.
     */
    public static boolean doesTableExists(final SQLiteDatabase database,
                                          final String tableName) {
        // sqlite_master also lists indexes and triggers under their table's tbl_name, and DISTINCT
        // collapses those rows, so at most one row comes back.
        final Cursor cursor = database.rawQuery(
                "SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = ?",
                new String[]{tableName});
        final boolean result = cursor.moveToFirst();
        cursor.close();
        return result;
    }

    public static String getAccountImageFileName(final String accountTokenID) {
        // The type prefix keeps ids of different kinds apart, so account 5 and asset 5 hash to
        // different file names.
        return Utils.md5Hash("account_" + accountTokenID);
    }

    public static String getAssetImageFileName(final String assetTokenID) {
        return Utils.md5Hash("asset_" + assetTokenID);
    }

    public static Map<DataHub.DirectoryName, File> getCacheDirectories(
            final Long buildingID, final Context context) {
        final Map<DataHub.DirectoryName, File> directoryMap = new HashMap<>();
        final File cacheDirForMapID;

        // A null buildingID selects the shared GLOBAL directory instead of a per-building one.
        if (buildingID != null) {
            cacheDirForMapID = getCacheDirectory(buildingID, context);
        } else {
            cacheDirForMapID = getCacheDirectory(context);
        }
        for (final DataHub.DirectoryName directoryName : DataHub.DirectoryName
                .values()) {
            // Each DirectoryName gets a subdirectory named by the md5 of its enum name. If one
            // cannot be created, it is left out of the map, so get() on the result can return
            // null.
            final File currentCacheDir = new File(cacheDirForMapID,
                    Utils.md5Hash(directoryName.toString()));
            currentCacheDir.mkdirs();
            if (currentCacheDir.isDirectory()) {
                directoryMap.put(directoryName, currentCacheDir);
            } else {
                new StringBuilder().append("Failed to create directory ")
                        .append(currentCacheDir.getPath());
            }
        }
        return directoryMap;
    }

    public static File getCacheDirectory(final long buildingID,
                                         final Context context) {
        return new File(getCacheRootDirectory(context),
                Utils.md5Hash(buildingID));
    }

    public static File getCacheRootDirectory(final Context context) {
        File result;
        // External cache is used only when the medium is mounted and the directory is available;
        // otherwise the internal cache directory is used.
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())
                && context.getExternalCacheDir() != null) {
            // External storage is available
            result = context.getExternalCacheDir();
        } else {
            result = context.getCacheDir();
        }
        return result;
    }

    public static String getCampaignImageFileName(final int campaignID) {
        return Utils.md5Hash("campaign_" + campaignID);
    }

    public static String getCategoryImageFileName(final String newCategoryName) {
        // '#' becomes '-' before hashing, so "a#b" and "a-b" map to the same file name.
        return Utils.md5Hash("category_"
                + newCategoryName.replace("#", "-"));
    }

    public static String getCustomerImageFileName(final String customerID) {
        final String result;
        result = Utils.md5Hash("customer_" + customerID);
        return result;
    }

    public static File getDDLFile(final Context context,
                                  final long mapID) throws IOException {
        final File cacheDirectory = getCacheDirectories(mapID, context).get(
                DataHub.DirectoryName.DDL);

        final File file = new File(cacheDirectory.getAbsolutePath()
                + File.separator + CacheUtils.getDDLFileName(mapID));
        // Returns the file if it exists and is readable and writable, and creates it if it is
        // absent. It returns null if the file exists without both permissions, or if a newly
        // created file lacks them.
        if (file.exists() && file.canRead() && file.canWrite()) {
            return file;
        } else {
            if (!file.exists()) {
                file.createNewFile();
                if (file.canRead() && file.canWrite()) {
                    return file;
                }
            }
        }
        return null;
    }

    public static String getDDLFileName(final long mapID) {
        final String result;
        // For example, mapID 12 hashes the string "12.ddl".
        result = Utils.md5Hash(mapID + ".ddl");
        return result;
    }

    public static File getHttpCacheDirectory(final Context context) {
        return new File(getCacheRootDirectory(context), Utils.md5Hash("HTTP"));
    }

    @NonNull
    public static OkHttpClient getHttpClient(final Context context)
            throws NoSuchAlgorithmException, KeyStoreException,
            KeyManagementException {
        return createClientBuilder(context).build();
    }

    public static String getLogoFileName(final long buildingID,
                                         final int categoryID) {
        final String result;
        // For example, building 7 and category 2 hash the string "7_building.2.logo".
        result = Utils.md5Hash(buildingID + "_building." + categoryID
                + ".logo");
        return result;
    }

    public static String getLogoFilePath(final long buildingID,
                                         final int categoryID, final Context context) {
        final String result;
        final File cacheDirectory = getCacheDirectories(buildingID,
                context).get(DataHub.DirectoryName.CUSTOMS);

        result = cacheDirectory.getAbsolutePath() + File.separator
                + CacheUtils.getLogoFileName(buildingID, categoryID);
        return result;
    }

    public static File getMapCSSFile(final Context context,
                                     final long mapID) throws IOException {
        // Uses the "default" profile, which gives the same file name as getMapCSSFileName(mapID).
        return CacheUtils.getMapCSSFile(context, mapID, "default");
    }

    public static File getMapCSSFile(final Context context, final long mapID,
                                     final String profile) throws IOException {
        final File cacheDirectory = getCacheDirectories(mapID, context).get(
                DataHub.DirectoryName.MAPS);

        final File file = new File(cacheDirectory.getAbsolutePath()
                + File.separator + CacheUtils.getMapCSSFileName(mapID, profile));
        if (file.exists() && file.canRead() && file.canWrite()) {
            return file;
        } else {
            if (!file.exists()) {
                file.createNewFile();
                if (file.canRead() && file.canWrite()) {
                    return file;
                }
            }
        }
        return null;
    }

    public static String getMapCSSFileName(final long mapID) {
        final String result;
        // Equal to getMapCSSFileName(mapID, "default"): mapID 5 hashes "5.default.css".
        result = Utils.md5Hash(mapID + "." + "default.css");
        return result;
    }

    public static String getMapCSSFileName(final long mapID, final String profile) {
        final String result;
        result = Utils.md5Hash(mapID + "." + profile + ".css");
        return result;
    }

    public static File getMapFile(final Context context,
                                  final long mapID, final int level) {
        return new File(getCacheDirectories(mapID, context).get(
                DataHub.DirectoryName.MAPS),
                getMapFileName(mapID, level));
    }

    public static String getMapFileName(final long mapID, final int level) {
        final String result;
        // For example, map 12 at level 3 hashes "12_3.map".
        result = Utils.md5Hash(mapID + "_" + level + ".map");
        return result;
    }

    public static String getMultiDestinationRouteImageFileName(
            final int categoryID) {
        return Utils.md5Hash("multiroute_" + categoryID);
    }

    public static String getPanoramaImageFileName(final long panoramaID) {
        return Utils.md5Hash("panorama_" + panoramaID);
    }

    public static String getPanoramaThumbImageFileName(final long panoramaID) {
        return Utils.md5Hash("panorama_thumb_" + panoramaID);
    }

    public static String getQuickSearchImageFileName(
            final String quicksearchImageBlobHash) {
        return Utils.md5Hash("quicksearch_" + quicksearchImageBlobHash);
    }

    public static String getRoomImageFileName(final long roomID) {
        return Utils.md5Hash("room_" + roomID);
    }

    public static byte[] inputStreamToByteArray(final InputStream inputStream)
            throws IOException {
        byte[] result;

        // A null stream yields null rather than an empty array. The stream is read to its end and
        // not closed.
        if (inputStream == null) {
            result = null;
        } else {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            CacheUtils.copyStream(inputStream, buffer);
            result = buffer.toByteArray();
        }
        return result;
    }

    /**
     * Merge two cursors on the given mergeKey column.
     * <p>
     *
     * @param c1       The first {@link Cursor} to merge
     * @param c2       The second {@link Cursor} to merge
     * @param mergeKey The key used for merging as {@link String}. Must be
     *                 contained in both cursors. Must not be <tt>null</tt>.
     * @return The merged {@link Cursor} or c1 if c2 == <null></null>, c2
     * if c1 == <null></null> or <null></null> if both <tt>null</tt>.
     */
    public static Cursor mergeCursorsOnKey(Cursor c1, Cursor c2,
                                           final String mergeKey) throws IllegalArgumentException {
        // Rules: a null c1 or c2 yields the other cursor unchanged, not cloned. Every column of c2
        // must exist in c1, and the merge key must exist in both. If either cursor is empty, the
        // other is returned unchanged.
        if (mergeKey == null) {
            throw new IllegalArgumentException("MergeKey must not be null!");
        }
        if (c2 == null) {
            // c1 is c1||null, so return it
            return c1;
        } else if (c1 == null) {
            return c2;
        } else if ((c2.getColumnIndex(mergeKey) == -1)
                || (c1.getColumnIndex(mergeKey) == -1)) {
            throw new IllegalArgumentException(
                    "Given mergekey is not contained in at least one of the given cursors!");
        }
        // Check if cursor column names are matching.
        for (final String columnName : c2.getColumnNames()) {
            if (c1.getColumnIndex(columnName) == -1) {
                throw new IllegalArgumentException(
                        "Column names of given cursors are not matching!");
            }
        }

        if (c2.getCount() == 0) {
            return c1;
        } else if (c1.getCount() == 0) {
            return c2;
        }

		/*
         * Column positions may differ between the cursors, so each cursor's
		 * own column ids are looked up by name after the swap below.
		 */

        // Both cursors must sit on their first row before the swap test below, which reads the
        // first row of c1.
        c2.moveToFirst();
        c1.moveToFirst();
        // Swap cursors so the local cursor is cloned and the rows of the
        // remote cursor are merged into it.
        if ((c1.getColumnIndex("ondevice") != -1)
                && (c1.getInt(c1.getColumnIndex("ondevice"))) == 0) {
            // c1 is remote cursor, so swap cursors.
            final Cursor temp = c1;
            c1 = c2;
            c2 = temp;
        }
        final int mergeKeyCol = c2.getColumnIndex(mergeKey);
        final int localKeyCol = c1.getColumnIndex(mergeKey);
        // The result starts with all rows of the local cursor. cloneCursor leaves c1 past its end,
        // so it is rewound before the scan.
        final MatrixCursor resultCursor = cloneCursor(c1);
        c1.moveToFirst();

        // For each row of c2, every row of c1 is scanned for an equal merge key, and the c2 row is
        // appended only when none matches. Example: c1 keys {1, 2} and c2 keys {2, 3} give rows 1
        // and 2 from c1, then 3 from c2. Duplicate unmatched keys in c2 are all appended.
        do {
            boolean valueFound = false;

            do {
                // The type is taken from the c2 row. A null merge key in c2 falls to the default
                // branch and raises IllegalArgumentException.
                switch (c2.getType(mergeKeyCol)) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        if (c2.getLong(mergeKeyCol) == c1.getLong(localKeyCol)) {
                            valueFound = true;
                        }
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        if (Arrays.equals(c2.getBlob(mergeKeyCol),
                                c1.getBlob(localKeyCol))) {
                            valueFound = true;
                        }
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        if (c2.getFloat(mergeKeyCol) == c1
                                .getFloat(localKeyCol)) {
                            valueFound = true;
                        }
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        if (c2.getString(mergeKeyCol).equals(
                                c1.getString(localKeyCol))) {
                            valueFound = true;
                        }
                        break;
                    default:
                        throw new IllegalArgumentException(
                                "Unknown column type");
                }
            } while (!valueFound && c1.moveToNext());
            // c1 is rewound after every c2 row so the next scan starts from its first row.
            c1.moveToFirst();
            if (!valueFound) {
                final Object[] val = new Object[c2.getColumnCount()];
                for (int i = 0; i < c2.getColumnCount(); i++) {
                    // build columns array
                    switch (c2.getType(i)) {
                        case Cursor.FIELD_TYPE_NULL:
                            val[i] = null;
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            val[i] = c2.getLong(i);
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            val[i] = c2.getString(i);
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            val[i] = c2.getFloat(i);
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            val[i] = c2.getBlob(i);
                            break;
                        default:
                            throw new IllegalArgumentException(
                                    "Unknown column type");
                    }
                }
                final Object[] row = new Object[c1.getColumnCount()];
                for (int i = 0; i < c2.getColumnCount(); i++) {
                    final int col = c1.getColumnIndex(c2.getColumnName(i));
                    if (col != -1) {
                        row[col] = val[i];
                    }
                }
                resultCursor.addRow(row);
            }

        } while (c2.moveToNext());
        return resultCursor;
    }

    /**
     * Stores the given file as Base64 encoded data in the filesystem.
     * <p>
     * Please use the static methods of this class to get the path to the file
     * that acts as storage, e.g. {@link CacheUtils#getAssetImageFileName(String)}.
     *
     * @param file               The {@link File} where the image data should be stored
     * @param base64EncodedImage The image data to store. Must not be <null></null> or empty. Must
     *                           be Base64-encoded.
     * @return The file given as parameter, which the data was written to.
     * @throws FileSystemException If the file could not be opened or written.
     */
    public static File storeInFS(final File file,
                                 final String base64EncodedImage)
            throws FileSystemException {
        try {

            // Create stream for base64 data.
            final InputStream input = new Base64InputStream(
                    new ByteArrayInputStream(base64EncodedImage
                            .getBytes(new com.dratetro.app.android.dratetro.base.Utils()
                                    .getUtf8OrIso8891Encoding(base64EncodedImage))),
                    android.util.Base64.DEFAULT);
            try {

                final DataOutputStream output = new DataOutputStream(
                        new BufferedOutputStream(new FileOutputStream(file)));

                try {
                    // Store data as file.
                    CacheUtils.copyStream(input, output);
                    output.flush();
                } catch (final IOException e) {
                    throw new FileSystemException(
                            FileSystemException.Reason.WRITING_FAILED, e);
                } finally {
                    output.close();
                }
            } catch (final FileNotFoundException e) {
                throw new FileSystemException(
                        FileSystemException.Reason.FILE_ACCESS_FAILED, e);
            } finally {
                input.close();
            }
        } catch (IOException | NullPointerException ex) {
            throw new FileSystemException(ex);
        }
        return file;
    }

    /**
     * Creates a HTTP client with the given connect timeout and twice that
     * timeout for reading.
     *
     * @param context    A {@link Context}. Must not be Null.
     * @param timeOut    The timeout for the client.
     * @param timeOutMsu The timeout unit for the client.
     * @return A {@link OkHttpClient} object with all options set.
     * @throws KeyManagementException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     */
    @NonNull
    public static OkHttpClient getHttpClient(final Context context,
                                             final long timeOut, final TimeUnit timeOutMsu)
            throws NoSuchAlgorithmException, KeyStoreException,
            KeyManagementException {
        // Only the connect and read timeouts are overridden. For example, 10 seconds gives a 10 s
        // connect and a 20 s read, but the 30 s write and call timeouts from createClientBuilder
        // remain, so the whole call still ends after 30 s.
        final OkHttpClient.Builder builder = createClientBuilder(context);
        builder.connectTimeout(timeOut, timeOutMsu);
        builder.readTimeout(2 * timeOut, timeOutMsu);
        return builder.build();
    }

    public static File getCacheDirectory(final Context context) {
        return new File(getCacheRootDirectory(context), Utils.md5Hash("GLOBAL"));
    }
}
