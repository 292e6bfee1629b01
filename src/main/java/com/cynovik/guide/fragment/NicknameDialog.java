/*
 * Asks the player for a nickname and, optionally, an email, in a non-cancelable MaterialDialog
 * built from a custom view. The host activity must implement NicknameCallback: it supplies the
 * prefilled values, decides whether email is asked, whether the nickname can be edited and whether
 * solo play is offered, and receives the result or the cancel. The OK and solo buttons both go
 * through onNicknameEntered, and with auto-dismiss off the dialog stays open until a non-blank
 * nickname is entered.
 */
package com.cynovik.guide.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.apache.commons.lang3.StringUtils;

public final class NicknameDialog extends DialogFragment {
  /**
   * Set in onAttach from the host context; a host that does not implement NicknameCallback fails
   * there with a ClassCastException.
   */
  private NicknameCallback mCallback;

  public NicknameDialog() {
    setCancelable(false);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    mCallback = (NicknameCallback) context;
  }

  /**
   * The disclaimer is added on its own line only when email is being asked for and the disclaimer
   * is not blank (null, empty or whitespace), e.g. the name-and-email prompt followed by a line of
   * disclaimer text.
   */
  private CharSequence getMessage() {
    String result;

    result = getString(mCallback.shouldAskForEmail() ?
      R.string.enter_name_and_email : R.string.dialog_title_enter_name);

    if(mCallback.shouldAskForEmail() && StringUtils.isNotBlank(mCallback.getDisclaimer(this))) {
      result += "\n" + mCallback.getDisclaimer(this);
    }
    return result;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    MaterialDialog dialog = new MaterialDialog(requireContext(), MaterialDialog.getDEFAULT_BEHAVIOR());

    LinearLayout linearLayout = new LinearLayout(getActivity());
    linearLayout.setOrientation(LinearLayout.VERTICAL);

    Resources resources = getResources();
    // The side padding matches the dialog frame margin so the fields line up with the dialog's own
    // content.
    int horizontalMargin = resources.getDimensionPixelOffset(R.dimen.md_dialog_frame_margin_horizontal);
    linearLayout.setPadding(horizontalMargin, 0, horizontalMargin, 0);
    TextView textView = new TextView(getActivity());
    textView.setText(getMessage());
    textView.setGravity(Gravity.CENTER_HORIZONTAL);
    textView.setTextColor(Color.BLACK);

    // Index 0 keeps the message above the fields that are added after it.
    linearLayout.addView(textView, 0, new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT));

    final EditText editText = new EditText(getActivity());
    editText.setHint(R.string.dialog_title_enter_name);
    editText.setText(mCallback.getNickName());
    editText.setGravity(Gravity.CENTER_HORIZONTAL);
    if(mCallback.shouldDisableNickname()) {
      editText.setEnabled(false);
    }

    linearLayout.addView(editText, new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT));

    // Declared final so the button handlers can capture it; it is null when email is not asked,
    // and onNicknameEntered then passes a null email.
    final EditText txtInputEmail;
    if (mCallback.shouldAskForEmail()) {
      txtInputEmail = new EditText(getActivity());
      txtInputEmail.setText(mCallback.getEmail());
      txtInputEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
      txtInputEmail.setGravity(Gravity.CENTER_HORIZONTAL);
      txtInputEmail.setHint(R.string.dialog_title_enter_email);
      linearLayout.addView(txtInputEmail, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
    } else {
      txtInputEmail = null;
    }

    // Buttons no longer close the dialog on their own, so each handler calls dismiss itself, which
    // lets OK and solo keep the dialog open on a blank nickname.
    dialog.noAutoDismiss();
    DialogCustomViewExtKt.customView(dialog,
      0,
      linearLayout,
      false,
      false,
      false,
      false);
    // The callback is told about the cancel before the dialog closes.
    dialog.negativeButton(R.string.cancel, null, new Function1<MaterialDialog, Unit>() {
      @Override
      public Unit invoke(MaterialDialog materialDialog) {
        mCallback.onCancel(NicknameDialog.this);
        materialDialog.dismiss();
        return null;
      }
    });
    // The solo button appears only when both the build flag and the callback allow it, and it
    // sends playSolo as true.
    if(BuildConfig.ENABLE_PLAY_SOLO && mCallback.canPlaySolo()) {
      dialog.neutralButton(R.string.play_game_solo, null, new Function1<MaterialDialog, Unit>() {
        @Override
        public Unit invoke(MaterialDialog materialDialog) {
          onNicknameEntered(editText, txtInputEmail, true, materialDialog);
          return null;
        }
      });
    }
    dialog.positiveButton(R.string.ok, null, new Function1<MaterialDialog, Unit>() {
      @Override
      public Unit invoke(MaterialDialog materialDialog) {
        onNicknameEntered(editText, txtInputEmail, false, materialDialog);
        return null;
      }
    });

    return dialog;
  }

  /**
   * A nickname of only spaces counts as blank, so nothing is sent and the dialog stays open; a
   * valid nickname is passed as typed, not trimmed. The email can be an empty string when its
   * field is shown but left blank.
   */
  private void onNicknameEntered(TextView txtNickName, TextView txtInputEmail, boolean playSolo, MaterialDialog dialog) {
    String nickName = txtNickName.getText().toString();
    String email = txtInputEmail == null ? null : txtInputEmail.getText().toString();

    if (StringUtils.isNotBlank(nickName)) {
      mCallback.onEnterNickName(this, nickName, email, playSolo);
      dialog.dismiss();
    }
  }

  /**
   * Everything the dialog needs from its host, queried while the dialog is being built and called
   * back when a button is pressed.
   */
  public interface NicknameCallback {
    void onEnterNickName(NicknameDialog dialog, String nickName, String email,
                         boolean playSolo);

    void onCancel(NicknameDialog dialog);

    String getNickName();
    String getEmail();

    String getDisclaimer(NicknameDialog dialog);

    boolean shouldAskForEmail();

    boolean shouldDisableNickname();

    boolean canPlaySolo();
  }
}
