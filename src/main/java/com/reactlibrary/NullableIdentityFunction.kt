/*
 * Returns its argument unchanged, typed as nullable Any for mappers expecting an Any? result.
 */
package com.reactlibrary

object NullableIdentityFunction: (Any) -> Any? {

    override fun invoke(it: Any): Any? {
        return it
    }

}
