/*
 * Dialog with a fixed rules text and a single OK button. It shares the dialog_text layout with the
 * help dialog and takes no arguments. Unlike the bonus dialog it stays cancelable, so a back press
 * also closes it.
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
 * The withdrawal rules.
 */
public class DialogFragmentExplain extends DialogFragment {

    public static DialogFragmentExplain newInstance() {
        return new DialogFragmentExplain();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_text, container, false);
        ((TextView) view.findViewById(R.id.tv_dialog_text)).setText(R.string.kuplay_withdraw_rules);
        view.findViewById(R.id.btn_dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes the dialog; nothing is reported back.
                dismiss();
            }
        });
        return view;
    }
}
