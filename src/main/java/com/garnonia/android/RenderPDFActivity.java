/*
 * Declares an empty AppCompat activity with no behavior of its own.
 */
package com.garnonia.android;

public class RenderPDFActivity extends android.support.v7.app.AppCompatActivity {
}
