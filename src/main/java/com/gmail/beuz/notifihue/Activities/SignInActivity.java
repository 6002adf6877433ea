package com.gmail.beuz.notifihue.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.gmail.beuz.notifihue.Broadcasting.Communication;
import com.gmail.beuz.notifihue.Controller.BridgeDataService;
import com.gmail.beuz.notifihue.R;
import com.gmail.beuz.notifihue.Tools.SharedPrefManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * Signs a user in with e-mail and password. On success the user's id and e-mail are stored and the
 * activity finishes. MainActivity, which started it with startActivity, then runs onResume: the menu is
 * rebuilt with "sign out" and BridgeDataService is started, which loads the user's data. A service
 * still bound from before a sign-out is asked to load it instead.
 */
public class SignInActivity extends AppCompatActivity {

    private static final String TAG = "SignInActivity";

    private EditText etEmail;
    private EditText etPassword;
    private Button btnSignIn;

    public static Intent createIntent(Context context) {
        return new Intent(context, SignInActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        setTitle(R.string.sign_in_title);

        etEmail = findViewById(R.id.etSignInEmail);
        etPassword = findViewById(R.id.etSignInPassword);
        btnSignIn = findViewById(R.id.btnSignIn);
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }

    /**
     * Each empty field gets its own error and nothing is sent. The button stays disabled while a
     * sign-in is under way.
     */
    private void signIn() {
        String email = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString();

        boolean valid = true;
        if (TextUtils.isEmpty(password)) {
            etPassword.setError(getString(R.string.sign_in_error_password_empty));
            etPassword.requestFocus();
            valid = false;
        }
        if (TextUtils.isEmpty(email)) {
            etEmail.setError(getString(R.string.sign_in_error_email_empty));
            etEmail.requestFocus();
            valid = false;
        }
        if (!valid) {
            return;
        }

        btnSignIn.setEnabled(false);
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            FirebaseUser user = task.getResult().getUser();
                            SharedPrefManager prefs = SharedPrefManager.getInstance(SignInActivity.this);
                            prefs.saveUserUID(user.getUid());
                            prefs.saveUserEmail(user.getEmail());
                            Log.i(TAG, "Signed in as " + user.getEmail());
                            new Communication(SignInActivity.this).sendBroadcast(BridgeDataService.GET_FIREBASE_DATA, null,
                                    BridgeDataService.BROADCAST_FOR_BRIDGEDATASERVICE);
                            finish();
                        } else {
                            btnSignIn.setEnabled(true);
                            String message = task.getException() != null ? task.getException().getMessage() : null;
                            Log.w(TAG, "Sign-in failed: " + message);
                            etPassword.setError(getString(R.string.sign_in_failed));
                        }
                    }
                });
    }
}
