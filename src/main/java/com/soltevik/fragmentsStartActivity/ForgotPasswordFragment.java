/*
 * Shows an e-mail field and a send button. Tapping send with a non-empty address asks mAuth to
 * e-mail a password reset link, then shows a banner with either a success message or the failure's
 * localized message. The field is pre-filled from an "email" argument when arguments were given.
 */
package com.soltevik.fragmentsStartActivity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.soltevik.BaseActivity;
import com.soltevik.BaseFragment;
import com.soltevik.MyApplication;
import com.soltevik.R;

/**
 * Sends a password reset e-mail to the address given, pre-filled with what was typed on the
 * sign-in screen.
 */
public class ForgotPasswordFragment extends BaseFragment implements View.OnClickListener {
    private EditText email;
    private Button sendButton;

    public ForgotPasswordFragment() {}

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        email = (EditText) view.findViewById(R.id.forgot_password_email_et);
        sendButton = (Button) view.findViewById(R.id.forgot_password_send_btn);

        // Arguments are optional. Without them, or without an "email" key, the field starts empty.
        if (getArguments() != null) {
            email.setText(getArguments().getString("email"));
        }
        sendButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The title is set here because the activity exists at this point. The cast assumes the
        // host is a BaseActivity.
        super.onActivityCreated(savedInstanceState);
        ((BaseActivity) getActivity()).setActionBarTitle(getString(R.string.Forgot_Password));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forgot_password_send_btn:
                // Only emptiness is checked. Any other text goes to Firebase as typed, and the
                // error is shown on the field without sending.
                if (email.getText().toString().isEmpty()) {
                    email.setError(getString(R.string.This_field_is_required));
                    break;
                }
                mAuth.sendPasswordResetEmail(email.getText().toString())
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                // The strings come from the application context rather than the
                                // fragment, whose getString needs it to still be attached when the
                                // async callback arrives.
                                showBanner(1, MyApplication.getContext().getResources().getString(R.string.Email_Sent),
                                        MyApplication.getContext().getResources().getString(R.string.Check_your_inbox_for_a_link_to_reset_your_password_),
                                        getActivity());
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // The failure banner shows the exception's localized message as
                                // its body.
                                showBanner(2, MyApplication.getContext().getResources().getString(R.string.Error),
                                        e.getLocalizedMessage(), getActivity());
                            }
                        });
                break;
        }
    }
}
