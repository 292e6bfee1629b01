/*
 * Builds a non-cancelable alert for a failed network call and picks its message from the current
 * connectivity. newInstance stores whether dismissing should finish the host activity.
 * setNoNetworkErrorMessage adds an offline message override to the same arguments Bundle, so both
 * must be called before the dialog is shown. An activity that implements NetworkErrorCallback gets
 * the builder last and can adjust it.
 */
package com.cynovik.guide.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;

import com.cynovik.guide.R;
import com.cynovik.guide.util.MaterialAlertDialogBuilder;

public class NetworkErrorDialog extends DialogFragment {
	private static final String TAG = "NetworkErrorDialog";
	private static final String FINISH_ACTIVITY = "finish_activity";
	private static final String KEY_ERROR_MESSAGE = "error_message_string";

	public NetworkErrorDialog() {
		// With cancelable off, Back and outside taps do nothing; only the OK button closes the
		// dialog.
		setCancelable(false);
	}

	public static NetworkErrorDialog newInstance(boolean finishActivity) {
		NetworkErrorDialog networkErrorDialog = new NetworkErrorDialog();
		Bundle arguments = new Bundle();
		arguments.putBoolean(FINISH_ACTIVITY, finishActivity);
		networkErrorDialog.setArguments(arguments);

		return networkErrorDialog;
	}

	/**
	 * Works with or without newInstance, because it creates the arguments Bundle when none exists.
	 * It returns this so the call can be chained after newInstance.
	 */
	public NetworkErrorDialog setNoNetworkErrorMessage(@StringRes int resString) {
		Bundle arguments = getArguments();
		if(arguments == null) {
			arguments = new Bundle();
			setArguments(arguments);
		}

		arguments.putInt( KEY_ERROR_MESSAGE, resString);

		return this;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());

		builder.setTitle(R.string.dialog_network_error_title)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					NetworkErrorDialog.this.dismiss();
				}
			});
		ConnectivityManager cm =
			(ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// Connected means the device has a network but the request still failed. Offline uses the
		// override from setNoNetworkErrorMessage, or the download message when no override was
		// set, e.g. after newInstance(true) alone.
		boolean isConnected = activeNetwork != null && // connected to the internet
			activeNetwork.isConnectedOrConnecting();

		if (isConnected) {
			// device connected to the network but unable to communicate
			builder.setMessage(R.string.dialog_network_error_message);
		} else {
			// device appears to be offline
			if (getArguments() == null) {
				builder.setMessage(R.string.dialog_no_network_to_download_error_message);
			} else {
				@StringRes int errorRes =
					getArguments().getInt(KEY_ERROR_MESSAGE, R.string.dialog_no_network_to_download_error_message);
				builder.setMessage(errorRes);
			}
		}

		// Called after the title, button and message are set, so the activity's changes take
		// precedence over them.
		if (requireActivity() instanceof NetworkErrorCallback) {
			NetworkErrorCallback callback = (NetworkErrorCallback) requireActivity();

			callback.setupDialog(builder);
		}

		return builder.create();
	}

	/**
	 * Finishes the activity only when the finish flag was stored as true and the fragment is still
	 * attached; without arguments the flag defaults to false.
	 */
	@Override
	public void onDismiss(@NonNull DialogInterface dialogInterface) {
		super.onDismiss(dialogInterface);

		Activity activity = getActivity();

		if (getArguments() != null) {
			boolean finishActivity = getArguments().getBoolean(FINISH_ACTIVITY, false);

			if (finishActivity && activity != null) {
				activity.finish();
			}
		}
	}

	public interface NetworkErrorCallback {
		void setupDialog(MaterialAlertDialogBuilder dialogBuilder);
	}
}
