/*
 * Gives ACRA a GitLabSender built from its configuration and reports the sender enabled for every
 * configuration.
 */
package com.dratetro

import android.content.Context

import kotlin.time.ExperimentalTime

import org.acra.config.CoreConfiguration
import org.acra.sender.ReportSender
import org.acra.sender.ReportSenderFactory

@ExperimentalTime
class GitLabSenderFactory : ReportSenderFactory {
    override fun create(context: Context, config: CoreConfiguration): ReportSender = GitLabSender(config)

    override fun enabled(config: CoreConfiguration)= true
}
