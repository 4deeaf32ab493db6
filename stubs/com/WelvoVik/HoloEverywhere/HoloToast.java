/*
 * Stand-in for the Holo-styled Toast of the bundled HoloEverywhere library, which no package
 * registry serves. Only the member that the app calls is here.
 */
package com.WelvoVik.HoloEverywhere;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

public class HoloToast extends Toast {

    public HoloToast(Context context) {
        super(context);
    }

    /** Like Toast.makeText: a toast that shows the text for LENGTH_SHORT or LENGTH_LONG. */
    public static HoloToast makeText(Context context, CharSequence text, int duration) {
        HoloToast toast = new HoloToast(context);
        TextView view = new TextView(context);
        view.setText(text);
        view.setPadding(24, 16, 24, 16);
        toast.setView(view);
        toast.setDuration(duration);
        return toast;
    }
}
