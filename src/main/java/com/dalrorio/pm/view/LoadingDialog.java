/*
 * Turns the PmDialog layout into a loading indicator. It shows the progress view and a centred
 * loading message and hides the title and both buttons, so no button can close it.
 */
package com.dalrorio.pm.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.dalrorio.pm.R;

public class LoadingDialog extends PmDialog {
    private View normalProgress;

    public LoadingDialog(final Context context) {
        super(context);
    }

    /**
     * Runs from the PmDialog constructor, before this class's field initializers; normalProgress
     * has no initializer, so the value set here survives.
     */
    @Override
    protected void initView(final Context context) {
        super.initView(context);

        normalProgress = contentView.findViewById(R.id.normal_progress);
        normalProgress.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);

        messageView.setText(R.string.loading);
        messageView.setGravity(Gravity.CENTER);
    }
}
