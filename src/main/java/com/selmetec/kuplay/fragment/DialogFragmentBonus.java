/*
 * Dialog that shows a won amount, with a close listener that the host sets. The amount travels in
 * the arguments bundle from newInstance, so it survives recreation. The listener is a plain field
 * and is not restored when the fragment is recreated.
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
 * Shows the amount a scratched card won; its close button hands over to the screen's listener.
 */
public class DialogFragmentBonus extends DialogFragment {

    public interface CloseActivityListener {
        void onCloseActivity();
    }

    private static final String BONUS_KEY = "BONUS";

    /**
     * May stay null; a click then only dismisses the dialog.
     */
    private CloseActivityListener closeActivityListener;

    public static DialogFragmentBonus newInstance(String bonus) {
        DialogFragmentBonus fragment = new DialogFragmentBonus();
        Bundle args = new Bundle();
        args.putString(BONUS_KEY, bonus);
        fragment.setArguments(args);
        return fragment;
    }

    public void setCloseActivityListener(CloseActivityListener listener) {
        closeActivityListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Back presses and outside taps don't close the dialog; only the button does.
        setCancelable(false);
        View view = inflater.inflate(R.layout.dialog_bonus, container, false);
        ((TextView) view.findViewById(R.id.tv_bonus_money)).setText("恭喜获得 ¥" + getArguments().getString(BONUS_KEY) + " 元");
        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, and only then runs the listener.
                dismiss();
                if (closeActivityListener != null) {
                    closeActivityListener.onCloseActivity();
                }
            }
        });
        return view;
    }
}
