/*
 * CACHE_VERSION is added to the exporter version to form the schema version.
 */
package com.dratetro.app.android.dratetro.base.persistence.database

class Constants {
	object API {
		const val VERSION = 21
	}

	object Database {
		const val FILE_NAME = "cache.db"

		const val CACHE_VERSION = 7
	}
}
