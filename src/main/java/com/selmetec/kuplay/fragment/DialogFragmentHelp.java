/*
 * Dialog with the help text, with the amount filled into its string resource. newInstance stores
 * the amount in the arguments bundle and onCreateView reads it back, so it survives recreation.
 */
package com.selmetec.kuplay.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selmetec.kuplay.R;

/**
 * How to play the scratch card, with the amount a card can win.
 */
public class DialogFragmentHelp extends DialogFragment {

    private static final String MONEY_KEY = "MONEY";

    public static DialogFragmentHelp newInstance(String money) {
        DialogFragmentHelp fragment = new DialogFragmentHelp();
        Bundle args = new Bundle();
        args.putString(MONEY_KEY, money);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_text, container, false);
        ((TextView) view.findViewById(R.id.tv_dialog_text)).setText(getString(R.string.kuplay_help, getArguments().getString(MONEY_KEY)));
        view.findViewById(R.id.btn_dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only dismisses; the dialog stays cancelable, so a back press closes it too.
                dismiss();
            }
        });
        return view;
    }
}
