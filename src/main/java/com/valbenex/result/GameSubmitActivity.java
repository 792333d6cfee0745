package com.valbenex.result;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class GameSubmitActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_submit);
    }
}
