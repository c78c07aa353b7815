/*
 * Keeps an optional Context that callers set and read. componentHolderHasActivity reports whether
 * a Context is currently set.
 */
package com.dratetro.cps.core;

import android.app.AlertDialog;
import android.content.Context;

public class ComponentHolder {

	private AlertDialog.Builder dialogBuilder = null;

	private Context context = null;

	public ComponentHolder() {

	}

	public boolean componentHolderHasActivity() {
		return this.context != null;
	}

	//Getter, Setter
	public Context getContext() {
		return context;
	}

	public void setContext(Context activity) {
		// Passing null makes componentHolderHasActivity return false again.
		this.context = activity;
	}

}
