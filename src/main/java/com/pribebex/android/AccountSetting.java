/*
 * Shows the signed-in account's settings as a list and lets the user change the email address, the
 * password and the app locale. The account record is read once in onCreate into a JSONObject that
 * the adapter, the email dialogs and the request callbacks all share. Password, email and
 * verification changes go to the server through UserApi with a listener. Each request shows a
 * progress spinner, and its listener hides the spinner and reports the outcome in a toast. A
 * successful email change is written back into the shared record, saved, and the list is redrawn.
 * A locale choice is stored in preferences and redrawn without any request.
 */
package com.pribebex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.SuperToast;
import com.pribebex.android.api.UserApi;
import com.pribebex.android.data.User;
import com.pribebex.android.preferences.AppPreferences;
import com.pribebex.android.utils.Logger;
import com.pribebex.android.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountSetting extends Activity {
    private String[] titles;
    /**
     * Spinner shown while a UserApi request runs. Each listener hides it both on completion and on
     * cancel.
     */
    private ProgressBar progress;
    /**
     * Cached account record from User.getUser. The email row reads it each time it is drawn, and
     * verifyEmail sends the email stored in it. A successful email change writes into it and saves
     * it back.
     */
    private JSONObject user;
    /**
     * Kept as a field so the dialog and request callbacks can call notifyDataSetChanged and redraw
     * the rows after a change.
     */
    private MenuAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_setting);

        progress = findViewById(R.id.account_setting_progress);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        titles = getResources().getStringArray(R.array.account_setting_title);

        user = User.getUser(this);

        ListView menu = findViewById(R.id.account_setting_menu);
        adapter = new MenuAdapter();
        menu.setAdapter(adapter);
        menu.setOnItemClickListener(adapter);

    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean toReturn = false;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                toReturn = true;
                break;
            default:
                toReturn = super.onOptionsItemSelected(item);
                break;
        }
        return toReturn;
    }

    /**
     * Serves the rows and handles two kinds of click. Row taps arrive in onItemClick. The email
     * cell's edit and verify buttons arrive in onClick, because getView registers this object on
     * them.
     */
    private class MenuAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, View.OnClickListener {

        private LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public MenuAdapter() {
        }

        public int getCount() {
            return titles.length;
        }

        public Object getItem(int i) {
            return null;
        }

        public long getItemId(int i) {
            return i;
        }

        /**
         * Row 0 uses its own email layout. Every other position uses the plain title cell, and
         * only the locale row at position 2 fills in a detail.
         */
        public View getView(int i, View recycle, ViewGroup vg) {
            View view;
            if (i == 0) {
                view = inflater.inflate(R.layout.account_setting_email_cell, vg, false);
                TextView title = view.findViewById(R.id.account_setting_email_cell_email);
                title.setText(user.optString("email"));
                TextView edit = view.findViewById(R.id.account_setting_email_cell_edit);
                edit.setOnClickListener(this);
                TextView verify = view.findViewById(R.id.account_setting_email_cell_verify);
                verify.setOnClickListener(this);
                ImageView icon = view.findViewById(R.id.account_setting_email_cell_icon);
                // optBoolean yields false when the key is absent, so a record without it shows as
                // unconfirmed, with the alert icon and a visible verify button. INVISIBLE hides
                // the button once the email is confirmed but keeps its space in the row.
                boolean verified = user.optBoolean("email_confirmed");
                icon.setImageResource(verified ? R.drawable.icon_check : R.drawable.icon_alert);
                verify.setVisibility(verified ? View.INVISIBLE : View.VISIBLE);
            } else {
                view = inflater.inflate(R.layout.account_setting_cell, vg, false);
                TextView title = view.findViewById(R.id.account_setting_cell_title);
                title.setText(titles[i]);
                if (2 == i) { /* locale */
                    TextView detail = view.findViewById(R.id.account_setting_cell_detail);
                    // The locale index is stored as a string and parsed here. A value of -1 means
                    // no explicit choice and shows the default label. Any other value indexes
                    // locale_title, so "2" shows the third title.
                    int index = Integer.valueOf(AppPreferences.getPreference(AccountSetting.this, AppPreferences.LOCALE_INDEX));
                    String[] localesTitle = getResources().getStringArray(R.array.locale_title);
                    if (-1 == index) {
                        detail.setText(getString(R.string.account_setting_locale_default));
                    } else {
                        detail.setText(localesTitle[index]);
                    }
                }
            }

            return view;
        }

        /**
         * Only row 1 (password) and row 2 (locale) react to taps. The email row acts through its
         * own buttons.
         */
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
            switch (pos) {
                case 1:
                    showUpdatePasswordDialog();
                    break;
                case 2:
                    showLocaleDialog();
                    break;
            }
        }

        @Override
        public void onClick(final View v) {
            // Dispatches on view id, since one listener serves both buttons of the email cell.
            switch (v.getId()) {
                case R.id.account_setting_email_cell_verify:
                    verifyEmail();
                    break;
                case R.id.account_setting_email_cell_edit:
                    editEmail();
                    break;
            }
        }
    }

    /**
     * Opens a single-choice list with the saved index checked. With -1, no entry is checked.
     */
    private void showLocaleDialog() {
        int index = Integer.valueOf(AppPreferences.getPreference(AccountSetting.this, AppPreferences.LOCALE_INDEX));
        final String[] localesTitle = getResources().getStringArray(R.array.locale_title);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.account_setting_locale))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setSingleChoiceItems(localesTitle, index, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The locale and locale_title arrays are read as parallel arrays, so one
                        // position gives both the locale code and its label. The code and the
                        // index are both saved: the index drives the checked item here and the
                        // label in getView.
                        String[] locales = getResources().getStringArray(R.array.locale);
                        AppPreferences.setPreference(AccountSetting.this, AppPreferences.LOCALE, locales[which]);
                        AppPreferences.setPreference(AccountSetting.this, AppPreferences.LOCALE_INDEX, Integer.toString(which));

                        // Redraws the list so the locale row shows the new label at once.
                        adapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.account_setting_change_cancel, null)
                .show();
    }

    private void showUpdatePasswordDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.change_password, null, false);
        final EditText txtOldPassword = view.findViewById(R.id.change_password_old_password);
        final EditText txtNewPassword = view.findViewById(R.id.change_password_new_password);
        final EditText txtConfirmPassword = view.findViewById(R.id.change_password_confirm_password);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.account_setting_change_password))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(view)
                .setPositiveButton(R.string.account_setting_change_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String oldPassword = txtOldPassword.getText().toString();
                                String newPassword = txtNewPassword.getText().toString();
                                String confirmPassword = txtConfirmPassword.getText().toString();

                                // The checks run in order: first any blank field, then a mismatch
                                // between the new and confirm fields. A request is sent only when
                                // both checks pass.
                                if (oldPassword.isEmpty() || newPassword.isEmpty() || confirmPassword.isEmpty()) {
                                    SuperToast.create(AccountSetting.this,
                                            getString(R.string.account_setting_blank_password),
                                            SuperToast.Duration.MEDIUM).show();
                                } else if (!newPassword.equals(confirmPassword)) {
                                    SuperToast.create(AccountSetting.this,
                                            getString(R.string.account_setting_confirm_password),
                                            SuperToast.Duration.MEDIUM).show();
                                } else {
                                    updatePassword(oldPassword, newPassword);

                                    dialog.dismiss();
                                }

                            }
                        })
                .setNegativeButton(R.string.account_setting_change_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .show();
    }

    /**
     * Sends the old and new password through UserApi, and the listener reports the result.
     */
    private void updatePassword(String oldPassword, String newPassword) {
        UserApi.UserApiListener userApiListener = new UserApi.UserApiListener() {
            @Override
            public void onUserApiCompleted(JSONObject json) {
                progress.setVisibility(View.INVISIBLE);
                if (null != json) {
                    // optString gives an empty string when error_text is missing, so a response
                    // without it counts as success. A null response only hides the spinner and
                    // shows nothing.
                    String errorText = json.optString("error_text");
                    if (!errorText.isEmpty()) {
                        SuperToast.create(AccountSetting.this, errorText, SuperToast.Duration.MEDIUM).show();
                    } else {
                        Logger.log("onCompleted: " + json.toString());
                        SuperToast.create(AccountSetting.this, getString(R.string.account_setting_password_updated), SuperToast.Duration.MEDIUM).show();
                    }
                }
            }

            @Override
            public void onUserApiCanceled() {
                progress.setVisibility(View.INVISIBLE);
                Logger.log("onCanceled");
            }
        };

        UserApi.updatePassword(this, oldPassword, newPassword, userApiListener);

        // The spinner is made visible once the request has been started. Both callbacks of the
        // listener above hide it again.
        progress.setVisibility(View.VISIBLE);
    }

    private void editEmail() {
        // The current address pre-fills the editor and is the base for the unchanged-address check
        // below.
        final String oldEmail = user.optString("email");

        final EditText editText = new EditText(this);
        editText.setText(oldEmail);
        editText.selectAll();

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.account_setting_change_email))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(editText)
                .setPositiveButton(getString(R.string.account_setting_change_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String newEmail = editText.getText().toString();
                                // A blank entry and one that StringUtils.isValidEmail rejects each
                                // only show a toast, and no request is made.
                                if (newEmail.isEmpty()) {
                                    SuperToast.create(AccountSetting.this,
                                            getString(R.string.account_setting_blank_email),
                                            SuperToast.Duration.MEDIUM).show();
                                } else if (!StringUtils.isValidEmail(newEmail)) {
                                    SuperToast.create(AccountSetting.this,
                                            getString(R.string.account_setting_wrong_format),
                                            SuperToast.Duration.MEDIUM).show();
                                } else {
                                    // The comparison ignores case, so an entry that differs from
                                    // the old address only in letter case sends no request. The
                                    // dialog still closes.
                                    if (!newEmail.equalsIgnoreCase(oldEmail)) {
                                        updateEmail(newEmail);
                                    }
                                    dialog.dismiss();
                                }
                            }
                        })
                .setNegativeButton(getString(R.string.account_setting_change_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .show();
    }

    private void updateEmail(final String newEmail) {
        UserApi.UserApiListener userApiListener = new UserApi.UserApiListener() {
            @Override
            public void onUserApiCompleted(JSONObject json) {
                progress.setVisibility(View.INVISIBLE);
                if (null != json) {
                    String errorText = json.optString("error_text");
                    if (!errorText.isEmpty()) {
                        SuperToast.create(AccountSetting.this, errorText, SuperToast.Duration.MEDIUM).show();
                    } else {
                        Logger.log("onCompleted: " + json.toString());
                        SuperToast.create(AccountSetting.this, getString(R.string.account_setting_email_updated), SuperToast.Duration.MEDIUM).show();

                        // After the server accepts the change, the cached record takes the new
                        // address and is marked unconfirmed. It is then saved with User.setUser
                        // and the list is redrawn, so row 0 shows the alert icon and the verify
                        // button again.
                        try {
                            user.put("email", newEmail);
                            user.put("email_confirmed", false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        User.setUser(AccountSetting.this, user);

                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onUserApiCanceled() {
                progress.setVisibility(View.INVISIBLE);
                Logger.log("onCanceled");
            }
        };

        // The request sends only the new address. The spinner is shown afterwards and hidden by
        // the listener's callbacks.
        UserApi.updateEmail(this, newEmail, userApiListener);

        progress.setVisibility(View.VISIBLE);
    }

    /**
     * Asks the server to verify the address held in the cached record, which after a successful
     * edit is the new one. Success only shows a toast and leaves the record's confirmed flag
     * unchanged.
     */
    private void verifyEmail() {
        UserApi.UserApiListener userApiListener = new UserApi.UserApiListener() {
            @Override
            public void onUserApiCompleted(JSONObject json) {
                progress.setVisibility(View.INVISIBLE);
                if (null != json) {
                    String errorText = json.optString("error_text");
                    if (!errorText.isEmpty()) {
                        SuperToast.create(AccountSetting.this, errorText, SuperToast.Duration.MEDIUM).show();
                    } else {
                        Logger.log("onCompleted: " + json.toString());
                        SuperToast.create(AccountSetting.this, getString(R.string.account_setting_verify_email_sent), SuperToast.Duration.MEDIUM).show();
                    }
                }
            }

            @Override
            public void onUserApiCanceled() {
                progress.setVisibility(View.INVISIBLE);
                Logger.log("onCanceled");
            }
        };

        UserApi.verifyEmail(this, user.optString("email"), userApiListener);

        progress.setVisibility(View.VISIBLE);
    }
}
