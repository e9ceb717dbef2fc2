/*
 * Holds the shared state of a draggable floating icon and builds the popup menu the icon opens.
 * DragTouchListener and the tasks and listeners around it read and write the package-private
 * fields directly. The window manager and layout params place the icon, the home point and screen
 * size drive snapping, and menuPopup is the open menu. buildMenu inflates the menu layout by
 * resource name and fills a three-by-three button grid from preference flags. A timer task reports
 * popup visibility back through visibilityHandler.
 */
package com.dordetor.softstarsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class FloatingMenuView extends View {
	
	/**
	 * Ids given to the grid buttons that received each action. An id stays 0 when its flag is off,
	 * and buildMenu then skips wiring that button.
	 */
	private int accountButtonId;
	private int orderButtonId;
	private int serviceButtonId;
	private int fansButtonId;
	private int newsButtonId;
	private int rewardButtonId;
	private int hamiButtonId;
	
	private int otherGameButtonId;
	
	/**
	 * Read from preferences at click time and passed on as intent extras.
	 */
	private String gameId;
	private String serverId;
	private String characterName;
	
	private LinearLayout buttonGrid;
	
	private int menuLayoutId;

	public interface CloseServiceListener {
		void OnCloseService(boolean close_status);
	}

	Context context;
	CloseServiceListener closeListener;

	/**
	 * Private preferences file named "Preference". Its string flags decide which menu buttons
	 * appear, and its values fill the intent extras.
	 */
	SharedPreferences prefs;

	WindowManager windowManager;
	WindowManager.LayoutParams layoutParams;
	WindowManager.LayoutParams menuWindowParams;

	View floatingView;
	ImageView floatingIcon = null;
	View menuView;
	PopupWindow menuPopup;
	/**
	 * Where the icon sits while the menu is open, and the bound used to clamp startX and startY.
	 */
	int homeX;
	int homeY;
	/**
	 * Screen size in pixels. Half of each value picks the snap side, and the full value is used as
	 * the far edge coordinate.
	 */
	int screenWidth;
	int screenHeight;
	int startX;
	int startY;
	/**
	 * Set to 1 while a drag is under way and to 0 after a release that was not a tap; it controls
	 * when startX and startY are captured.
	 */
	int dragging = 0;
	/**
	 * Icon position at the last release, restored when the popup is dismissed.
	 */
	int savedX;
	int savedY;

	/**
	 * Pointer offset inside the icon at touch down. It is subtracted when placing the icon, so the
	 * icon keeps its offset from the finger.
	 */
	float touchOffsetX;
	float touchOffsetY;

	/**
	 * Whole-pixel raw pointer position at touch down; OutsideTouchListener moves the icon there
	 * when a touch lands outside the popup.
	 */
	int touchDownX;
	int touchDownY;

	/**
	 * Carries the pending edge-tuck task; removing its callbacks cancels the tuck.
	 */
	public Handler hideHandler;
	int menuSize;
	/**
	 * Both are cleared by stopTimers so that the next tap can create a new pair.
	 */
	Timer refreshTimer = null;
	TimerTask refreshTask = null;

	BadgeView badge;
	private BadgeView serviceBadge;

	/**
	 * A single listener bound to this view, so the down positions it records persist between
	 * events.
	 */
	View.OnTouchListener dragListener = new DragTouchListener(this);

	public FloatingMenuView(Context c, CloseServiceListener l) {
		super(c);
		context = c;
		closeListener = l;

		prefs = context.getSharedPreferences("Preference",
				Context.MODE_PRIVATE);
	}

	/**
	 * Cancels the task before its timer and nulls both fields. A new timer is only created while
	 * refreshTimer is null, so this reset is what lets the next menu opening poll again.
	 */
	void stopTimers() {
		if (this.refreshTask != null) {
			this.refreshTask.cancel();
			this.refreshTask = null;
		}
		if (this.refreshTimer != null) {
			this.refreshTimer.cancel();
			this.refreshTimer = null;
		}
	}

	@SuppressLint("NewApi")
	final void buildMenu() {
		// The layout and container are looked up by name at run time, so the app must supply a
		// layout show_setting_table containing a LinearLayout with id setting_table.
		this.menuLayoutId = context.getResources().getIdentifier(
				"show_setting_table", "layout", context.getPackageName());
		int btnPanelId = context.getResources().getIdentifier("setting_table", "id",
				context.getPackageName());
		this.menuView = LayoutInflater.from(context).inflate(this.menuLayoutId, null);
		
		// Each flag must equal the string "1"; a missing key reads as the empty string and leaves
		// its button out. The order of these checks fixes the order of buttons in the grid.
		List<String> asList = new ArrayList<String>();
		String Switch = prefs.getString("Float_Acc", "");
		if(Switch.equals("1")) {
			asList.add("show_accountmanager_button");	
		}
		Switch = prefs.getString("Float_Order", "");
		if(Switch.equals("1")) {
			asList.add("show_orderrecords_button");
		}
		Switch = prefs.getString("Float_Service", "");
		if(Switch.equals("1")) {
		    asList.add("show_service_button");
		}
		Switch = prefs.getString("Float_Fans", "");
		if(Switch.equals("1")) {
			asList.add("show_fanspage_button");
		}
		Switch = prefs.getString("Float_News", "");
		if(Switch.equals("1")) {
			asList.add("show_newspage_button");
		}
		Switch = prefs.getString("Float_Award", "");
		if(Switch.equals("1")) {
			asList.add("show_rewardspage_button");
		}
		Switch = prefs.getString("Float_Award_Hami", "");
		if(Switch.equals("1")) { 
			asList.add("show_hami_button");
		}
		// The array length decides how many of the nine cells get an action; with seven flags, at
		// most seven cells do.
		int button_count = asList.size();
		String[] button_list = new String[button_count];
		button_list = asList.toArray(button_list);
		
		this.buttonGrid = (LinearLayout) this.menuView.findViewById(btnPanelId);
		this.buttonGrid.setOrientation(LinearLayout.VERTICAL);
		this.buttonGrid.setGravity(Gravity.CENTER);
		
		// Builds three rows of three equally weighted buttons. The top row hugs the top, the
		// bottom row hugs the bottom, and margins are in pixels.
		for (int i = 0; i < 3; i++ ) {
			LinearLayout ll = new LinearLayout(context);
			LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT, 1.0f);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			if (i == 0) {
				ll.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				layoutParams.setMargins(10, 20, 10, 0);
			} else if (i == 1) {
				ll.setGravity(Gravity.CENTER);
				layoutParams.setMargins(10, 10, 10, 10);
			} else if (i == 2) {
				ll.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
				layoutParams.setMargins(10, 0, 10, 20);
			}
			ll.setLayoutParams(layoutParams);
			for (int j = 0; j < 3; j++ ) {
				Button view = new Button(context);
				LayoutParams layoutParams_v = new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT, 1.0f);
				layoutParams_v.setMargins(10, 10, 10, 10);
				view.setLayoutParams(layoutParams_v);
				view.setGravity(Gravity.CENTER);
				
				// The cell index is j + i*3 and the button id is that index plus 1, so ids run
				// from 1 to 9 and 0 can mean no button. For example, the third list entry lands in
				// row 0, column 2 with id 3. Unused cells are INVISIBLE, which keeps their space
				// and the grid shape.
				if (button_list.length > (j+i*3) ) {
					view.setId(j + 1 + (i * 3));
					if(button_list[(j+i*3)].equals("show_accountmanager_button")) {
						this.accountButtonId = view.getId();
					}
					if(button_list[(j+i*3)].equals("show_orderrecords_button")) {
						this.orderButtonId = view.getId();
					}
					if(button_list[(j+i*3)].equals("show_service_button")) {
						this.serviceButtonId = view.getId();
					}
					if(button_list[(j+i*3)].equals("show_fanspage_button")) {
						this.fansButtonId = view.getId();
					}
					if(button_list[(j+i*3)].equals("show_newspage_button")) {
						this.newsButtonId = view.getId();
					}
					if(button_list[(j+i*3)].equals("show_rewardspage_button")) {
						this.rewardButtonId = view.getId();
					}
					if(button_list[(j+i*3)].equals("show_hami_button")) {
						this.hamiButtonId = view.getId();
					}
					if(button_list[(j+i*3)].equals("show_othergame")) {
						this.otherGameButtonId = view.getId();
					}

				} else {
					view.setText("Button " + (( j + 1) + (i * 3)));
					view.setId(j + 1 + (i * 3));
					view.setVisibility(View.INVISIBLE);
				}
				
				ll.addView(view);
			}
			this.buttonGrid.addView(ll);
		}
		
		// Each enabled action finds its button by the assigned id, sets a background drawable
		// found by name, and attaches a click handler.
		if(this.accountButtonId != 0) {
			Button accountButton = (Button) this.menuView.findViewById(this.accountButtonId);
			Drawable background = ResourcesCompat.getDrawable(getResources(),
					context.getResources()
							.getIdentifier("touch_account", "drawable",
									context.getPackageName()), null);
			// setBackground exists only from API 16, so older devices use setBackgroundDrawable.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				accountButton.setBackgroundDrawable(background);
			}
			else {
				accountButton.setBackground(background);
			}
	
			// Each click handler first dismisses the popup, which fires RestoreOnDismissListener
			// and re-adds the icon, then hides the icon. It then starts the activity for result
			// with request code 1, and the cast requires the context to be an Activity.
			accountButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					menuPopup.dismiss();
					floatingView.setVisibility(View.INVISIBLE);
	
					Intent in = new Intent(context, AccountManager.class);
					((Activity) context).startActivityForResult(in, 1);
				}
			});
		}
		
		if(this.orderButtonId != 0) {
			Button orderButton = (Button) this.menuView.findViewById(this.orderButtonId);
			Drawable background = ResourcesCompat.getDrawable(getResources(),
					context.getResources()
							.getIdentifier("touch_order", "drawable",
									context.getPackageName()), null);
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				orderButton.setBackgroundDrawable(background);
			}
			else {
				orderButton.setBackground(background);
			}
	
			orderButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					menuPopup.dismiss();
					floatingView.setVisibility(View.INVISIBLE);
					Intent in = new Intent(context, OrderRecords.class);
					gameId = prefs.getString("GameID", "");
					in.putExtra("GAME_ID", gameId);
					((Activity) context).startActivityForResult(in, 1);
				}
			});
		}
		
		if(this.serviceButtonId != 0) {
			Button serviceButton = (Button) this.menuView.findViewById(this.serviceButtonId);
			// The badge showing "1" is drawn only if hasMessage was true when the menu was built;
			// tapping the button hides it.
			boolean hasMessage = prefs.getBoolean("hasMessage", false);
			
			if (hasMessage) {
				this.serviceBadge = new BadgeView(context, serviceButton);
				this.serviceBadge.setText("1");
				this.serviceBadge.setBadgeMargin(10);
				this.serviceBadge.show();
			}
	
			Drawable background = ResourcesCompat.getDrawable(getResources(),
					context.getResources()
							.getIdentifier("touch_service", "drawable",
									context.getPackageName()), null);
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				serviceButton.setBackgroundDrawable(background);
			}
			else {
				serviceButton.setBackground(background);
			}
	
			serviceButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (serviceBadge != null) {
						serviceBadge.hide();
					}
	
					menuPopup.dismiss();
					floatingView.setVisibility(View.INVISIBLE);
	
					Intent in = new Intent(context, sdk_service.class);
	
					gameId = prefs.getString("GameID", "");
					serverId = prefs.getString("server_id", "");
					characterName = prefs.getString("chaname", "");
	
					in.putExtra("GAME_ID", gameId);
					in.putExtra("server_id", serverId);
					in.putExtra("chaname", characterName);
					((Activity) context).startActivityForResult(in, 1);
				}
			});
		}
		
		if(this.fansButtonId != 0) {
			Button fansButton = (Button) this.menuView.findViewById(this.fansButtonId);
			Drawable background = ResourcesCompat.getDrawable(getResources(),
					context.getResources()
							.getIdentifier("touch_fans", "drawable",
									context.getPackageName()), null);
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				fansButton.setBackgroundDrawable(background);
			}
			else {
				fansButton.setBackground(background);
			}
	
			fansButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					menuPopup.dismiss();
					floatingView.setVisibility(View.INVISIBLE);
	
					Intent in = new Intent(context, NewsPage.class);
					gameId = prefs.getString("GameID", "");
					in.putExtra("GAME_ID", gameId);
					// Opens the same activity as the news button; the extra fansflag is the only
					// difference between the two intents.
					in.putExtra("fansflag", "fansflag");
					((Activity) context).startActivityForResult(in, 1);
				}
			});
		}
		
		if(this.newsButtonId != 0) {
			Button newsButton = (Button) this.menuView.findViewById(this.newsButtonId);
			Drawable background = ResourcesCompat.getDrawable(getResources(),
					context.getResources()
							.getIdentifier("touch_announcement", "drawable",
									context.getPackageName()), null);
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				newsButton.setBackgroundDrawable(background);
			}
			else {
				newsButton.setBackground(background);
			}
	
			newsButton.setOnClickListener(new OnClickListener() {
	
				public void onClick(View v) {
					menuPopup.dismiss();
					floatingView.setVisibility(View.INVISIBLE);
	
					Intent in = new Intent(context, NewsPage.class);
					gameId = prefs.getString("GameID", "");
					in.putExtra("GAME_ID", gameId);
					((Activity) context).startActivityForResult(in, 1);
				}
			});
		}
		
		if(this.rewardButtonId != 0) {
			Button rewardButton = (Button) this.menuView.findViewById(this.rewardButtonId);
			Drawable background = ResourcesCompat.getDrawable(getResources(),
					context.getResources()
							.getIdentifier("touch_reward", "drawable",
									context.getPackageName()), null);
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				rewardButton.setBackgroundDrawable(background);
			}
			else {
				rewardButton.setBackground(background);
			}
	
			rewardButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					menuPopup.dismiss();
					floatingView.setVisibility(View.INVISIBLE);
	
					Intent in = new Intent(context, RewardPage.class);
					gameId = prefs.getString("GameID", "");
					serverId = prefs.getString("server_id", "");
					in.putExtra("GAME_ID", gameId);
					in.putExtra("server_id", serverId);
					((Activity) context).startActivityForResult(in, 1);
				}
			});
		}
		
		if(this.hamiButtonId != 0) {
			Button hamiButton = (Button) this.menuView.findViewById(this.hamiButtonId);
			Drawable background = ResourcesCompat.getDrawable(getResources(),
					context.getResources()
							.getIdentifier("touch_hami", "drawable",
									context.getPackageName()), null);
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				hamiButton.setBackgroundDrawable(background);
			}
			else {
				hamiButton.setBackground(background);
			}
	
			hamiButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					menuPopup.dismiss();
					floatingView.setVisibility(View.INVISIBLE);
	
					Intent in = new Intent(context, HamiWebview.class);
					gameId = prefs.getString("GameID", "");
					serverId = prefs.getString("server_id", "");
					in.putExtra("GAME_ID", gameId);
					in.putExtra("server_id", serverId);
					((Activity) context).startActivityForResult(in, 1);
				}
			});
		}
		
		if(this.otherGameButtonId != 0) {
			Button otherGameButton = (Button) this.menuView.findViewById(this.otherGameButtonId);
			Drawable background = ResourcesCompat.getDrawable(getResources(),
					context.getResources()
							.getIdentifier("ic_launcher", "drawable",
									context.getPackageName()), null);
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				otherGameButton.setBackgroundDrawable(background);
			}
			else {
				otherGameButton.setBackground(background);
			}
	
			otherGameButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					menuPopup.dismiss();
					floatingView.setVisibility(View.INVISIBLE);
					// Launches another installed app by package name. If it is not installed,
					// getLaunchIntentForPackage returns null and the click only closes the menu.
					String package_name = "com.softstargames.mpal";
					PackageManager manager = context.getPackageManager();
					Intent in = manager.getLaunchIntentForPackage(package_name);
					if (in != null) {
						in.addCategory(Intent.CATEGORY_LAUNCHER);
						context.startActivity(in);
					}
				}
			});
		}
	}

	/**
	 * Created with the looper of the thread that constructs this view; VisibilityRefreshTask posts
	 * to it from the timer thread so the icon is changed on that looper. Message 0 means the popup
	 * is gone, so it sets the background and stops polling. Message 1 only sets the background.
	 */
	Handler visibilityHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				int id = context.getResources().getIdentifier("box_n",
						"drawable", context.getPackageName());
				floatingIcon.setBackgroundDrawable(getResources().getDrawable(id));
				stopTimers();
			} else if (msg.what == 1) {
				int id = context.getResources().getIdentifier("box_n",
						"drawable", context.getPackageName());
				floatingIcon.setBackgroundDrawable(getResources().getDrawable(id));
			}
		}
	};
}
