/*
 * Shows a dialog with one name field and Cancel and OK buttons, all built in code. onCreate starts
 * CurrentNameTask, which reads the person's name off the UI thread and fills it in when it
 * arrives. OK passes the trimmed field text to the listener, and Cancel only closes the dialog.
 */
package com.torletro.face;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.torletro.face.database.DatabaseHolder;
import com.torletro.face.database.model.Person;

/**
 * Asks for the name of a person; the field starts with the current name. OK hands the trimmed
 * text to the listener, and both buttons close the dialog.
 */
public final class FaceNameDialog extends Dialog {

    public interface OnNameSelectedListener {
        void onNameSelected(String name);
    }

    private final long personId;
    private final OnNameSelectedListener listener;
    private EditText nameField;

    public FaceNameDialog(Activity activity, long personId, OnNameSelectedListener listener) {
        super(activity);
        this.personId = personId;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        nameField = new EditText(getContext());
        nameField.setSingleLine(true);
        root.addView(nameField);
        LinearLayout buttons = new LinearLayout(getContext());
        Button cancel = new Button(getContext());
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel never calls the listener.
                dismiss();
            }
        });
        Button ok = new Button(getContext());
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed but not checked, so the listener may get an empty string; "  a b "
                // becomes "a b".
                listener.onNameSelected(nameField.getText().toString().trim());
                dismiss();
            }
        });
        buttons.addView(cancel);
        buttons.addView(ok);
        root.addView(buttons);
        setContentView(root);
        // Started last, after setContentView, so nameField exists when the result arrives.
        new CurrentNameTask().execute(personId);
    }

    // The database may not be read on the UI thread.
    private final class CurrentNameTask extends AsyncTask<Long, Void, String> {
        @Override
        protected String doInBackground(Long... ids) {
            Person person = DatabaseHolder.getInstance().clusterDao().getById(ids[0]);
            // A missing row gives null, which onPostExecute skips.
            return person == null ? null : person.name;
        }

        @Override
        protected void onPostExecute(String name) {
            // Fills the field only if the user has typed nothing yet, so a late result never
            // overwrites input; the cursor then goes to the end.
            if (!TextUtils.isEmpty(name) && nameField.length() == 0) {
                nameField.setText(name);
                nameField.setSelection(name.length());
            }
        }
    }
}
