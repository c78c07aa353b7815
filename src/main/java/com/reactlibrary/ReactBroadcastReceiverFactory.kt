/*
 * Function object that creates a new DratetroCoreModule.ReactBroadcastReceiver for each React
 * application context passed in.
 */
package com.reactlibrary

import com.facebook.react.bridge.ReactApplicationContext

object ReactBroadcastReceiverFactory : (ReactApplicationContext) -> DratetroCoreModule.ReactBroadcastReceiver {

    override fun invoke(reactContext: ReactApplicationContext): DratetroCoreModule.ReactBroadcastReceiver {
        return DratetroCoreModule.ReactBroadcastReceiver(reactContext)
    }

}
