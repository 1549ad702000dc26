/*
 * Checks a list of text views for blank input and checks that two password inputs match.
 * validateFields stores its result in fieldState, which isEmptyFields then returns, so
 * validateFields must run first.
 */
package com.ic.helper;

import android.widget.EditText;
import android.widget.TextView;

import com.ic.R;
import com.ic.util.AppUtil;

import java.util.List;

public class ValidatorFields {

    private static final boolean FIELD_IS_EMPTY = true;
    private static final boolean FIELD_IS_NOT_EMPTY = false;

    /**
     * Stays false until validateFields first runs, and then holds the last run's result; an empty
     * list leaves it unchanged.
     */
    private boolean fieldState;
    private List<TextView> validatedViews;

    public ValidatorFields(List<TextView> validatedViews) {
        this.validatedViews = validatedViews;
    }

    // Marks the first empty field with an error and stops checking the rest.
    public void validateFields() {
        for (TextView validatedText: validatedViews) {
            if (validatedText.getText().length() == 0) {
                validatedText.setError(AppUtil.getStringRes(R.string.error_empty_field));
                fieldState = FIELD_IS_EMPTY;
                break;
            }
            // Clears errors left by earlier runs, but only on fields checked before the first
            // empty one; later fields keep any old error.
            validatedText.setError(null);
            fieldState = FIELD_IS_NOT_EMPTY;
        }
    }

    public boolean isEmptyFields() {
        return fieldState;
    }

    public boolean isPasswordValid(EditText password, EditText passwordAgain){

        String passwordText = password.getText().toString();
        String retypePasswordText = passwordAgain.getText().toString();
        boolean isPasswordValid = true;

        // The comparison is exact and case-sensitive; a match does not clear an earlier error on
        // passwordAgain.
        if (!passwordText.equals(retypePasswordText)){
            passwordAgain.setError(AppUtil.getStringRes(R.string.error_profile_wrong_password));
            isPasswordValid = false;
        }
        return isPasswordValid;
    }
}
