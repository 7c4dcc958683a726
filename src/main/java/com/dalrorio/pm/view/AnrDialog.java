/*
 * Builds a dialog that cannot be cancelled and is sized to three quarters of the screen width,
 * showing a message, an optional help tip and two buttons. The okay button dismisses it, opens the
 * home screen and finishes the host activity. A long press on the wait button dismisses it and
 * then either opens ValidPswActivity or records the package directly, depending on the restrict
 * mode flag in PmSettings. Callers should set pkgName and hiddenApp before the user can
 * long-press, because both are read only at that moment.
 */
package com.dalrorio.pm.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dalrorio.pm.LongPressListener;
import com.dalrorio.pm.R;
import com.dalrorio.pm.ValidPswActivity;
import com.dalrorio.pm.analytics.Analytics;
import com.dalrorio.pm.service.PmService;
import com.dalrorio.pm.util.PmSettings;

public class AnrDialog extends Dialog {
    /**
     * Kept for the long-press and home handlers; it must be an Activity, since initView casts it
     * to one to read the screen width.
     */
    private Context context;
    private TextView messageView;
    private Button okayButton;
    private Button waitButton;
    private View helpDescFrame;
    private View helpDesc;
    private CheckBox helpCheckBox;
    private View helpDescLabel;
    private PmSettings settings;
    /**
     * Read only when the wait button is long-pressed, then either passed to ValidPswActivity or
     * saved as the last valid package; it is null if setPkgName was never called.
     */
    private String pkgName;
    /**
     * Used only as the hidden_app extra for ValidPswActivity in restrict mode.
     */
    private String hiddenApp;

    public AnrDialog(Context context) {
        super(context, R.style.AnrDialogTheme);
        initView(context);
    }

    public void setHiddenApp(final String hiddenApp) {
        this.hiddenApp = hiddenApp;
    }

    public void setPkgName(final String packageName) {
        this.pkgName = packageName;
    }

    private void initView(final Context context) {
        this.context = context;
        settings = new PmSettings(this.context);
        int width = ((Activity) this.context).getWindowManager().getDefaultDisplay().getWidth();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        // The width is 75% of the display, so a 1080 px display gives an 810 px dialog; the height
        // follows the content.
        lp.width = (int) (width * 0.75);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        View contentView = LayoutInflater.from(this.context).inflate(R.layout.anr_dlg, null);
        waitButton = (Button) contentView.findViewById(R.id.btn_wait);
        okayButton = (Button) contentView.findViewById(R.id.btn_okay);
        messageView = (TextView) contentView.findViewById(R.id.msg);
        helpDescFrame = contentView.findViewById(R.id.help_desc_frame);
        helpDesc = contentView.findViewById(R.id.help_desc);
        helpCheckBox = (CheckBox) contentView.findViewById(R.id.help_desc_cb);
        helpDescLabel = contentView.findViewById(R.id.help_desc_cb_label);
        // The tip starts hidden once the user has ticked the box in an earlier dialog, because the
        // check box handler below saves false.
        if (!settings.isAppHideTipShow()) {
            hideHelp();
        }
        helpCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // Only checking the box hides the tip; unchecking it neither restores the tip nor
                // changes the saved setting.
                if (isChecked) {
                    hideHelp();
                    settings.setAppHideTipShow(false);
                }
            }
        });
        helpDescLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Tapping the label goes through the check box, so the same listener hides the tip
                // and saves the choice.
                helpCheckBox.setChecked(true);
            }
        });
        setContentView(contentView);
        this.getWindow().setAttributes(lp);
        okayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AnrDialog.this.dismiss();
                goHome();
            }
        });
        waitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

            }
        });
        waitButton.setOnTouchListener(new LongPressListener() {
            @Override
            protected void onLongPress() {
                // The dialog is dismissed and the host activity finished before either branch
                // runs, so both paths leave this screen closed.
                AnrDialog.this.dismiss();
                if (AnrDialog.this.context instanceof Activity) {
                    ((Activity) AnrDialog.this.context).finish();
                }
                Analytics.logEvent(AnrDialog.this.context, "f_p_r_c");
                // In restrict mode the password screen receives both names as extras. Otherwise
                // the package is marked as launched at once, both in the shared static PmService
                // field and in the saved settings.
                if (settings.isRestrictModeEnabled()) {
                    Intent intent = new Intent(AnrDialog.this.context, ValidPswActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("hidden_app", hiddenApp);
                    intent.putExtra("pkg_name", pkgName);
                    AnrDialog.this.context.startActivity(intent);
                } else {
                    PmService.launchedPackage = pkgName;
                    settings.setLastValidPkgName(pkgName);
                }
            }
        });

        // The back key and outside touches cannot close it; of its own controls, only the okay
        // button or a long press on wait dismiss it.
        setCancelable(false);
    }

    /**
     * Starts the home screen. A failed start is only printed, and the host activity is finished in
     * either case.
     */
    private void goHome() {
        try {
            final Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            context.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }

    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    /**
     * Hides the description text and clears the frame's background; the check box and its label
     * stay visible.
     */
    private void hideHelp() {
        helpDesc.setVisibility(View.GONE);
        helpDescFrame.setBackground(null);
    }
}
