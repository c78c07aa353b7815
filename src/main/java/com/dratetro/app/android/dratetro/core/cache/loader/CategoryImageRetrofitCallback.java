/*
 * Handles the result of a category image download for one building and category. A usable image is
 * written to the building's customs cache folder and recorded in cache_poi_icon. The listener then
 * gets the image type and file path, or ERROR with no path. A network failure records an ERROR row
 * without replacing an existing one. Every listener call passes this object so the receiver can
 * check the cancel flag set by its owner.
 */
package com.dratetro.app.android.dratetro.core.cache.loader;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.dratetro.app.android.dratetro.core.Utils;
import com.dratetro.app.android.dratetro.core.cache.CacheUtils;
import com.dratetro.app.android.dratetro.core.cache.DataHub;
import com.dratetro.app.android.dratetro.core.utils.Images;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.sqlcipher.database.SQLiteDatabase;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Retrofit callback that stores a downloaded category image in the cache.
 */
public final class CategoryImageRetrofitCallback implements Callback<ResponseBody>, CancableCallback {
	public interface ImageReceivedCallback {
		void onImage(PoiLoader.PoiImageType type, String path, CancableCallback callback);
	}

	/** Run before each write, because either may be the first write to the table. */
	private static final String CREATE_POI_ICON_TABLE = "CREATE TABLE IF NOT EXISTS cache_poi_icon ("
			+ "_id INTEGER PRIMARY KEY, "
			+ "building_id INTEGER REFERENCES building(id) ON UPDATE CASCADE, "
			+ "category_id INTEGER REFERENCES categories(category_id) ON UPDATE CASCADE, "
			+ "type TEXT NOT NULL, "
			+ "updated DEFAULT CURRENT_TIMESTAMP, "
			+ "image TEXT, "
			+ "UNIQUE (category_id, building_id)" + ");";

	/**
	 * Only stored and reported here; nothing in this class reads it before writing or notifying.
	 */
	private boolean canceled = false;
	private final Context context;
	private final Long buildingId;
	private final Integer categoryId;
	private final int width;
	private final int height;
	private final ImageReceivedCallback listener;

	public CategoryImageRetrofitCallback(
			final Context context, final Long buildingId, final Integer categoryId,
			final int width, final int height, final ImageReceivedCallback listener) {
		this.context = context;
		this.buildingId = buildingId;
		this.categoryId = categoryId;
		this.width = width;
		this.height = height;
		this.listener = listener;
	}

	@Override
	public boolean isCanceled() {
		return canceled;
	}

	@Override
	public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
		final ContentValues insertValues = new ContentValues();
		final SQLiteDatabase database = DataHub.getDataHub(context)
				.getCacheDatabase().getWritableDatabase();

		insertValues.putNull("image");
		// An explicit null overrides the column's CURRENT_TIMESTAMP default.
		insertValues.putNull("updated");
		insertValues.put("category_id", categoryId);
		insertValues.put("building_id", buildingId);
		insertValues.put("type", PoiLoader.PoiImageType.ERROR.name());
		database.execSQL(CREATE_POI_ICON_TABLE);
		// CONFLICT_IGNORE keeps any existing row for the same category and building, so a failure
		// does not overwrite an image stored earlier.
		database.insertWithOnConflict("cache_poi_icon", null, insertValues, SQLiteDatabase.CONFLICT_IGNORE);

		listener.onImage(PoiLoader.PoiImageType.ERROR, null, this);
	}

	@Override
	public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
		if (response.isSuccessful()) {
			final File imageCacheFolder = CacheUtils.getCacheDirectories(buildingId, context)
					.get(DataHub.DirectoryName.CUSTOMS);
			// Example: building 12 and category 3 give the file name md5Hash("12_3"), so a new
			// download for that pair overwrites the same file.
			final File file = new File(imageCacheFolder, Utils.md5Hash(buildingId + "_" + categoryId));

			final String contentType = response.headers().get("content-type");

			try (FileOutputStream fout = new FileOutputStream(file)) {
				final SQLiteDatabase database = DataHub.getDataHub(this.context).getCacheDatabase().getWritableDatabase();

				final ContentValues insertValues = new ContentValues();
				final String path = file.getAbsolutePath();

				insertValues.put("building_id", buildingId);
				insertValues.put("image", path);
				insertValues.put("category_id", categoryId);

				PoiLoader.PoiImageType type = null;

				if (!TextUtils.isEmpty(contentType)) {
					// Exact string match: an SVG body is saved exactly as received, without
					// scaling.
					if ("image/svg+xml".equals(contentType)) {
						type = PoiLoader.PoiImageType.SVG;
						fout.write(response.body().bytes());
					} else {
						// Any other value, including one with parameters such as 'image/png;
						// charset=x', is labelled JPG. Yet every non-SVG body is decoded, scaled
						// to width by height and written as PNG.
						if ("image/png".equals(contentType)) {
							type = PoiLoader.PoiImageType.PNG;
						} else {
							type = PoiLoader.PoiImageType.JPG;
						}

						Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
						if (bitmap == null) {
							throw new IOException("Image could not be decoded");
						}
						Images.scaleBitmap(bitmap, width, height)
								.compress(Bitmap.CompressFormat.PNG, 100, fout);
					}

					insertValues.put("type", type.name());
				} else {
					// Opening the output stream has already created the file, so this throw
					// reaches the catch that deletes it.
					throw new IOException("Missing content type");
				}

				database.execSQL(CREATE_POI_ICON_TABLE);

				// CONFLICT_REPLACE lets a successful download replace an earlier ERROR row for the
				// same pair.
				database.insertWithOnConflict("cache_poi_icon", null, insertValues, SQLiteDatabase.CONFLICT_REPLACE);
				listener.onImage(type, path, this);
			} catch (IOException e) {
				// The partial or empty file is removed, and no ERROR row is written on this path.
				file.delete();
				listener.onImage(PoiLoader.PoiImageType.ERROR, null, this);
			}
		} else {
			// An unsuccessful HTTP status writes nothing to the database or the cache folder.
			listener.onImage(PoiLoader.PoiImageType.ERROR, null, this);
		}
	}

	@Override
	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}
}
