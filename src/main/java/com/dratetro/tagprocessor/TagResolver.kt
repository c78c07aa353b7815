/*
 * Hook that getTag calls with a standalone Share tag it parses.
 */
package com.dratetro.tagprocessor

import com.dratetro.base.data.ConTag

interface TagResolver {
    fun resolve(tag: ConTag.Share)
}
