/*
 * Shows the activity_individual_card layout and does nothing else.
 */
package io.validate.memberme.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import io.validate.memberme.R;

public class IndividualCardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_individual_card);
    }
}
