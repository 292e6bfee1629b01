/*
 * Shows the waiting screen for a game instance: the teams that have joined so far, the invitation
 * code, and, for the organizer only, a button that starts the game. newInstance puts the instance
 * id and game code into the arguments, and onViewCreated reads them back to wire the start button
 * and the invitation text. A caller outside this class feeds in the current team list through
 * refreshTeams, which appends only teams it has not seen before and then switches the hint and
 * button by role. A failed start request opens NetworkErrorDialog, set to finish the activity when
 * it is dismissed.
 */
package com.cynovik.guide.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cynovik.guide.R;
import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.LfyMaster;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashSet;

public class JoinedTeamsFragment extends Fragment {
  private static final String TAG = JoinedTeamsFragment.class.getSimpleName();

  /**
   * Holds the same ids as mJoinedTeams so refreshTeams can skip known teams without scanning the
   * list; addTeam keeps both in step.
   */
  private HashSet<Integer> mJoinedTeamIds = new HashSet<>(10);

  /**
   * Pairs of (team id, team name) in arrival order; the adapter reads its rows straight from this
   * list.
   */
  private ArrayList<Pair<Integer, String>> mJoinedTeams = new ArrayList<>(10);

  private BaseAdapter mAdapter = new BaseAdapter() {
    @Override
    public int getCount() {
      return mJoinedTeams.size();
    }

    @Override
    public Object getItem(int position) {
      return mJoinedTeams.get(position);
    }

    // Item ids are team ids, which is why hasStableIds can return true; refreshTeams's contains
    // check keeps them unique.
    @Override
    public long getItemId(int position) {
      return mJoinedTeams.get(position).first;
    }

    @Override
    public boolean hasStableIds() {
      return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Inflates a row only when the ListView has no recycled one to hand back; the cast below
      // expects the row layout's root to be a TextView.
      if (convertView == null) {
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        convertView = inflater.inflate(R.layout.layout_wait_team_item, parent, false);
      }
      TextView entryView = (TextView) convertView;

      entryView.setText(mJoinedTeams.get(position).second);

      // getCompoundDrawables returns left, top, right, bottom, so index 0 is the left drawable.
      // Team ids from 1 upward cycle through levels 0 to 5, e.g. id 3 gives level 2 and id 7 wraps
      // back to 0.
      Drawable[] drawables = entryView.getCompoundDrawables();
      drawables[0].setLevel(
        ((mJoinedTeams.get(position).first - 1) % 6)
      );
      return convertView;
    }
  };

  private TextView mTitleBarHint;

  private TextView mBtnStartGame;

  private Disposable mStartGame;

  /**
   * The keys written here must match the ones read in onViewCreated and the click handler.
   */
  public static JoinedTeamsFragment newInstance(int gameInstanceId, String gameCode) {
    JoinedTeamsFragment joinedTeamsFragment = new JoinedTeamsFragment();
    Bundle arguments = new Bundle();
    arguments.putInt("com.cynovik.treasurehunt.GAME_INSTANCE_ID", gameInstanceId);
    arguments.putString("com.cynovik.treasurehunt.GAME_CODE", gameCode);
    joinedTeamsFragment.setArguments(arguments);
    return joinedTeamsFragment;
  }

  /**
   * The framework needs a public no-argument constructor to recreate the fragment, which is why
   * the arguments travel in the Bundle rather than in constructor fields.
   */
  public JoinedTeamsFragment() {
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.wait_game_start, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    final Bundle data = getArguments();
    mTitleBarHint = view.findViewById(R.id.title_bar_hint);
    ListView teamListView = view.findViewById(R.id.joined_teams);
    teamListView.setAdapter(mAdapter);

    mBtnStartGame = view.findViewById(R.id.start_game_instance);
    mBtnStartGame.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mTitleBarHint.setText(R.string.hint_starting_game);
        // The subscription is made from the click on the main thread, so doOnSubscribe disables
        // the button there at once, before the request can answer, and a second tap cannot send
        // another start. Success needs no handling here; only an error reaches networkError.
        mStartGame = LfyMaster.getInstance()
          .getGameManager()
          .startGameInstance(data.getInt("com.cynovik.treasurehunt.GAME_INSTANCE_ID"))
          .observeOn(AndroidSchedulers.mainThread())
          .doOnSubscribe(disposable -> {
            mBtnStartGame.setEnabled(false);
            mBtnStartGame.setText(R.string.title_starting_game);
          })
          .subscribe(
            b -> {
            },
            e -> networkError()
          );
      }
    });

    TextView invitationCode = view.findViewById(R.id.invitation_code);
    // The game code is put into the string resource first, and the result is then parsed as HTML
    // so that markup in the resource renders.
    invitationCode.setText(HtmlCompat
      .fromHtml(
        getString(R.string.invitation_code_text, data.getString("com.cynovik.treasurehunt.GAME_CODE")),
        HtmlCompat.FROM_HTML_MODE_LEGACY
      ));
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // A start request still running when the screen goes must not report to a detached fragment.
    if (mStartGame != null) {
      mStartGame.dispose();
    }
  }

  private void addTeam(String teamName, Integer teamId) {
    mJoinedTeamIds.add(teamId);
    mJoinedTeams.add(new Pair<>(teamId, teamName));
    mAdapter.notifyDataSetChanged();
  }

  /**
   * Must run after onViewCreated, because enableStartButton uses views found there. If the count
   * matches the known ids, the scan is skipped. Otherwise, with known ids {1, 2} and incoming ids
   * 1, 2, 3, only team 3 is added. Teams are never removed. Ids go through Integer.decode, which
   * throws on a non-numeric value.
   */
  public void refreshTeams(PListArray teams, boolean isOrganizer) {
    int count = teams.size();
    if (count != mJoinedTeamIds.size()) {
      for (int x = 0; x < count; x++) {
        PListDict item = (PListDict) teams.get(x);
        Integer teamId = Integer.decode(item.getConfiguration("id").getValue());
        String teamName = item.getConfiguration("name").getValue();

        if (!mJoinedTeamIds.contains(teamId)) {
          addTeam(
            teamName,
            teamId
          );
        }
      }
    }

    // Runs even when no teams changed, so the role-dependent hint and button always reflect the
    // latest call.
    enableStartButton(isOrganizer);
  }

  private void enableStartButton(boolean isOrganizer) {
    mTitleBarHint.setText(isOrganizer ? R.string.title_bar_hint_organizer : R.string.title_bar_hint_player);

    // INVISIBLE rather than GONE keeps the button's space in the layout for players.
    mBtnStartGame.setVisibility(isOrganizer ? View.VISIBLE : View.INVISIBLE);
  }

  private void networkError() {
    // The dialog is built with finishActivity set to true, so dismissing it leaves this screen.
    // commitAllowingStateLoss lets the error still show if the request fails after the activity
    // has saved its state.
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    NetworkErrorDialog errorDialog = NetworkErrorDialog.newInstance(true);
    errorDialog.setNoNetworkErrorMessage(R.string.dialog_no_network_general_error_message);

    ft.add(errorDialog, "error_dialog");
    ft.commitAllowingStateLoss();
  }
}
