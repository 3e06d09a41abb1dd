/*
 * Runs the screen where the user writes a whisper, optionally inserts emoticons from a grid, and
 * posts it through TimelineApi along with the latest known location. The keyboard and the emoticon
 * grid are toggled so that a button press leaves at most one of them open, and two flags track
 * which one is open. The location client connects in onResume, asks for high-accuracy updates once
 * connected, and disconnects in onPause. Each update overwrites currentLocation, which post()
 * reads. A successful post hands the server's JSON back to the calling activity as the result and
 * closes the screen.
 */
package com.pribebex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.pribebex.android.api.TimelineApi;
import com.pribebex.android.utils.KeyboardUtils;
import com.pribebex.android.utils.Logger;

import org.json.JSONObject;

public class Compose extends Activity implements
		View.OnClickListener,
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener,
		LocationListener {
	
	private EditText editText;
	private View progress;
	private GridView emoticonSelector;
	private ImageButton keyboard;
	private ImageButton emoticon;
	private LocationClient locationClient;
	/**
	 * Stays null until the first location update arrives, and post() then sends empty latitude and
	 * longitude strings; after onPause it keeps the last fix.
	 */
	private Location	currentLocation;
	/**
	 * These flags record what this class last asked for, not what the input method actually shows;
	 * the keyboard flag starts true, so the first keyboard-button tap hides it.
	 */
	private boolean isEmoticonSelectorShowing = false;
	private boolean isKeyboardShowing = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compose);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		keyboard = findViewById(R.id.compose_keyboard);
		keyboard.setOnClickListener(this);
		emoticon = findViewById(R.id.compose_emoticon);
		emoticon.setOnClickListener(this);
		
		editText = findViewById(R.id.compose_text);
		// Returns false so the EditText still handles the touch itself (focus, cursor, keyboard);
		// the listener only closes the grid and records that the keyboard is up.
		editText.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (isEmoticonSelectorShowing) {
					hideEmoticonSelector();
				}
				isKeyboardShowing = true;
				return false;
			}
		});
		
		progress = findViewById(R.id.compose_progress);
		
		emoticonSelector = findViewById(R.id.compose_emoticons);
		// The same adapter feeds the grid's cells and handles taps on them, and it writes chosen
		// emoticons straight into editText.
		EmoticonAdapter adapter = new EmoticonAdapter(this, editText);
		emoticonSelector.setAdapter(adapter);
		emoticonSelector.setOnItemClickListener(adapter);
		
		// Without Play services the client stays null, so onResume and onPause skip it and every
		// post goes out without coordinates.
		if (servicesConnected()) {
			locationClient = new LocationClient(this, this, this);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.compose_keyboard:
			// The grid is always closed first, so only the keyboard's state is toggled here.
			hideEmoticonSelector();
			if (isKeyboardShowing) {
				hideKeyboard();
			} else {
				showKeyboard();
			}
			break;
		case R.id.compose_emoticon:
			// The keyboard is always hidden first, so opening the grid never leaves both on
			// screen.
			hideKeyboard();
			if (isEmoticonSelectorShowing) {
				hideEmoticonSelector();
			} else {
				showEmoticonSelector();
			}
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Set screen name.
	    Tracker t = ((SecretPirateApp) getApplication()).getTracker();
	    t.setScreenName("Compose");

	    // Send a screen view.
	    t.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (locationClient != null) {
			if (!locationClient.isConnected()) {
				// Connecting is asynchronous; updates are requested later, in onConnected.
				locationClient.connect();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (locationClient != null) {
			if (locationClient.isConnected()) {
				// Updates are removed before disconnecting, so no location callbacks arrive while
				// paused.
				locationClient.removeLocationUpdates(this);
				locationClient.disconnect();
			}
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		LocationRequest request = LocationRequest.create();
		// Asks for a fix about every 5000 ms, but accepts one as often as every 1000 ms when other
		// apps request faster updates.
		request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		request.setInterval(5000l);
		request.setFastestInterval(1000l);
		locationClient.requestLocationUpdates(request, this);
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onLocationChanged(Location location) {
		// Null locations are ignored, so a previous fix is never cleared.
		if (location != null) {
			Logger.log(location.getLatitude() + " / " + location.getLongitude());
			currentLocation = location;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.compose, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			res = true;
			break;
		case R.id.compose_post:
			post();
			res = true;
			break;
		default:
			res = super.onOptionsItemSelected(item);
		}
		return res;
	}
	
	/**
	 * Hides the keyboard, then sends the text with the current coordinates; the listener ends the
	 * progress display and finishes the activity only on success.
	 */
	private void post() {
		KeyboardUtils.hideKeyboard(this, editText);
		
		String content = editText.getText().toString();
		// Empty text sends nothing, shows no progress and logs no event; nor does a tap while a post
		// is in flight.
		if (content.length() > 0 && progress.getVisibility() != View.VISIBLE) {
			progress.setVisibility(View.VISIBLE);
			TimelineApi.TimelineApiListener timelineApiListener = new TimelineApi.TimelineApiListener() {
				
				@Override
				public void onTimelineApiCompleted(JSONObject jsonObject) {
					// Progress is hidden on every completion, so the post button works again after
					// a failed attempt.
					progress.setVisibility(View.INVISIBLE);
					if (jsonObject != null) {
						Logger.log(jsonObject.toString());
						String errorText = jsonObject.optString("error_text");
						// optString gives an empty string when error_text is absent, so a response
						// without that key counts as success; on an error or a null response the
						// screen stays open with the text intact.
						if (errorText.isEmpty()) {
							Intent result = new Intent();
							Bundle data = new Bundle();
							// The caller gets RESULT_OK with action "add" and the whole server
							// JSON under "whisper".
							data.putString("action", "add");
							data.putString("whisper", jsonObject.toString());
							result.putExtras(data);
							Compose.this.setResult(RESULT_OK, result);
							Compose.this.finish();
						}
					}
				}
				
				@Override
				public void onTimelineApiCanceled() {
					progress.setVisibility(View.INVISIBLE);
				}
			};
			
			// Empty strings, not absent values, are sent when no fix has arrived yet.
			String latitude = "";
			String longitude = "";
			if (currentLocation != null) {
				latitude = String.valueOf(currentLocation.getLatitude());
				longitude = String.valueOf(currentLocation.getLongitude());
			}
			
			TimelineApi.addWhisper(
					this, 
					content, 
					latitude, 
					longitude,
					timelineApiListener);
			
			// Send event
			Tracker t = ((SecretPirateApp) getApplication()).getTracker();
			// The event is logged as soon as the request starts, whether or not it later succeeds.
			t.send(new HitBuilders.EventBuilder()
				.setCategory("event")
				.setAction("Send a new whisper")
				.build());
		}
	}
	
	private boolean servicesConnected() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		
		if (resultCode == ConnectionResult.SUCCESS) {
			return true;
		} else {
			// Only the failure code is logged; onCreate then simply goes without a location
			// client.
			Logger.log(resultCode + "");
			return false;
		}
	}
	
	private void showKeyboard() {
		isKeyboardShowing = true;
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		// The cursor stays visible in both keyboard states, so the insertion point can be seen
		// while the emoticon grid is open.
		editText.setCursorVisible(true);
	}
	
	private void hideKeyboard() {
		isKeyboardShowing = false;
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		editText.setCursorVisible(true);
	}
	
	/**
	 * Returns the default display's width and height in pixels, as reported by Display.getSize.
	 */
	private Point getScreenSize() {
		Point size = new Point();
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		d.getSize(size);
		return size;
	}
	
	private void showEmoticonSelector() {
		isEmoticonSelectorShowing = true;
		int screenHeight = getScreenSize().y;
		// The grid takes a third of the screen height, truncated; for example, a 1920 px screen
		// gives (int) 633.6 = 633 px.
		int selectorHeight = (int) (screenHeight * 0.33);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				selectorHeight
				);
		// The bottom alignment has to be added again because new LayoutParams replace the grid's
		// old rules.
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		emoticonSelector.setLayoutParams(params);
	}
	
	private void hideEmoticonSelector() {
		isEmoticonSelectorShowing = false;
		// The grid is hidden by giving it zero height instead of changing its visibility, so it
		// stays bottom-aligned in the layout and is ready to grow again.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				0
				);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		emoticonSelector.setLayoutParams(params);
	}
	
	/**
	 * Position indexes three parallel arrays: the text inserted, the 60-suffixed image shown in
	 * the grid, and the image drawn inline in the text. They must keep the same order, and the
	 * string array must have no more entries than the two drawable arrays, because getCount uses
	 * its length.
	 */
	private static class EmoticonAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		
		private Context context;
		private EditText editText;
		private String[] emoticons;
		private int[] emoResources;
		private int[] emoTxtResources;
		
		private void initEmoticons(Context context) {
			// The arrays are filled only by the constructor, so they are loaded once per adapter.
			if (emoticons == null || emoResources == null) {
				Resources res = context.getResources();
				emoticons = res.getStringArray(R.array.emoticon);
				emoResources = new int[] {
						R.drawable.emoticon_wink_60,
						R.drawable.emoticon_sick_60,
						R.drawable.emoticon_blush_60,
						R.drawable.emoticon_tongue_60,
						R.drawable.emoticon_surprised_60,
						R.drawable.emoticon_smile_60,
						R.drawable.emoticon_sad_60,
						R.drawable.emoticon_lol_60,
						R.drawable.emoticon_joyful_60,
						R.drawable.emoticon_woot_60,
						R.drawable.emoticon_angry_60,
						R.drawable.emoticon_grin_60,
						R.drawable.emoticon_crying_60,
						R.drawable.emoticon_kiss_60,
						R.drawable.emoticon_heart_60,
						R.drawable.emoticon_flower_60,
						R.drawable.emoticon_broken_heart_60,
						R.drawable.emoticon_cool_60,
						R.drawable.emoticon_coffee_60,
						R.drawable.emoticon_beer_60,
						R.drawable.emoticon_sleeping_60,
						R.drawable.emoticon_goal_60,
						R.drawable.emoticon_ninja_60,
				};
				
				emoTxtResources = new int[] {
						R.drawable.emoticon_wink,
						R.drawable.emoticon_sick,
						R.drawable.emoticon_blush,
						R.drawable.emoticon_tongue,
						R.drawable.emoticon_surprised,
						R.drawable.emoticon_smile,
						R.drawable.emoticon_sad,
						R.drawable.emoticon_lol,
						R.drawable.emoticon_joyful,
						R.drawable.emoticon_woot,
						R.drawable.emoticon_angry,
						R.drawable.emoticon_grin,
						R.drawable.emoticon_crying,
						R.drawable.emoticon_kiss,
						R.drawable.emoticon_heart,
						R.drawable.emoticon_flower,
						R.drawable.emoticon_broken_heart,
						R.drawable.emoticon_cool,
						R.drawable.emoticon_coffee,
						R.drawable.emoticon_beer,
						R.drawable.emoticon_sleeping,
						R.drawable.emoticon_goal,
						R.drawable.emoticon_ninja
				};
			}
		}
		
		public EmoticonAdapter(Context context, EditText editText) {
			this.context = context;
			this.editText = editText;
			initEmoticons(context);
		}
		
		@Override
		public int getCount() {
			return emoticons.length;
		}

		@Override
		public Object getItem(int position) { return null; }

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iView;
			// Recycled cells are reused as ImageViews, since this adapter only ever creates
			// ImageViews.
			if (convertView == null) {
				iView = new ImageView(context);
			} else {
				iView = (ImageView) convertView;
			}
			iView.setImageResource(emoResources[position]);
			return iView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String em = emoticons[position];
			
			// The inline bitmap is decoded again on every tap; nothing is cached.
			Bitmap emoTxtBmp = BitmapFactory.decodeResource(context.getResources(), emoTxtResources[position]);
			ImageSpan emoTxt = new ImageSpan(context, emoTxtBmp);
			SpannableStringBuilder ss = new SpannableStringBuilder();
			// Appending the existing Editable copies its spans too, so emoticons inserted earlier
			// keep their images when the text is replaced below.
			ss.append(editText.getText());
			// The lower end of the selection is used because a backward drag leaves start after
			// end; it is clamped to 0 because a missing selection reports -1. Example: on "hello"
			// with a selection from 4 back to 1, index is 1, so characters 1 to 4 are replaced,
			// and a 2-character emoticon text gives "h" + emoticon + "o".
			int index = Math.max(0, Math.min(editText.getSelectionStart(), editText.getSelectionEnd()));
			// Replaces the selected range, whichever way it was dragged, with the emoticon's text, or
			// inserts it at the cursor when nothing is selected (at the start without a cursor).
			ss.replace(index, Math.max(index, Math.max(editText.getSelectionStart(), editText.getSelectionEnd())), em);
			// The image covers exactly the inserted text, and the exclusive bounds stop text typed
			// at either edge from joining the span; in the example the span runs from 1 to 3.
			ss.setSpan(emoTxt, index, index + em.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			editText.setText(ss);
			// The cursor goes to just after the inserted emoticon (3 in the example), because
			// setText would otherwise reset it.
			editText.setSelection(index + em.length());
		}
		
	}

}
