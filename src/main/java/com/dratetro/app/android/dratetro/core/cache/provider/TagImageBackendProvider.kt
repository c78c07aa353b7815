/*
 * Declares an empty class with no members and no behavior.
 */
package com.dratetro.app.android.dratetro.core.cache.provider

class TagImageBackendProvider
