/*
 * Holds one account's profile, converted through AccountSerializer; every field is a nullable var
 * defaulting to null, so an instance can be built with no arguments.
 */
package com.dratetro.locationsharing.model.responses

import com.dratetro.locationsharing.model.composites.BoolOrString
import kotlinx.serialization.Serializable

/**
 * Email, birthday, social, call and biography fields use BoolOrString, while the id, names and
 * picture URI keep plain types.
 */
@Serializable(with=AccountSerializer::class)
class AccountResponse (
    var account_id: Int?=null,
    var username: String?=null,
    var firstname: String?=null,
    var lastname: String?=null,
    var email: BoolOrString?=null,
    var birthday: BoolOrString?=null,
    var profilePictureUri: String?=null,
    var twitter : BoolOrString? = null,
    var facebook: BoolOrString?=null,
    var instagram: BoolOrString?=null,
    var linkedin: BoolOrString?=null,
    var xing:BoolOrString? = null,
    var skype: BoolOrString? = null,
    var teams: BoolOrString? = null,
    var zoom: BoolOrString? = null,
    var biography: BoolOrString? = null
)
