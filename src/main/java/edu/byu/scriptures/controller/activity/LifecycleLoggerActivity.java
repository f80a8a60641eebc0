/*
 * Declares an empty activity subclass, so every behavior comes unchanged from AppCompatActivity.
 */
package edu.byu.scriptures.controller.activity;

import androidx.appcompat.app.AppCompatActivity;

public class LifecycleLoggerActivity extends AppCompatActivity {
}
