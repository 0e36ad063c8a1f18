/*
 * Common base for the app's screens. Each subclass is locked to portrait on create and put into
 * sticky immersive full screen on every resume. Subclasses can also ask the user to confirm
 * through a two-button dialog.
 */
package it.ikon.oir.ui;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import it.ikon.oir.R;

public class BaseActivity extends AppCompatActivity {

    /**
     * Hides the status and navigation bars while laying content out beneath them; with the sticky
     * immersive flag, a swipe shows the bars only briefly before they hide again.
     */
    public static int ui_flags = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied on each resume because the system resets these flags when the window loses focus
        // or the activity is left.
        getWindow().getDecorView().setSystemUiVisibility(ui_flags);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * The positive button always shows the continue_logout text, whatever message is passed; a
     * null listener still lets its button dismiss the dialog.
     */
    public void showConfirmationDialog(@StringRes int message,
                                       DialogInterface.OnClickListener onPositive,
                                       DialogInterface.OnClickListener onNegative) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(R.string.continue_logout, onPositive)
                .setNegativeButton(R.string.cancel, onNegative);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
