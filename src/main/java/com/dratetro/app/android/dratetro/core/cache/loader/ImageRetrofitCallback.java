/*
 * Receives a Retrofit response whose body carries one image as a string, writes it to a cache file
 * chosen by the id, records that file in the cache_tag_icon table and reports the outcome through
 * two abstract hooks. The response's content-type header selects the image type. SVG bodies are
 * written as they are. Every other type is Base64-decoded and gunzipped first. The canceled flag
 * is only stored and read back through setCanceled and isCanceled.
 */
package com.dratetro.app.android.dratetro.core.cache.loader;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.dratetro.app.android.dratetro.core.cache.CacheUtils;
import com.dratetro.app.android.dratetro.core.cache.DataHub;
import com.dratetro.app.android.dratetro.core.data.model.JsonResponse;
import com.dratetro.app.android.dratetro.core.interfaces.UUIDProvider;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.GZIPInputStream;

import net.sqlcipher.database.SQLiteDatabase;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * CancableCallback to load a POI image.
 */
public abstract class ImageRetrofitCallback implements Callback<JsonResponse<String>>, CancableCallback {
    /**
     * Used to find the cache directory, to open the cache database and as the first argument to
     * onFileWritten.
     */
    private final Context context;
    private final String tagID;
    private final UUIDProvider uuidProvider;
    /**
     * Selects both the cache directory set and, through uuidProvider, the file name.
     */
    private final Long id;
    /**
     * onResponse does not read this flag, so callers check isCanceled themselves.
     */
    private boolean canceled = false;

    protected ImageRetrofitCallback(
            Context context,
            Long id,
            String tagID,
            UUIDProvider uuidProvider) {
        this.context = context;
        this.id = id;
        this.tagID = tagID;
        this.uuidProvider = uuidProvider;
    }

    @NonNull
    private File getCacheFile() {
        File cacheDirectory = CacheUtils.getCacheDirectories(id, context).get(DataHub.DirectoryName.CUSTOMS);
        return new File(cacheDirectory, uuidProvider.getUUID(id));
    }

    public String getTagID() {
        return tagID;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Transport failures stop here, so neither onFileFailure nor onFileWritten runs for them.
     */
    @Override
    public void onFailure(@NonNull Call<JsonResponse<String>> call, @NonNull Throwable t) {

    }

    @Override
    public void onResponse(@NonNull Call<JsonResponse<String>> call, @NonNull Response<JsonResponse<String>> response) {
        // Both the HTTP status and the body's own success flag must hold. Otherwise onFileFailure
        // receives null for both the throwable and the callback, so implementations have to accept
        // those nulls.
        if (response.isSuccessful() && response.body().isSuccess()) {
            final File bitmap = getCacheFile();

            // The value is compared exactly below. For example, "image/png; charset=x" matches
            // neither literal and takes the JPG path.
            final String responseType = response.headers().get("content-type");

            // The file is created or truncated here, before the header is checked. The
            // empty-header branch therefore reports failure with an empty file already on disk.
            try (FileOutputStream fos = new FileOutputStream(bitmap)) {
                final String absolutePath = bitmap.getAbsolutePath();

                if (!TextUtils.isEmpty(responseType)) {
                    // String.getBytes uses the platform default charset to turn the body back into
                    // bytes, both for SVG text and for the Base64 text.
                    final byte[] rawData = response.body().getResponse().getBytes();

                    PoiLoader.PoiImageType type;

                    if ("image/svg+xml".equals(responseType)) {
                        type = PoiLoader.PoiImageType.SVG;
                        fos.write(rawData);
                    } else{
                        if ("image/png".equals(responseType)) {
                            type = PoiLoader.PoiImageType.PNG;
                        } else {
                            type = PoiLoader.PoiImageType.JPG;
                        }

                        // Raster images arrive gzipped and Base64 encoded
                        final ByteArrayInputStream source = new ByteArrayInputStream(Base64.decode(rawData, Base64.DEFAULT));
                        final GZIPInputStream zipStream = new GZIPInputStream(source);


                        // Bad Base64 or gzip data throws here. The catch below then skips the
                        // database row and reports onFileFailure.
                        ByteStreams.copy(zipStream, fos);

                        zipStream.close();
                        source.close();
                    }

                    // The row is written only after the whole file has been written without an
                    // exception. It stores the enum name, for example "PNG".
                    final SQLiteDatabase db = DataHub.getDataHub(context).getCacheDatabase().getWritableDatabase();
                    final ContentValues cv = new ContentValues();

                    cv.put("_id", tagID);
                    cv.put("path", absolutePath);
                    cv.put("type", type.name());

                    db.insert("cache_tag_icon", null, cv);

                    // Passing this lets the subclass tell which request finished, for example
                    // through getTagID.
                    onFileWritten(context, type, absolutePath, this);
                } else {
                    onFileFailure(call, new Throwable("No backend response"), this);
                }
            } catch (Exception e) {
                // Write failures remove the partial file and are reported
                bitmap.delete();
                onFileFailure(call, e, this);
            }
        } else {
            onFileFailure(call, null, null);
        }
    }

    protected abstract void onFileWritten(Context context, PoiLoader.PoiImageType type, String absolutePath, ImageRetrofitCallback imageRetrofitCallback);

    /**
     * Receives the exception and this callback for a missing header or a write or decode error. It
     * receives null for both when the response is unsuccessful.
     */
    protected abstract void onFileFailure(@NonNull Call<JsonResponse<String>> call, @NonNull Throwable t, ImageRetrofitCallback imageRetrofitCallback);

    @Override
    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }
}
