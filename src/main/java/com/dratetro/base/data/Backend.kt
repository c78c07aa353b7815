package com.dratetro.base.data

/** A result of a backend function (SearchResult2 answers `Search`). */
typealias Backend = com.dratetro.app.android.dratetro.base.data.BackendFunctionResult
