/*
 * Stand-in for material-dialogs 0.9's MaterialDialog (com.afollestad.material-dialogs:core, served
 * only for the support library, which this AndroidX app does not ship): a small builder over
 * AndroidX's AlertDialog with the members the app calls.
 */
package com.afollestad.materialdialogs;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

public class MaterialDialog {
    private final View customView;

    private MaterialDialog(View customView) {
        this.customView = customView;
    }

    public View getCustomView() {
        return customView;
    }

    public interface InputCallback {
        void onInput(MaterialDialog dialog, CharSequence input);
    }

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    public static class Builder {
        private final Context context;
        private final AlertDialog.Builder builder;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private int inputType = -1;
        private CharSequence inputHint;
        private CharSequence inputPrefill;
        private InputCallback inputCallback;
        private boolean allowEmptyInput = true;
        private SingleButtonCallback onPositive;
        private int customViewRes;
        private MaterialDialog result;

        public Builder(Context context) {
            this.context = context;
            this.builder = new AlertDialog.Builder(context);
        }

        public Builder title(int titleRes) {
            builder.setTitle(titleRes);
            return this;
        }

        public Builder title(CharSequence title) {
            builder.setTitle(title);
            return this;
        }

        public Builder content(int contentRes) {
            builder.setMessage(contentRes);
            return this;
        }

        public Builder content(CharSequence content) {
            builder.setMessage(content);
            return this;
        }

        public Builder positiveText(int textRes) {
            return positiveText(context.getText(textRes));
        }

        public Builder positiveText(CharSequence text) {
            positiveText = text;
            return this;
        }

        public Builder negativeText(CharSequence text) {
            negativeText = text;
            return this;
        }

        public Builder inputType(int type) {
            inputType = type;
            return this;
        }

        /** The text field's input goes to the callback when the positive button is pressed. */
        public Builder input(CharSequence hint, CharSequence prefill, boolean allowEmptyInput, InputCallback callback) {
            inputHint = hint;
            inputPrefill = prefill;
            inputCallback = callback;
            this.allowEmptyInput = allowEmptyInput;
            return this;
        }

        /**
         * wrapInScrollView is ignored in this stub; in material-dialogs, true puts the inflated
         * layout inside a ScrollView.
         */
        public Builder customView(int layoutRes, boolean wrapInScrollView) {
            customViewRes = layoutRes;
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            onPositive = callback;
            return this;
        }

        public MaterialDialog show() {
            View customView = null;
            EditText input = null;
            if (customViewRes != 0) {
                customView = LayoutInflater.from(context).inflate(customViewRes, null);
                builder.setView(customView);
            } else if (inputCallback != null) {
                input = new EditText(context);
                input.setHint(inputHint);
                input.setText(inputPrefill);
                if (inputType != -1) {
                    input.setInputType(inputType);
                }
                builder.setView(input);
            }
            final EditText inputField = input;
            if (positiveText != null || inputCallback != null) {
                builder.setPositiveButton(positiveText != null ? positiveText : context.getText(android.R.string.ok), (d, which) -> {
                    if (inputCallback != null && inputField != null) {
                        inputCallback.onInput(result, inputField.getText());
                    }
                    if (onPositive != null) {
                        onPositive.onClick(result, DialogAction.POSITIVE);
                    }
                });
            }
            if (negativeText != null) {
                builder.setNegativeButton(negativeText, null);
            }
            AlertDialog dialog = builder.show();
            if (inputField != null && !allowEmptyInput) {
                Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positive.setEnabled(inputField.length() > 0);
                inputField.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                    public void onTextChanged(CharSequence s, int start, int before, int count) { }
                    public void afterTextChanged(Editable s) {
                        positive.setEnabled(s.length() > 0);
                    }
                });
            }
            // The returned object only holds the custom view and is not a Dialog, unlike the
            // library's MaterialDialog, which is one and can be dismissed through it.
            result = new MaterialDialog(customView);
            return result;
        }
    }
}
