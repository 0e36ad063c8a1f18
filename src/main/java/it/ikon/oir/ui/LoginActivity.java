/*
 * Signs the user in with a username and password. An empty field shows the error with no request;
 * otherwise the login call runs asynchronously. A successful response with a non-empty access
 * token is stored as a Bearer token and opens warehouse selection, replacing this screen. Any
 * other outcome shows the error label, and the loading overlay covers the request in both cases.
 */
package it.ikon.oir.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.google.android.material.textfield.TextInputEditText;

import it.ikon.oir.OirApplication;
import it.ikon.oir.R;
import it.ikon.oir.api_service.ServiceLocator;
import it.ikon.oir.models.LoginResponseDTO;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends BaseActivity {

    TextInputEditText userText;
    TextInputEditText passwordText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // Clears any running animation before starting the rotation again.
        findViewById(R.id.loadingImage).clearAnimation();
        findViewById(R.id.loadingImage).startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotation));

        userText = findViewById(R.id.userText);
        passwordText = findViewById(R.id.passwordText);

        findViewById(R.id.login).setOnClickListener(v -> loginButtonPressed());

    }

    private void loginButtonPressed() {
        String user = userText.getText().toString();
        String password = passwordText.getText().toString();
        // Checks only that the fields are not empty, leaving correctness to the server; in this
        // case no request is made and the overlay stays hidden.
        if (!isValid(user, password)) {
            setError();
            return;
        }

        showLoading();
        ServiceLocator.getService().login(user, password, "password").enqueue(new Callback<LoginResponseDTO>() {
            @Override
            public void onResponse(Call<LoginResponseDTO> call, Response<LoginResponseDTO> response) {
                // A success code whose body has a missing or empty token counts as a failed login.
                if (!response.isSuccessful() || response.body().getAccessToken() == null || response.body().getAccessToken().isEmpty())
                    setError();
                else {
                    findViewById(R.id.login_failed).setVisibility(View.GONE);

                    // The stored value already carries the "Bearer " prefix, so other screens and
                    // the unload service pass getToken() unchanged as the token argument.
                    OirApplication.getStorageData().setToken("Bearer " + response.body().getAccessToken());
                    Intent intent = new Intent(LoginActivity.this, WarehouseActivity.class);
                    startActivity(intent);
                    finish();
                }

                // Runs after either branch; on success the activity is already finishing.
                hideLoading();
            }

            @Override
            public void onFailure(Call<LoginResponseDTO> call, Throwable t) {
                setError();
                hideLoading();
            }
        });
    }

    /**
     * The null checks come first, so isEmpty is never called on null.
     */
    private boolean isValid(String user, String password) {
        return user != null && password != null && !user.isEmpty() && !password.isEmpty();
    }

    private void setError() {
        findViewById(R.id.login_failed).setVisibility(View.VISIBLE);
    }

    private void showLoading() {
        findViewById(R.id.loading).setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        findViewById(R.id.loading).setVisibility(View.GONE);
    }

}
