/*
 * Drives an ExpandableListView of support questions. Each group is a string key into replyMap, and
 * that key's list holds alternating time and message entries, two per child row. nids and
 * replyStatuses run parallel to groupList by group index, giving the service id used in the reply
 * URL and whether the question is already answered. Pressing a child's reply button opens a text
 * dialog, reads the saved login credentials, signs the request with md5Hex and POSTs the reply.
 * The server's answer, or an error, is then shown in a second dialog.
 */
package com.dordetor.softstarsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

// 問題回覆列表卡格
public final class ReplyListAdapter extends BaseExpandableListAdapter {
	private Map<String, List<String>> replyMap;
	private List<String> groupList;
	Activity activity;
	List<String> nids;
	List<String> replyStatuses;
	String gameId;
	String serverId;
	String baseUrl;
	/**
	 * Read once per adapter; it picks the test or production base URL for every reply sent from
	 * this instance.
	 */
	boolean testMode = AnalyticsApplication.isDebug();

	public ReplyListAdapter(Activity activity, List<String> groupList,
			Map<String, List<String>> replyMap, List<String> nids,
			String gameId, String serverId, List<String> replyStatuses) {
		super();

		this.activity = activity;
		this.replyMap = replyMap;
		this.groupList = groupList;
		this.nids = nids;
		this.gameId = gameId;
		this.serverId = serverId;
		this.replyStatuses = replyStatuses;
	}

	/**
	 * Hashes the string's bytes in the platform default charset and returns the 16-byte digest as
	 * 32 lowercase hex characters. Any exception yields an empty string, which is then sent as the
	 * sign value.
	 */
	static final String md5Hex(String source) {
		try {
			MessageDigest md = MessageDigest.getInstance("md5");
			md.update(source.getBytes());
			byte[] digest = md.digest();
			StringBuilder sb = new StringBuilder();
			for (int j = 0; j < digest.length; j++) {
				sb.append(String.format("%02X", digest[j]));
			}

			return sb.toString().toLowerCase();
		} catch (Exception ex) {

		}
		return "";
	}

	// 取得子物件的資料
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// 傳回子物件
		return replyMap.get(groupList.get(groupPosition)).get(childPosition);
	}

	// 傳回子物件的ID
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	// 建立顯示子物件的View物件
	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();

		if (convertView == null) {
			convertView = inflater.inflate(ResourceHelper.getResourceId(activity, "layout", "sdk_child_item"), null);
		}

		// 顯示物件名稱
		TextView textLaptop = (TextView) convertView
				.findViewById(ResourceHelper.getResourceId(activity, "id", "laptop"));
		TextView textTimeShow = (TextView) convertView
				.findViewById(ResourceHelper.getResourceId(activity, "id", "timeShow"));

		textTimeShow.setText("");
		textLaptop.setText("");

		final Button button = (Button) convertView
				.findViewById(ResourceHelper.getResourceId(activity, "id", "btnReply"));
		// A fresh listener replaces the previous one on every bind, so the captured groupPosition
		// always matches the row currently shown even when the view is recycled.
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A status of 1 marks the question as answered, and the press is ignored.
				// Integer.valueOf throws if the status string is not numeric.
				if (Integer.valueOf(replyStatuses.get(groupPosition))==1)
					return;

				final EditText input = new EditText(activity);
				new AlertDialog.Builder(activity)
						.setTitle("回覆問題")
						.setMessage("問題回報")
						.setView(input)
						.setPositiveButton("OK",
								new android.content.DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										String content = input.getText()
												.toString();

										// Credentials default to the keys suffixed _0. LoginType 4
										// switches to the unsuffixed keys and 7 to the _7 keys,
										// and any other type keeps the _0 values. Missing keys
										// read as empty strings.
										SharedPreferences sp = activity
												.getSharedPreferences(
														"Preference",
														Context.MODE_PRIVATE);
										String accountUid = sp.getString(
												"Uid_0", "");
										String accountId = sp.getString(
												"AccID_0", "");
										String token = sp.getString("Token_0",
												"");

										int type = sp.getInt(
												"LoginType", 0);
										if (type == 4) {
											accountUid = sp.getString("Uid", "");
											accountId = sp.getString(
													"AccID", "");
											token = sp.getString("Token",
													"");
										} else if (type == 7) {
											accountUid = sp.getString("Uid_7", "");
											accountId = sp.getString("AccID_7", "");
											token = sp.getString("Token_7", "");
										}

										String timecall = String
												.valueOf(System.currentTimeMillis() / 1000L);
										String encodedAccountId = URLEncoder.encode(accountId);

										// The signed string joins, in this order, the URL-encoded
										// account id, uid, sign key, timecall in whole seconds and
										// token. The body carries the same encoded id and timecall
										// values.
										String rawData = encodedAccountId + accountUid
												+ "YOUR_SERVICE_SIGN_KEY"
												+ timecall + token;
										String sign = md5Hex(rawData);

										// 服務類別
										final String nid = nids
												.get(groupPosition);

										if (testMode) {
											baseUrl = "https://test-api.sdk.example/auth_sdk/service_new/";
										} else {
											baseUrl = "https://api.sdk.example/auth_sdk/service_new/";
										}

										// The group's nid becomes the last path segment: nid "17"
										// posts to the chosen base URL followed by "17/".
										String url = baseUrl + nid + "/";

										Ion.with(activity)
												.load("POST", url)
												.setBodyParameter("AccID", encodedAccountId)
												.setBodyParameter("Uid",
														accountUid)
												.setBodyParameter("Token", token)
												.setBodyParameter("timecall",
														timecall)
												.setBodyParameter("GameID",
														gameId)
												.setBodyParameter("ServerID",
														serverId)
												.setBodyParameter("Content",
														content)
												.setBodyParameter("sign", sign)
												.asString()
												.setCallback(
														new FutureCallback<String>() {
															@Override
															public void onCompleted(
																	Exception e,
																	String result) {
																// The exception argument is not checked. A null or
																// non-JSON result, or a reply lacking auth or desc,
																// throws here and shows the generic error dialog.
																// auth only has to be present, and desc is shown
																// whatever it holds.
																try {
																	JSONObject json = new JSONObject(
																			result);
																	json.getString("auth");
																	String desc = json
																			.getString("desc");

																	AlertDialog.Builder builder = new AlertDialog.Builder(
																			activity);
																	builder.setTitle("客服回報");
																	builder.setMessage(desc);
																	builder.setNeutralButton(
																			"OK",
																			new DialogInterface.OnClickListener() {
																				@Override
																				public void onClick(
																						DialogInterface dialog,
																						int which) {

																				}
																			});
																	builder.show();
																} catch (Exception ex) {
																	AlertDialog.Builder builder = new AlertDialog.Builder(
																			activity);
																	builder.setTitle("客服回報");
																	builder.setMessage("錯誤:送出回覆出現錯誤");
																	builder.setNeutralButton("OK", null);
																	builder.show();
																}
															}
														});
									}
								})
						.setNegativeButton("Cancel",
								new android.content.DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).show();
			}
		});

		// The button shows only on a group's last child, index size/2 - 1, and child 0 is also
		// excluded when the list has more than two entries. With six entries (three children) only
		// child 2 qualifies; with two entries the single child 0 does.
		if ((childPosition == 0 && replyMap.get(groupList.get(groupPosition))
				.size() > 2)
				|| (childPosition != replyMap.get(groupList.get(groupPosition))
						.size() / 2 - 1)) {
			button.setVisibility(View.INVISIBLE);
		} else {
			// Answered questions still show the button, labelled as already replied, but its click
			// handler returns at once.
			if (Integer.valueOf(replyStatuses.get(groupPosition)) == 1) {
				button.setVisibility(View.VISIBLE);
				button.setText("已經回覆");
			} else{				
				if ((childPosition*2+1)%2 == 1)
				 button.setVisibility(View.VISIBLE);
				button.setText("繼續回覆");
			}
		}

		// With an even-length list, child i shows entry 2i as its time and entry 2i+1 as its
		// message. For [t0, m0, t1, m1], child 1 shows t1 and m1.
		if (replyMap.get(groupList.get(groupPosition)).size() % 2 == 0) {
			textTimeShow.setText("時間 : "
					+ getChild(groupPosition, childPosition * 2));
			textLaptop
					.setText((String) getChild(groupPosition,
							childPosition * 2 + 1));
		} else {
			textTimeShow.setText("時間 : "
					+ getChild(groupPosition, childPosition - 1));
			textLaptop.setText((String) getChild(groupPosition, childPosition));
		}
		textTimeShow.setTextColor(Color.BLACK);
		textLaptop.setTextColor(Color.BLACK);

		// 傳回其物件
		return convertView;
	}

	// 取得子物件的數量
	@Override
	public int getChildrenCount(int groupPosition) {
		// Two entries make one child, so a five-entry list yields two children and the last entry
		// never forms its own row.
		return replyMap.get(groupList.get(groupPosition)).size() / 2;
	}

	// 傳回群組物件
	@Override
	public Object getGroup(int groupPosition) {
		return groupList.get(groupPosition);
	}

	// 取得群組的數量
	@Override
	public int getGroupCount() {
		return groupList.size();
	}

	// 傳回群組ID，方法內實作傳回group參數即可
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	// 建立顯示群組的View物件
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// The group row shows the key itself, the same string used to look up that group's entries
		// in replyMap.
		String group = (String) getGroup(groupPosition);

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(ResourceHelper.getResourceId(activity, "layout", "sdk_group_item"), null);
		}

		// 顯示群組名稱
		TextView textLaptop = (TextView) convertView
				.findViewById(ResourceHelper.getResourceId(activity, "id", "laptop"));
		textLaptop.setTypeface(null, Typeface.BOLD);
		textLaptop.setTextColor(Color.BLACK);
		textLaptop.setText(group);

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
