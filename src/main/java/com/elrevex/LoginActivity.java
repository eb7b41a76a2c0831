package com.elreVex;

import androidx.appcompat.app.AppCompatActivity;

/** Placeholder until the sign-in screen lands: lets LangSelectActivity compile and start it. */
public class LoginActivity extends AppCompatActivity {
}
