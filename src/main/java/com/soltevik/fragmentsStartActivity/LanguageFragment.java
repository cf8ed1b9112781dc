/*
 * Lets the user choose English or Spanish with two radio buttons. The next button saves the choice
 * to the shared currentUser, the user's database node and stored preferences, and applies it as
 * the locale. It then opens PickFragment, or shows a dialog if the user has not accepted the
 * policies. When a signed-in user already has a language, the first onActivityCreated checks the
 * matching button and presses next itself, so the screen passes straight through. The action bar
 * is hidden while the fragment is resumed and shown again once it stops.
 */
package com.soltevik.fragmentsStartActivity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;

import com.google.firebase.auth.FirebaseAuth;
import com.soltevik.BaseActivity;
import com.soltevik.BaseFragment;
import com.soltevik.R;
import com.soltevik.util.User;

import java.util.HashMap;
import java.util.Map;

public class LanguageFragment extends BaseFragment implements View.OnClickListener{
    private RadioButton englishRB, spanishRB;
    private Button nextButton;
    /**
     * Stays false until the first onActivityCreated that finds a signed-in user. It keeps the
     * auto-advance to once per fragment instance, even when the view is rebuilt.
     */
    private boolean mAlreadyLoaded = false;

    public LanguageFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_language, container, false);
        englishRB = (RadioButton) view.findViewById(R.id.language_english_rb);
        spanishRB = (RadioButton) view.findViewById(R.id.language_spanish_rb);
        nextButton = (Button) view.findViewById(R.id.language_next_button);
        nextButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((BaseActivity)getActivity()).setActionBarTitle(getString(R.string.Ice_Cream_Please));
        // The user object, the database reference and a signed-in Auth user must all exist. If any
        // one is missing, the auto-advance is skipped and mAlreadyLoaded stays false, so a later
        // call can still try.
        if(currentUser != null && BaseActivity.currentUserRef != null && FirebaseAuth.getInstance().getCurrentUser() != null) {
            if(currentUser.getLanguage() != null && !mAlreadyLoaded) {
                if(currentUser.getLanguageEnum() == User.Language.EN) {
                    englishRB.setChecked(true);
                    // performClick runs onClick at once, so the stored language is written again
                    // and navigation happens before this method returns.
                    nextButton.performClick();
                } else if(currentUser.getLanguageEnum() == User.Language.ES) {
                    spanishRB.setChecked(true);
                    nextButton.performClick();
                }
            }
            // Set even when no language is stored, so the buttons are never auto-pressed on a
            // later call.
            mAlreadyLoaded = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        parentActivity.setActionBarVisible(false);
    }

    @Override
    public void onStop(){
        super.onStop();
        parentActivity.setActionBarVisible(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.language_next_button:
                // With neither button checked, the break below leaves onClick without saving or
                // navigating.
                if(englishRB.isChecked()) {
                    currentUser.setLanguage(User.Language.EN);
                } else if(spanishRB.isChecked()) {
                    currentUser.setLanguage(User.Language.ES);
                } else {
                    break;
                }
                Map<String, Object> map = new HashMap<>();
                map.put("language", currentUser.getLanguage());
                // updateChildren writes only the "language" key, so the other fields of the user
                // node are left as they are.
                BaseActivity.currentUserRef.updateChildren(map);
                saveUserPrefs(getActivity());
                // The locale comes from the chosen enum's language constant, lowercased.
                setLocale(currentUser.getLanguageEnum().getLanguageConst().toLowerCase());
                if (currentUser.isHasAcceptedPolicies()) {
                    parentActivity.switchFragment(new PickFragment(), false);
                } else {
                    showAlertDialog(0);
                }
        }
    }
}
