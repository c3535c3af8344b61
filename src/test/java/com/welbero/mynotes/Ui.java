/*
 * Reads dialogs and text off the screen for the job tests. dialog() first drains the main looper,
 * so a dialog posted by the last action is shown before it is fetched. The text helpers cast the
 * found view to TextView, so a missing id fails with a NullPointerException.
 */
package com.welbero.mynotes;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** What the job tests read off the screen. */
public final class Ui {
    private Ui() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog on screen, after the main looper has run. */
    public static AlertDialog dialog() {
        idle();
        // getLatestDialog returns the most recently created dialog; the cast fails if that dialog
        // is not an AppCompat AlertDialog.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    /** The view and all views below it. */
    public static void collect(View v, List<View> out) {
        // Depth-first and parent before children, appending to the caller's list.
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    public static String title(AlertDialog d) {
        return ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
