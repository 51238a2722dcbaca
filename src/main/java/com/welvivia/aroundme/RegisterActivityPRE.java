package com.welvivia.aroundme;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.welvivia.aroundme.util.ContactSyncManager;

import java.util.Locale;

/**
 * Registration: the country and its dial code (picked with CountriesListActivity, the SIM's country
 * at first), the phone number, sign-in with it, then the profile setup in SetProfile. Also opened to
 * verify again when another device took the account over.
 */
public class RegisterActivityPRE extends AppCompatActivity {

    static final int PICK_COUNTRY = 1;

    Button countryButton, nextButton;
    EditText phoneEdit;
    String countryName;
    int dialCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_pre);
        countryButton = findViewById(R.id.countryButton);
        phoneEdit = findViewById(R.id.phoneEdit);
        nextButton = findViewById(R.id.nextButton);

        String region = ContactSyncManager.getCountryCode(this);
        if (region == null || region.isEmpty())
            region = Locale.getDefault().getCountry();
        setCountry(new Locale("", region).getDisplayCountry(), PhoneNumberUtil.getInstance().getCountryCodeForRegion(region));
        if (savedInstanceState != null)
            setCountry(savedInstanceState.getString("country_name"), savedInstanceState.getInt("country_code"));

        countryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(RegisterActivityPRE.this, CountriesListActivity.class), PICK_COUNTRY);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }

    void setCountry(String name, int code) {
        countryName = name;
        dialCode = code;
        countryButton.setText(code == 0 ? getString(R.string.register_pick_country) : "+" + code + " " + name);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("country_name", countryName);
        outState.putInt("country_code", dialCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_COUNTRY && resultCode == RESULT_OK && data != null)
            setCountry(data.getStringExtra("country_name"), data.getIntExtra("country_code", 0));
    }

    /**
     * The number, in international form, must be a valid one of the chosen country.
     */
    String readNumber() {
        String typed = phoneEdit.getText().toString().trim();
        if (typed.isEmpty() || dialCode == 0)
            return null;
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber number = util.parse(typed, util.getRegionCodeForCountryCode(dialCode));
            if (number.getCountryCode() != dialCode || !util.isValidNumber(number))
                return null;
            return util.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return null;
        }
    }

    void signIn() {
        final String number = readNumber();
        if (number == null) {
            phoneEdit.setError(getString(phoneEdit.getText().toString().trim().isEmpty()
                    ? R.string.register_enter_number : R.string.register_invalid_number));
            return;
        }
        FirebaseAuth.getInstance().signInWithPhoneNumber(number);
        startActivity(new Intent(RegisterActivityPRE.this, SetProfile.class));
        finish();
    }
}
