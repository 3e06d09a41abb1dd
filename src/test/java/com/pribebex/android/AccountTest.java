package com.pribebex.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pribebex.android.api.TimelineApi;
import com.pribebex.android.api.UserApi;
import com.pribebex.android.data.User;
import com.pribebex.android.data.Whisper;
import com.pribebex.android.preferences.AppPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountTest extends AppCase {
    static final String ANN = "ann@example.com", BOB = "bob@example.com", NEW = "new@example.com";

    @Test
    public void signInRefusesBlankMalformedAndWrong() throws Exception {
        signUp(ANN, "secret");
        main("", "secret", R.id.main_login);
        assertEquals(s(R.string.main_blank_fields), lastToast());
        main("ann@", "secret", R.id.main_login);
        assertEquals(s(R.string.main_wrong_format), lastToast());
        Main main = main(ANN, "wrong", R.id.main_login);
        waitFor(() -> s(R.string.main_login_failed).equals(lastToast()));
        assertFalse(main.isFinishing());
        assertNull(User.getUser(app));
        assertEquals("", pref(AppPreferences.API_TOKEN));
    }

    @Test
    public void signInStoresUserAndToken() throws Exception {
        signUp(ANN, "secret");
        Main main = main(ANN, "secret", R.id.main_login);
        waitFor(main::isFinishing);
        assertSignedIn(ANN);
    }

    @Test
    public void registerStoresUserAndRefusesTakenAddress() throws Exception {
        signUp(ANN, "secret");
        assertSignedIn(ANN);
        Main main = main("Ann@Example.com", "other", R.id.main_register);
        waitFor(() -> s(R.string.main_login_failed).equals(lastToast()));
        assertFalse(main.isFinishing());
        assertNull(User.getUser(app));
    }

    @Test
    public void changesEmail() throws Exception {
        signUp(BOB, "secret");
        signUp(ANN, "secret");
        timeline();
        User.setUser(app, User.getUser(app).put("email_confirmed", true));
        AccountSetting a = account();
        editEmail(a, "");
        assertEquals(s(R.string.account_setting_blank_email), lastToast());
        editEmail(a, "ann@");
        assertEquals(s(R.string.account_setting_wrong_format), lastToast());
        int sent = requests().size();
        editEmail(a, "ANN@example.com");
        assertEquals(sent, requests().size());
        editEmail(a, BOB);
        waitFor(() -> "This email address is already taken".equals(lastToast()));
        assertEquals(ANN, User.getUser(app).optString("email"));
        editEmail(a, NEW);
        waitFor(() -> s(R.string.account_setting_email_updated).equals(lastToast()));
        View row = row(a, 0);
        assertEquals(NEW, ((TextView) row.findViewById(R.id.account_setting_email_cell_email)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.account_setting_email_cell_verify).getVisibility());
        ImageView icon = row.findViewById(R.id.account_setting_email_cell_icon);
        assertEquals(R.drawable.icon_alert, shadowOf(icon.getDrawable()).getCreatedFromResId());
        JSONObject user = User.getUser(app);
        assertEquals(NEW, user.optString("email"));
        assertFalse(user.optBoolean("email_confirmed"));
    }

    @Test
    public void sendsVerificationThatTheRefreshedUserShows() throws Exception {
        signUp(ANN, "secret");
        timeline();
        row(account(), 0).findViewById(R.id.account_setting_email_cell_verify).performClick();
        waitFor(() -> s(R.string.account_setting_verify_email_sent).equals(lastToast()));
        assertFalse(User.getUser(app).optBoolean("email_confirmed"));
        timeline();
        assertTrue(User.getUser(app).optBoolean("email_confirmed"));
        assertEquals(View.INVISIBLE, row(account(), 0).findViewById(R.id.account_setting_email_cell_verify).getVisibility());
    }

    @Test
    public void changesPassword() throws Exception {
        signUp(ANN, "secret");
        timeline();
        AccountSetting a = account();
        changePassword(a, "secret", "", "");
        assertEquals(s(R.string.account_setting_blank_password), lastToast());
        changePassword(a, "secret", "new1", "new2");
        assertEquals(s(R.string.account_setting_confirm_password), lastToast());
        changePassword(a, "wrong", "new1", "new1");
        waitFor(() -> "Old password is wrong".equals(lastToast()));
        changePassword(a, "secret", "new1", "new1");
        waitFor(() -> s(R.string.account_setting_password_updated).equals(lastToast()));
        Main main = main(ANN, "new1", R.id.main_login);
        waitFor(main::isFinishing);
    }

    @Test
    public void picksTheLanguageWhispersAreSentIn() throws Exception {
        signUp(ANN, "secret");
        timeline();
        AccountSetting a = account();
        click(a, 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("zh_TW", pref(AppPreferences.LOCALE));
        assertEquals("1", pref(AppPreferences.LOCALE_INDEX));
        assertEquals("Chinese (Traditional)", ((TextView) row(a, 2).findViewById(R.id.account_setting_cell_detail)).getText().toString());
        assertEquals("zh_TW", Whisper.parse(app, call(l -> TimelineApi.addWhisper(app, "hi", "", "", l))).lang);
    }

    @Test
    public void cancelsARequestInFlight() throws Exception {
        int[] heard = {0, 0};
        UserApi.cancel(UserApi.me(app, new UserApi.UserApiListener() {
            public void onUserApiCompleted(JSONObject r) { heard[0]++; }
            public void onUserApiCanceled() { heard[1]++; }
        }));
        waitFor(() -> heard[1] == 1);
        assertEquals(0, heard[0]);
    }

    String s(int id) {
        return app.getString(id);
    }

    void assertSignedIn(String email) {
        assertEquals(email, User.getUser(app).optString("email"));
        assertFalse(pref(AppPreferences.API_TOKEN).isEmpty());
        assertFalse(pref(AppPreferences.API_TOKEN_SECRET).isEmpty());
    }

    static Main main(String email, String password, int button) {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ((TextView) main.findViewById(R.id.main_email)).setText(email);
        ((TextView) main.findViewById(R.id.main_password)).setText(password);
        main.findViewById(button).performClick();
        return main;
    }

    /** Opens the launcher, as the app does first, and waits until its requests have answered. */
    static void timeline() throws Exception {
        Robolectric.buildActivity(MainTimeline.class).setup();
        settle();
    }

    static AccountSetting account() {
        return Robolectric.buildActivity(AccountSetting.class).setup().get();
    }

    static View row(AccountSetting a, int i) {
        ListView list = a.findViewById(R.id.account_setting_menu);
        return list.getAdapter().getView(i, null, list);
    }

    static void click(AccountSetting a, int i) {
        ListView list = a.findViewById(R.id.account_setting_menu);
        list.performItemClick(row(a, i), i, i);
    }

    static void editEmail(AccountSetting a, String email) {
        row(a, 0).findViewById(R.id.account_setting_email_cell_edit).performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(email);
        confirm();
    }

    static void changePassword(AccountSetting a, String... fields) {
        click(a, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        int[] ids = {R.id.change_password_old_password, R.id.change_password_new_password,
                R.id.change_password_confirm_password};
        for (int i = 0; i < 3; i++) {
            ((TextView) dialog.findViewById(ids[i])).setText(fields[i]);
        }
        confirm();
    }
}
