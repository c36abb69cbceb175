/*
 * Launcher entry point whose onCreate immediately starts ExamappActivity with an explicit intent;
 * it sets no content view and does not finish, so it stays beneath on the back stack.
 */
package org.milara.limits;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import self.milara.examapp.ExamappActivity;

/**
 * Boilerplate activity code which will kickstart our ExamappActivity
 */
public class MainActivity extends AppCompatActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent examappIntent = new Intent(this, ExamappActivity.class);
        startActivity(examappIntent);
    }
}
