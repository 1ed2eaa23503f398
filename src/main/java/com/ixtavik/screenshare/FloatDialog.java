/*
 * Builds a small vertical dialog in code, with a message, a yes button and a no button, and
 * forwards each tap to a listener that the owner sets beforehand. Both listeners must be set
 * before the dialog is shown, because each click handler calls its listener directly. The dialog
 * does not dismiss itself or act on the answer, so whether it closes is up to the listener.
 */
package com.ixtavik.screenshare;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Asks whether to open the overlay-permission screen. MainActivity sets what yes and no do; the
 * dialog only reports the tap.
 */
public class FloatDialog extends Dialog {
    private onYesOnclickListener yesOnclickListener;
    private onNoOnclickListener noOnclickListener;
    /**
     * Package-private so tests can click them directly; null until onCreate has run.
     */
    Button yes;
    Button no;

    public interface onYesOnclickListener {
        void onYesClick();
    }

    public interface onNoOnclickListener {
        void onNoClick();
    }

    public FloatDialog(Context context) {
        super(context);
    }

    public void setYesOnclickListener(onYesOnclickListener yesOnclickListener) {
        this.yesOnclickListener = yesOnclickListener;
    }

    public void setNoOnclickListener(onNoOnclickListener noOnclickListener) {
        this.noOnclickListener = noOnclickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are built in code rather than inflated, and the padding of 40 is in pixels on
        // every side.
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 40, 40, 40);
        TextView message = new TextView(getContext());
        message.setText(R.string.float_permission);
        layout.addView(message);
        yes = new Button(getContext());
        yes.setText(R.string.yes);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs on every tap with no debounce, so a second tap before the listener closes
                // the dialog calls it again.
                yesOnclickListener.onYesClick();
            }
        });
        layout.addView(yes);
        no = new Button(getContext());
        no.setText(R.string.no);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                noOnclickListener.onNoClick();
            }
        });
        layout.addView(no);
        setContentView(layout);
    }
}
