package it.ikon.oir.ui;

import android.content.Intent;
import android.os.Bundle;

import it.ikon.oir.OirApplication;
import it.ikon.oir.R;
import it.ikon.oir.ui.main.MainActivity;

/**
 * Shows the splash for at least three seconds, then routes by the stored token and warehouse.
 */
public class SplashActivity extends BaseActivity {

    private static final int MIN_TIME_MILLIS = 3_000;

    private boolean timerCompleted = false;
    private boolean loginChecked = false;
    private Class nextActivity = LoginActivity.class;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so each return to this screen starts another timer.
        startTimer();
        checkLogin();
    }

    private void startTimer() {
        new Thread(() -> {
            try {
                Thread.sleep(MIN_TIME_MILLIS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Set from the background thread, while the check itself runs on the UI thread.
            timerCompleted = true;
            runOnUiThread(() -> checkFinished());
        }).start();
    }

    private void checkLogin() {

        // No token leads to login. A token with no warehouse (-1) leads to warehouse selection.
        if (OirApplication.getStorageData().getToken() == null)
            nextActivity = LoginActivity.class;
        else if (OirApplication.getStorageData().getLastWarehouse() == -1)
            nextActivity = WarehouseActivity.class;
        else
            nextActivity = MainActivity.class;

        loginChecked = true;
    }

    private void checkFinished() {
        // checkLogin runs synchronously before the timer ends, so normally only the timer's
        // callback gets here with both flags set. A later timer, from a second resume, finds the
        // screen already finishing and opens nothing.
        if (timerCompleted && loginChecked && !isFinishing()) {
            startActivity(new Intent(this, nextActivity));
            finish();
        }
    }
}
