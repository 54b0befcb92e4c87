/*
 * Keeps the password-transformation type but returns each text unchanged, so fields show
 * characters as typed.
 */
package com.belrilix.sync.setup.activity;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

class ShowTextTransformation extends PasswordTransformationMethod {

    ShowTextTransformation(BluetoothTentaclesActivity activity) {

    }

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return source;
    }
}
