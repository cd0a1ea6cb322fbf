/*
 * Collects a Samba user name and password and returns them to the caller as the extras "username"
 * and "password" with RESULT_OK, or returns an empty intent with RESULT_CANCELED. When the save
 * box is ticked, the pair is also written to the private "data" preferences under samba_username
 * and samba_password before the screen closes. onSambaLogin fills the username and password fields
 * before it calls saveCredentials, which reads them, so that order must be kept.
 */
package com.quatetec.backupdog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.quatetec.backupdog.util.BaseActivity;
import com.quatetec.backupdog.view.TitleLayout;

public class SambaAuthActivity extends BaseActivity {
    /**
     * These hold the values last read from the form, used by both the result intent and
     * saveCredentials; an empty field gives an empty string, not null.
     */
    private String username;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_samba_auth);

        // Sets title.
        TitleLayout title = (TitleLayout) findViewById(R.id.layout_title);
        title.setTitleText(getResources().getString(R.string.text_auth));
        title.getButtonEdit().setVisibility(View.INVISIBLE);
    }

    public void onSambaLogin(View v) {
        EditText usernameEdit = (EditText) findViewById(R.id.smb_username);
        username = usernameEdit.getText().toString();

        EditText passwordEdit = (EditText) findViewById(R.id.smb_password);
        password = passwordEdit.getText().toString();

        CheckBox saveDataCheckBox = (CheckBox) findViewById(R.id.checkBox_save_login_data);
        // An unticked box writes nothing, so credentials saved earlier stay in the preferences.
        if (saveDataCheckBox.isChecked()) {
            saveCredentials();
        }

        Intent data = new Intent();
        data.putExtra("username", username);
        data.putExtra("password", password);
        // The result is set before finish() so that the caller's onActivityResult receives it;
        // SettingActivity reads these two extras under request code 2.
        setResult(RESULT_OK, data);
        finish();
    }

    public void onCancelLogin(View v) {
        Intent data = new Intent();
        setResult(RESULT_CANCELED, data);
        finish();
    }

    /**
     * apply() writes to disk asynchronously and reports no failure to this method.
     */
    private void saveCredentials() {
        SharedPreferences sharedPreferences = getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("samba_username", username);
        editor.putString("samba_password", password);
        editor.apply();
    }
}
