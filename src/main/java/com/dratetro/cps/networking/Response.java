/*
 * Implements Parcelable with no fields, so writing it to a parcel stores nothing.
 */
package com.dratetro.cps.networking;

import android.os.Parcel;
import android.os.Parcelable;

public class Response implements Parcelable{

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
	}
	
}
