/*
 * A general dialog with a title, a message and ok and cancel buttons, inflated from pm_dlg and
 * sized to three quarters of the screen width. Each button first dismisses the dialog if it is
 * showing, then calls the listener given through setOkButton or setCancelButton. Listeners are
 * read at click time, so they may be set or changed after construction. Subclasses adjust the
 * views by overriding initView.
 */
package com.dalrorio.pm.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dalrorio.pm.R;

public class PmDialog extends Dialog {
    /**
     * Must be an Activity, because initView casts it to read the display width.
     */
    protected Context context;
    protected TextView messageView;
    protected Button okButton;
    protected Button cancelButton;
    protected TextView titleView;
    protected View.OnClickListener okListener;
    protected View.OnClickListener cancelListener;
    protected View contentView;

    public PmDialog(Context context) {
        super(context, R.style.AnrDialogTheme);
        // initView can be overridden and runs inside this constructor, so a subclass override runs
        // before that subclass's own field initializers.
        initView(context);
    }

    protected void initView(final Context context) {
        this.context = context;
        int width = ((Activity) this.context).getWindowManager().getDefaultDisplay().getWidth();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        // For example, a 720 px wide display gives a 540 px dialog.
        lp.width = (int) (width * 0.75);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        contentView = LayoutInflater.from(this.context).inflate(R.layout.pm_dlg, null);
        cancelButton = (Button) contentView.findViewById(R.id.btn_cancel);
        okButton = (Button) contentView.findViewById(R.id.btn_okay);
        titleView = (TextView) contentView.findViewById(R.id.title);
        messageView = (TextView) contentView.findViewById(R.id.msg);
        setContentView(contentView);
        this.getWindow().setAttributes(lp);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Dismissing first means the listener runs with the dialog already closed; if the
                // listener is null, the button only closes the dialog.
                if (isShowing())
                    dismiss();
                if (okListener != null) {
                    okListener.onClick(v);
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (isShowing())
                    dismiss();
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                }
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    /**
     * A null message is ignored and the current text is kept; setMessageText behaves the same way.
     */
    public void setMessage(String message) {
        if (message != null) {
            messageView.setText(message);
        }
    }

    public void setMessageText(String text) {
        if (text != null) {
            messageView.setText(text);
        }
    }

    /**
     * A null text keeps the label from the layout. The listener is stored even when null, in which
     * case the button only dismisses the dialog.
     */
    public void setOkButton(final String text, final View.OnClickListener listener) {
        if (text != null) {
            okButton.setText(text);
        }
        okListener = listener;
    }

    public void setCancelButton(final String text, final View.OnClickListener listener) {
        if (text != null) {
            cancelButton.setText(text);
        }
        cancelListener = listener;
    }
}
