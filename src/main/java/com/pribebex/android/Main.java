/*
 * Sign-in screen: it calls User.logout, reads an email and password, checks them, and passes them
 * to either UserApi.login or UserApi.register. Each path shows a loading view while the request is
 * out. On a reply without an error text, it stores the user and token and closes the screen. The
 * two handlers build the same listener and differ only in which UserApi call they make.
 */
package com.pribebex.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.SuperToast;
import com.pribebex.android.api.Api;
import com.pribebex.android.api.UserApi;
import com.pribebex.android.data.User;
import com.pribebex.android.utils.Logger;
import com.pribebex.android.utils.StringUtils;

import org.json.JSONObject;

public class Main extends Activity implements View.OnClickListener {

	/**
	 * Loading view, shown when a request starts and hidden again by both callbacks of each
	 * listener.
	 */
	private View loading;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getActionBar().hide();
		setContentView(R.layout.main);
		
		// The screen always starts logged out; login and register call logout again before each
		// attempt.
		User.logout(this);
		
		loading = findViewById(R.id.main_loading);
		
		Button register = findViewById(R.id.main_register);
		register.setOnClickListener(this);
		
		Button login = findViewById(R.id.main_login);
		login.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		// Both buttons register this activity as listener, so the view id decides which flow runs.
		switch (v.getId()) {
		case R.id.main_register:
			register();
			break;
			
		case R.id.main_login:
			login();
			break;

		default:
			break;
		}
	}

	private void login() {
		User.logout(this);
		
		TextView txtEmail = findViewById(R.id.main_email);
		TextView txtPassword = findViewById(R.id.main_password);
		
		String strEmail = txtEmail.getText().toString();
		String strPassword = txtPassword.getText().toString();
		
		// The blank check comes first, so an empty email gets the blank-fields message, not the
		// wrong-format one.
		if(strEmail.isEmpty() || strPassword.isEmpty()){
			SuperToast.create(this, getString(R.string.main_blank_fields), SuperToast.Duration.MEDIUM).show();
		}else if(!StringUtils.isValidEmail(strEmail)){
			SuperToast.create(this, getString(R.string.main_wrong_format), SuperToast.Duration.MEDIUM).show();
		}else{
			loading.setVisibility(View.VISIBLE);
			
			UserApi.UserApiListener userApiListener = new UserApi.UserApiListener() {
				@Override
				public void onUserApiCompleted(JSONObject jsonObject) {
					// Hidden before any branch, so it also hides on a null reply; a null reply
					// then does nothing else and the screen stays open.
					loading.setVisibility(View.INVISIBLE);
					
					// on success save user and token
					if (jsonObject != null) {
						// optString gives "" for a missing key, so only a non-empty error_text
						// counts as failure; the server text is replaced by the fixed login-failed
						// message.
						String error = jsonObject.optString("error_text") ;
						if (!error.isEmpty()) {
							error = getString(R.string.main_login_failed);
							SuperToast.create(Main.this, error,
									SuperToast.Duration.MEDIUM)
									.show();
						} else {
							Logger.log("onCompleted: " + jsonObject.optJSONObject("user"));

							// save user
							JSONObject user = jsonObject.optJSONObject("user");
							User.setUser(Main.this, user);
							
							// save token
							Api.saveToken(Main.this, jsonObject.optString("token"), jsonObject.optString("token_secret"));

							// Runs only after both the user and token are saved.
							finish(); // close this screen
						}
					}
				}

				@Override
				public void onUserApiCanceled() {
					// A cancel hides the loader and saves nothing.
					loading.setVisibility(View.INVISIBLE);
					
					Logger.log("onCanceled");
				}
			};
			
			UserApi.login(this, strEmail, strPassword, userApiListener);
		}
		
	}

	private void register() {
		User.logout(this);
		
		TextView txtEmail = findViewById(R.id.main_email);
		TextView txtPassword = findViewById(R.id.main_password);
		
		String strEmail = txtEmail.getText().toString();
		String strPassword = txtPassword.getText().toString();
		
		if(strEmail.isEmpty() || strPassword.isEmpty()){
			SuperToast.create(this, getString(R.string.main_blank_fields), SuperToast.Duration.MEDIUM).show();
		}else if(!StringUtils.isValidEmail(strEmail)){
			SuperToast.create(this, getString(R.string.main_wrong_format), SuperToast.Duration.MEDIUM).show();
		}else{
			loading.setVisibility(View.VISIBLE);
			
			UserApi.UserApiListener userApiListener = new UserApi.UserApiListener() {
				@Override
				public void onUserApiCompleted(JSONObject jsonObject) {
					loading.setVisibility(View.INVISIBLE);
					
					// on success save user and token
					if (jsonObject != null) {
						String error = jsonObject.optString("error_text") ;
						if (!error.isEmpty()) {
							// Registration failures show the same login-failed message.
							error = getString(R.string.main_login_failed);
							SuperToast.create(Main.this, error,
									SuperToast.Duration.MEDIUM)
									.show();
						} else {
							Logger.log("onCompleted: " + jsonObject.optJSONObject("user"));

							// save user
							JSONObject user = jsonObject.optJSONObject("user");
							User.setUser(Main.this, user);
							
							// save token
							Api.saveToken(Main.this, jsonObject.optString("token"), jsonObject.optString("token_secret"));

							finish(); // close this screen
						}
					}
				}

				@Override
				public void onUserApiCanceled() {
					loading.setVisibility(View.INVISIBLE);
					
					Logger.log("onCanceled");
				}
			};
			
			// From here the flow matches login exactly.
			UserApi.register(this, strEmail, strPassword, userApiListener);
		}
	}

}
