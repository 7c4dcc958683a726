/*
 * Shows a numeric keypad password screen that the welcome screen comes before on first run. With
 * no saved password, OK takes a first entry and then a confirming entry, and stores a hash once
 * the two match. With a saved password, the OK button is hidden and every change to the field is
 * hashed and compared, so a matching entry opens the app without any further tap. Success marks
 * privacy mode active in ValidActivity and, unless the caller passed start_main false, opens
 * HidenAppActivity.
 */
package com.dalrorio.pm;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrorio.pm.util.PasswordHasher;
import com.dalrorio.pm.util.PmSettings;

/**
 * Privacy protection password activity
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

  private TextView titleView;
  private TextView descView;
  private EditText pswInput;

  /**
   * Digits typed so far; the EditText is only ever set from this string.
   */
  private String input = "";
  private String firstPassword;
  /**
   * True between the first entry and the confirming entry when setting a new password.
   */
  private boolean confirming;
  private String savedPassword;
  private boolean startMain;
  private PmSettings settings;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    settings = new PmSettings(this);
    if (!settings.isUserWelcomeShow()) {
      startActivity(new Intent(this, WelcomeActivity.class));
      this.finish();
    } else {
      setContentView(R.layout.login);
      bindViews();
      savedPassword = settings.getPassword();
      updateTitle();
      // Defaults to true, so callers must pass false to unlock without opening the main list.
      startMain = getIntent().getBooleanExtra("start_main", true);
      pswInput.addTextChangedListener(new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
          // Runs after each digit change, so a correct saved password logs in as soon as its last
          // digit is typed.
          if (savedPassword.equals(PasswordHasher.hash(input))) {
            enterHome();
          }
        }
      });
    }
  }

  private void bindViews() {
    titleView = (TextView) findViewById(R.id.title);
    descView = (TextView) findViewById(R.id.psw_desc);
    pswInput = (EditText) findViewById(R.id.psw);
    findViewById(R.id.num0).setOnClickListener(this);
    findViewById(R.id.num1).setOnClickListener(this);
    findViewById(R.id.num2).setOnClickListener(this);
    findViewById(R.id.num3).setOnClickListener(this);
    findViewById(R.id.num4).setOnClickListener(this);
    findViewById(R.id.num5).setOnClickListener(this);
    findViewById(R.id.num6).setOnClickListener(this);
    findViewById(R.id.num7).setOnClickListener(this);
    findViewById(R.id.num8).setOnClickListener(this);
    findViewById(R.id.num9).setOnClickListener(this);
    findViewById(R.id.num_back).setOnClickListener(this);
    findViewById(R.id.num_clear).setOnClickListener(this);
    findViewById(R.id.okay).setOnClickListener(this);
  }

  private void updateTitle() {
    if (TextUtils.isEmpty(savedPassword)) {
      if (confirming) {
        titleView.setText(R.string.confirm_password);
      } else {
        titleView.setText(R.string.set_password);
      }
    } else {
      titleView.setText(R.string.lgoin);
      // In login mode OK is hidden because the text watcher already checks each entry.
      findViewById(R.id.okay).setVisibility(View.GONE);
    }
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.num1:
        appendDigit(1);
        break;
      case R.id.num2:
        appendDigit(2);
        break;
      case R.id.num3:
        appendDigit(3);
        break;
      case R.id.num4:
        appendDigit(4);
        break;
      case R.id.num5:
        appendDigit(5);
        break;
      case R.id.num6:
        appendDigit(6);
        break;
      case R.id.num7:
        appendDigit(7);
        break;
      case R.id.num8:
        appendDigit(8);
        break;
      case R.id.num9:
        appendDigit(9);
        break;
      case R.id.num_clear:
        clearInput();
        break;
      case R.id.num0:
        appendDigit(0);
        break;
      case R.id.num_back:
        deleteDigit();
        break;
      case R.id.okay:
        submitPassword();
        break;
    }
  }

  private void appendDigit(int digit) {
    // Caps the entry at 15 digits; further presses are ignored.
    if (input.length() >= 15) {
      return;
    }
    input += digit;
    pswInput.setText(input);
  }

  private void deleteDigit() {
    if (!TextUtils.isEmpty(input)) {
      input = input.substring(0, input.length() - 1);
    }
    pswInput.setText(input);
  }

  private void clearInput() {
    input = "";
    pswInput.setText(input);
  }

  private void submitPassword() {
    if (TextUtils.isEmpty(savedPassword)) {
      if (confirming) {
        // Compares the plain entries and hashes only the matched password before storing it.
        if (firstPassword.equals(input)) {
          String pswHash = PasswordHasher.hash(firstPassword);
          settings.setPassword(pswHash);
          enterHome();
        } else {
          // A mismatch drops the first entry and returns to the set-password step with an error
          // message.
          confirming = false;
          firstPassword = "";
          input = "";
          clearInput();
          updateTitle();
          descView.setText(R.string.psw_confirm_fail);
        }
      } else {
        confirming = true;
        firstPassword = input;
        clearInput();
        updateTitle();
      }
    } else {
      if (savedPassword.equals(PasswordHasher.hash(input))) {
        enterHome();
      } else {
        clearInput();
        updateTitle();
        descView.setText(R.string.psw_login_fail);
      }
    }
  }

  private void enterHome() {
    // Marks privacy mode active before leaving; when startMain is false this activity only
    // finishes.
    ValidActivity.privacyModeActive = true;
    if (startMain) {
      Intent intent = new Intent(this, HidenAppActivity.class);
      startActivity(intent);
    }
    finish();
  }

  @Override
  public void onBackPressed() {
    // Back is ignored when start_main was false; with the default true it works as usual.
    if (startMain) {
      super.onBackPressed();
    }
  }
}
