/*
 * Routes button clicks from a consent dialog to MainActivity: in mode 0 the pressed button chooses
 * accepting consent, full privacy or closing the activity, while other modes re-show the consent
 * prompt whatever was pressed.
 */
package com.landerix.threepchart;

import android.content.DialogInterface;

public class ConsentDialogListener implements DialogInterface.OnClickListener {

    final MainActivity activity;
    /**
     * Zero enables the button switch below; any other value ignores the button.
     */
    final int mode;

    public ConsentDialogListener(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any non-zero mode just asks for consent again
        if(mode!=0){
            activity.askConsent();
            return;
        }
        switch (which) {

            case DialogInterface.BUTTON_POSITIVE:
                activity.consentOk();
                break;

            case DialogInterface.BUTTON_NEUTRAL:
                activity.fullPrivacy();
                break;


            // The negative button, or any other value of which, closes the activity.
            default:
                activity.finish();
                break;
        }
    }
}
