package com.valletix.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows the app's notices, yes/no questions and pick lists as AlertDialogs.
 */
public class SimpleDialog {

	static public void showNotification(Context context, String title, String message) {
		new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton("OK", null)
			.show();
	}

	/**
	 * A null listener just closes the dialog.
	 */
	static public void questionYesNo(Context context, String title, String message,
			DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
		new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton("Yes", yesListener)
			.setNegativeButton("No", noListener)
			.show();
	}

	/**
	 * The listener gets the index of the picked item.
	 */
	static public void showListDialog(Context context, String title, CharSequence[] items,
			DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context)
			.setTitle(title)
			.setItems(items, listener)
			.show();
	}
}
