/*
 * Shows one whisper as a list header with its responses beneath, and lets the user like, share or
 * delete the whisper, reply to it, and copy or delete a response. The whisper id arrives as the
 * WHISPER_ID intent extra: onCreate takes the copy Timeline holds, and onResume calls loadMore
 * while no responses are shown, which fetches the whisper and its responses and redraws the header
 * and the adapter. The responses list and mapResponses, keyed by responseId, are kept in step by
 * loadMore, reply and the response delete listener. Liking, sharing and replying first check
 * User.getUser and otherwise offer to open Main. A confirmed whisper delete returns RESULT_OK with
 * the action and id to the caller and then finishes.
 */
package com.pribebex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.SuperToast;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pribebex.android.api.TimelineApi;
import com.pribebex.android.data.Timeline;
import com.pribebex.android.data.User;
import com.pribebex.android.data.Whisper;
import com.pribebex.android.utils.KeyboardUtils;
import com.pribebex.android.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Response extends Activity implements View.OnClickListener {
	
	/**
	 * The whisper shown in the header; updateHeaderView does nothing while it is null, and
	 * loadMore replaces it with the fetched copy.
	 */
	private Whisper whisper;
	/**
	 * Responses in display order; the adapter reads rows by index from this list, so each add or
	 * remove is followed by notifyDataSetChanged.
	 */
	private List<Whisper> responses;
	/**
	 * The same responses keyed by responseId, so the delete listener can find the entry a server
	 * answer names without scanning by id.
	 */
	private Map<String, Whisper> mapResponses;
	private View header;
	private PullToRefreshListView refreshView;
	private ResponseAdapter adapter;
	private ProgressBar progress;
	
	private EditText editText;
	private ImageButton reply;
	
	/**
	 * Intent extra key for the whisper id; loadMore and reply read it from the intent again rather
	 * than from whisper, so they work even while whisper is null.
	 */
	public static final String WHISPER_ID = "com.secretpirate.android.response.whisper.id";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.response);
		
		progress = findViewById(R.id.response_progress);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		editText = findViewById(R.id.response_reply_text);
		reply = findViewById(R.id.response_reply_send);
		reply.setOnClickListener(this);
		
		Intent intent = getIntent();
		String id = intent.getStringExtra(WHISPER_ID);
		if (id != null)
			whisper = Timeline.getWhisper(id);
		else
			finish();
		
		// Created before the list is wired up, so the adapter and onResume's size check always
		// have a list to read.
		responses = new ArrayList<Whisper>();
		mapResponses = new HashMap<String, Whisper>();
		
		// A whisper this device hasn't cached yet (opened from a notification) comes with loadMore.
		Logger.log(id + ": " + (whisper != null ? whisper.content : ""));
		
		refreshView = findViewById(R.id.response_list);
		// Pulling down refetches the whole thread through loadMore, whose listener also ends the
		// refresh animation.
		refreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				loadMore();
			}
			
		});
		
		ListView listView = refreshView.getRefreshableView();
		
		LayoutInflater mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The header reuses the timeline row layout, inflated without a parent so addHeaderView
		// can attach it.
		header = mInflater.inflate(R.layout.main_timeline_cell, null);
		listView.addHeaderView(header);
		updateHeaderView();
		
		adapter = new ResponseAdapter();
		listView.setAdapter(adapter);
		// The same adapter handles long presses, finding each row's response through the view tag.
		listView.setOnItemLongClickListener(adapter);
	}

	@Override
	public void onClick(View v) {
		// The header's like, delete and share buttons and the send button all route here and are
		// told apart by view id.
		switch (v.getId()) {
		case R.id.main_timeline_cell_like:
			if (User.getUser(this) == null) {
				login();
				break;
			}
			// The result goes to timelineApiListener, which acts only on delete, so a like or
			// unlike result never changes the count and flag back.
			like(this, whisper, timelineApiListener);
			// Redraws at once so the count and selected state that like changed locally show
			// before the server answers.
			updateHeaderView();
			break;
		case R.id.main_timeline_cell_delete:
			AlertDialog.Builder delDialog = new AlertDialog.Builder(this);    
			delDialog.setMessage(getString(R.string.response_delete_confirm));  

			delDialog.setPositiveButton(getString(R.string.response_delete_yes), new DialogInterface.OnClickListener() {  
				@Override  
				public void onClick(DialogInterface dialog, int which) {	
					dialog.dismiss();
					// Sends an empty response id, unlike the per-response delete in the adapter;
					// the answer goes to timelineApiListener, which hides the progress bar and
					// finishes.
					TimelineApi.deleteWhisper(Response.this, whisper.whisperId, "", timelineApiListener);
					progress.setVisibility(View.VISIBLE);
				}  
			});  

			delDialog.setNegativeButton(getString(R.string.response_delete_no), new DialogInterface.OnClickListener() {  
				@Override  
				public void onClick(DialogInterface dialog, int which) {  
					dialog.dismiss();
				}  
			});  

			delDialog.create().show();
			break;
		case R.id.main_timeline_cell_share:
			if (User.getUser(this) == null) {
				login();
				break;
			}
			share(this, whisper);
			
			// Google Analytics
			Tracker tracker = ((SecretPirateApp) getApplication()).getTracker();
			tracker.send(new HitBuilders.EventBuilder()
			.setCategory("event")
			.setAction("Share a whisper")
			.build());
			break;
		case R.id.response_reply_send:
			if (User.getUser(this) == null) {
				login();
				break;
			}
			reply();
			break;
		default:
			break;
		}
	}
	
	private void reply() {
		// The keyboard is hidden even for blank input; text that trims to nothing sends no request
		// and logs no event.
		KeyboardUtils.hideKeyboard(this, editText);
		
		String content = editText.getText().toString().trim();
		if (! content.isEmpty()) {
			TimelineApi.TimelineApiListener replyApiListener = new TimelineApi.TimelineApiListener() {

				@Override
				public void onTimelineApiCompleted(JSONObject apiResult) {
					if (apiResult != null) {
						Logger.log(apiResult.toString());
						// optString gives an empty string for a missing key, so an absent or empty
						// error_text counts as success.
						if (apiResult.optString("error_text").equalsIgnoreCase("")) {
							// Cleared only on success, so the typed text stays in the box if the
							// reply fails.
							editText.setText(""); // clear the EditText
							// The new reply is appended at the end and keyed in the map without
							// refetching the thread.
							Whisper response = Whisper.parse(Response.this, apiResult);
							responses.add(response);
							mapResponses.put(response.responseId, response);
							adapter.notifyDataSetChanged();
						}
					}
				}

				@Override
				public void onTimelineApiCanceled() {
				}
			};
			TimelineApi.replyWhisper(this, getIntent().getStringExtra(WHISPER_ID), content, replyApiListener);
			
			// Google Analytics
			Tracker tracker = ((SecretPirateApp) getApplication()).getTracker();
			tracker.send(new HitBuilders.EventBuilder()
			.setCategory("event")
			.setAction("Reply a whisper")
			.build());
		}
	}
	
	/**
	 * Likes or unlikes the whisper. Count and flag change locally before the request is sent.
	 * The timeline's rows use this too.
	 */
	static void like(Context context, Whisper whisper, TimelineApi.TimelineApiListener listener) {
		// Example: favoriteCount 5 and not liked becomes 6 and liked, then the like request is
		// sent; a second call brings it back to 5 and unliked and sends unlike.
		if (whisper.isLiked) {
			whisper.favoriteCount--;
			whisper.isLiked = false;
			TimelineApi.unlikeWhisper(context, whisper.whisperId, listener);
		} else {
			whisper.favoriteCount++;
			whisper.isLiked = true;
			TimelineApi.likeWhisper(context, whisper.whisperId, listener);
		}
	}
	
	/**
	 * Offers the whisper's text and link to other apps. The timeline's rows use this too.
	 */
	static void share(Activity activity, Whisper whisper) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		// The shared text is the content, one space, then the url.
		sendIntent.putExtra(Intent.EXTRA_TEXT, whisper.content + " " + whisper.url);
		sendIntent.setType("text/plain");
		activity.startActivity(Intent.createChooser(sendIntent, activity.getResources().getText(R.string.timeline_share_to)));
	}
	
	/**
	 * Yes starts Main without finishing this activity, so Back returns here; No only closes the
	 * dialog.
	 */
	private void login() {
		AlertDialog.Builder loginDialog = new AlertDialog.Builder(this);    
		loginDialog.setMessage(getString(R.string.response_login_confirm));  

		loginDialog.setPositiveButton(getString(R.string.response_login_yes), new DialogInterface.OnClickListener() {  
			@Override  
			public void onClick(DialogInterface dialog, int which) {	
				Intent intent = new Intent();
				intent.setClass(Response.this, Main.class);
				startActivity(intent);
			}  
		});  

		loginDialog.setNegativeButton(getString(R.string.response_login_no), new DialogInterface.OnClickListener() {  
			@Override  
			public void onClick(DialogInterface dialog, int which) {  
			}  
		});  

		loginDialog.create().show();
	}
	
	/**
	 * Fills the header from whisper and wires its like, delete and share buttons to onClick; the
	 * comment button only shows the response count. It runs again after each like and each load,
	 * and only sets state on existing views.
	 */
	private void updateHeaderView() {
		if (whisper != null) {
			ImageButton delete = header.findViewById(R.id.main_timeline_cell_delete);
			// INVISIBLE rather than GONE keeps the row laid out the same whether or not the
			// whisper is the user's own.
			delete.setVisibility(whisper.myWhisper ? View.VISIBLE : View.INVISIBLE);
			delete.setOnClickListener(this);
			
			TextView mContent = header.findViewById(R.id.main_timeline_cell_content);
			// No ellipsis and up to 30 lines, so long text is shown nearly whole in this header.
			mContent.setEllipsize(null);
			mContent.setMaxLines(30);
			
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// Sizes are dp scaled by screen density; at density 2.0 the 76 dp minimum height is
			// 152 px and the 18 dp side margin is 36 px.
			int maxWidth = (int) (260 * metrics.density);
			int minHeight = (int) (76 * metrics.density);
			mContent.setMinHeight(minHeight);
			
			// New params replace those from the inflated layout: full width, wrapped height,
			// centred, with margins on both sides.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			int margin = (int) (18 * metrics.density);
			params.setMargins(margin, 0, margin, 0);
			mContent.setLayoutParams(params);
			
			Button mLike = header.findViewById(R.id.main_timeline_cell_like);
			mLike.setOnClickListener(this);
			Button mReply = header.findViewById(R.id.main_timeline_cell_comment);
			ImageButton mShare = header.findViewById(R.id.main_timeline_cell_share);
			mShare.setOnClickListener(this);
			
			mContent.setText(whisper.getSpannableContent(this));
			mLike.setText(String.valueOf(whisper.favoriteCount));
			mReply.setText(String.valueOf(whisper.responseCount));
			// The selected state draws the button as liked or not, following isLiked.
			mLike.setSelected(whisper.isLiked);
		}
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        
        // Google Analytics
        Tracker tracker = ((SecretPirateApp) getApplication()).getTracker();
		tracker.setScreenName("Response");
		tracker.send(new HitBuilders.AppViewBuilder().build());
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Checked on every resume, so after a visit to Main the reply box follows the current
		// login state.
		boolean isLoggedIn = User.getUser(this) != null;
		editText.setEnabled(isLoggedIn);
		if (! isLoggedIn)
			editText.setHint(getString(R.string.response_login_confirm));
		
		// Loads only while no responses are held, so coming back does not refetch a filled thread;
		// a whisper with no responses is fetched again on each resume.
		if (responses.size() == 0) {
			progress.setVisibility(View.VISIBLE);
			loadMore();
		}
	}

	/**
	 * Fetches the whisper and its full response list by the intent's id and replaces what is
	 * shown, both on first display and on pull to refresh.
	 */
	private void loadMore() {
		TimelineApi.TimelineApiListener mListener = new TimelineApi.TimelineApiListener() {

			@Override
			public void onTimelineApiCompleted(JSONObject apiResult) {
				// Both indicators are cleared before the result is checked, so a failed or null
				// answer does not leave them spinning.
				progress.setVisibility(View.INVISIBLE);
				refreshView.onRefreshComplete();
				if (apiResult != null) {
					Logger.log(apiResult.toString());
					if (apiResult.optString("error_text").equalsIgnoreCase("")) {
						whisper = Whisper.parse(Response.this, apiResult.optJSONObject("whisper"));
						Timeline.putWhisper(Response.this, whisper);
						JSONArray jsonResponses = apiResult.optJSONArray("responses");
						// Old entries are dropped so a refresh replaces the thread instead of
						// adding duplicates to the list and the map.
						responses.clear();
						mapResponses.clear();
						adapter.notifyDataSetChanged();
						for (int i = 0; i < jsonResponses.length(); i++) {
							Whisper response = Whisper.parse(Response.this, jsonResponses.optJSONObject(i));
							responses.add(response);
							mapResponses.put(response.responseId, response);
						}
						// The header is redrawn from the freshly parsed whisper, updating its
						// counts and liked state.
						updateHeaderView();
						adapter.notifyDataSetChanged();
					}
				}
			}

			@Override
			public void onTimelineApiCanceled() {
				progress.setVisibility(View.INVISIBLE);
				refreshView.onRefreshComplete();
			}
		};
		TimelineApi.getWhisper(Response.this, getIntent().getStringExtra(WHISPER_ID), mListener);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean res = true;
	    // The action bar's up button just closes this screen.
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            break;
	        default:
	            res = super.onOptionsItemSelected(item);
	            break;
	    }
	    return res;
	} 
	
	/**
	 * Draws each response from the outer list and, on a long press, offers copy and, for the
	 * user's own responses, delete.
	 */
	private class ResponseAdapter extends BaseAdapter implements AdapterView.OnItemLongClickListener {
		
		private LayoutInflater inflater;
		
		public ResponseAdapter() {
			inflater = LayoutInflater.from(Response.this);
		}

		@Override
		public int getCount() {
			return responses.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, as rows carry no stable id here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused and only its contents reset below.
			if (convertView == null)
				convertView = inflater.inflate(R.layout.response_cell, parent, false);
			
			Whisper response = responses.get(position);
			View front = convertView.findViewById(R.id.front);
			TextView mName = convertView.findViewById(R.id.response_cell_name);
			TextView mContent = convertView.findViewById(R.id.response_cell_content);
			TextView mDate = convertView.findViewById(R.id.response_cell_date);
			// Rows alternate colours: position 0 light grey, 1 white, 2 grey, and so on.
			front.setBackgroundColor(position % 2 == 1 ? 
					Color.WHITE : Color.parseColor("#e6e6e6"));
			if (response != null) {
				mName.setText(response.handle);
				mContent.setText(response.content);
				mDate.setText(response.strPosted);
			} else {
				mContent.setText("");
				mDate.setText("");
			}
			// The tag carries the Whisper to onItemLongClick, which reads it instead of using the
			// position.
			convertView.setTag(response);
			return convertView;
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			boolean isPopup = false;
			// The header view has no tag set here, so pressing it finds null and shows no menu.
			final Whisper response = (Whisper) view.getTag();
			if (response != null) {
				isPopup = true;
				
				// Menu order matters: index 0 is always copy and index 1 delete, offered only for
				// the user's own responses, matching the switch below.
				String[] items = new String[]{getString(R.string.response_copy_content)};
				if(response.myResponse)
				{
					items = new String[]{getString(R.string.response_copy_content), getString(R.string.response_delete)};
				}
				
				new AlertDialog.Builder(Response.this)
				.setItems(items, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
						case 0:
							onCopyClick(response);
							break;
						case 1:
							onDeleteClick(response);
							break;
						default:
							break;
						}
					}
				}).show();
			}

			// False leaves the long press unconsumed when no menu was shown.
			return isPopup;
		}
		
		private void onCopyClick(Whisper response) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("label", response.content);
			clipboard.setPrimaryClip(clip);
			SuperToast.create(Response.this, getString(R.string.response_content_copied), SuperToast.Duration.MEDIUM).show();
		}
		
		public void onDeleteClick(final Whisper response){
			AlertDialog.Builder delDialog = new AlertDialog.Builder(Response.this);    
			delDialog.setMessage(getString(R.string.response_delete_confirm));  
			delDialog.setPositiveButton(getString(R.string.response_delete_yes), new DialogInterface.OnClickListener() {  
				@Override  
				public void onClick(DialogInterface dialog, int which) {	
					dialog.dismiss();
					// Sends the whisper id together with the response id; the answer goes to
					// deleteApiListener.
					TimelineApi.deleteWhisper(Response.this, whisper.whisperId, response.responseId, deleteApiListener);
				}  
			});  

			delDialog.setNegativeButton(getString(R.string.response_delete_no), new DialogInterface.OnClickListener() {  
				@Override  
				public void onClick(DialogInterface dialog, int which) {  
					dialog.dismiss();
				}  
			});  

			delDialog.create().show();
		}
		
		private TimelineApi.TimelineApiListener deleteApiListener = new TimelineApi.TimelineApiListener() {

			@Override
			public void onTimelineApiCompleted(JSONObject apiResult) {
				if (apiResult != null) {
					Logger.log(apiResult.toString());
					// Only an ok success_text counts; something is removed only when plurk_id
					// matches this whisper, the response id is still in the map and the action is
					// delete.
					if (apiResult.optString("success_text").equalsIgnoreCase("ok")) {
						String action = apiResult.optString("action");
						String whisperId = apiResult.optString("plurk_id");
						String responseId = apiResult.optString("response_id");
						Whisper response = mapResponses.get(responseId);
	    				if (whisperId.equalsIgnoreCase(whisper.whisperId)) {
	    					if (response != null) {
	    						if (action.equalsIgnoreCase("delete")) {
	    							mapResponses.remove(responseId);
	    							// By identity: Whisper.equals compares whisperId, which all responses
	    							// share.
	    							for (int i = 0; i < responses.size(); i++) {
	    								if (responses.get(i) == response) {
	    									responses.remove(i);
	    									break;
	    								}
	    							}
	    						}
	    					}
	    				}
	    				// The list is redrawn on any ok answer, even when nothing was removed.
	    				notifyDataSetChanged();
					}
				}
			}

			@Override
			public void onTimelineApiCanceled() {
			}
		};
		
	}
	
	/**
	 * Receives the answers to like, unlike and whisper delete; only a successful delete acts,
	 * hiding progress, returning the deleted id and closing.
	 */
	private TimelineApi.TimelineApiListener timelineApiListener = new TimelineApi.TimelineApiListener() {

		@Override
		public void onTimelineApiCompleted(JSONObject apiResult) {
			if (apiResult != null) {
				Logger.log(apiResult.toString());
				if (apiResult.optString("success_text").equalsIgnoreCase("ok")) {
					String action = apiResult.optString("action");
					if (action.equalsIgnoreCase("delete")) {
						progress.setVisibility(View.INVISIBLE);
						Intent i = new Intent();
						Bundle b = new Bundle();
						b.putString("action", "delete");
						b.putString("whisper_id", whisper.whisperId);
						i.putExtras(b);
						
						// The caller gets action delete and whisper_id in the result extras.
						Response.this.setResult(RESULT_OK, i);
						finish();
					}
					
				}
			}
		}

		@Override
		public void onTimelineApiCanceled() {
		}
		
	};
	
}
