/*
 * Interface with one reporting method that takes no arguments and returns nothing.
 */
package com.reactlibrary

interface AcraReporter {
    fun reportToGitLab()
}
