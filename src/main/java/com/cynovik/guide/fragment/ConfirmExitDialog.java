/*
 * Asks the user to confirm leaving: yes finishes the host activity and no only closes the dialog.
 * The title resource is kept in the fragment arguments, so it survives re-creation.
 */
package com.cynovik.guide.fragment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cynovik.guide.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class ConfirmExitDialog extends DialogFragment {
	private static final String ARG_TITLE = "arg_title";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		MaterialDialog dialog = new MaterialDialog(requireContext(), MaterialDialog.getDEFAULT_BEHAVIOR());
		// Uses the title stored by setTitle and falls back to the default exit prompt, also when
		// setTitle was never called and there are no arguments.
		Bundle arguments = getArguments();
		dialog.title(arguments == null ? R.string.exit_confirm : arguments.getInt(ARG_TITLE, R.string.exit_confirm), null);
		dialog.positiveButton(R.string.yes, null, new Function1<MaterialDialog, Unit>() {
			@Override
			public Unit invoke(MaterialDialog dialog) {
				getActivity().finish();
				return null;
			}
		});
		dialog.negativeButton(R.string.no, null, null);

		return dialog;
	}
	
	/**
	 * Creates the arguments bundle on first use, stores the title there and returns this for
	 * chaining; a title set after the dialog is built only takes effect when the dialog is
	 * re-created.
	 */
	public ConfirmExitDialog setTitle(@StringRes int titleRes) {
		Bundle arguments = getArguments();
		if (arguments == null) {
			arguments = new Bundle();
			setArguments(arguments);
		}
		arguments.putInt(ARG_TITLE, titleRes);
		return this;
	}
}
