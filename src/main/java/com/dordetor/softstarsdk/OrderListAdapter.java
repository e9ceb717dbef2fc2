/*
 * Feeds a ListView with one row per OrderInfo2, showing each order's number, date, amount and
 * server name in a row layout found by name at runtime. A row's TextViews are looked up only when
 * the row is first inflated. They are cached in an OrderViewHolder stored as the row's tag, and
 * later calls only rewrite text and styling. The adapter keeps the caller's list reference and
 * reads it on every call.
 */
package com.dordetor.softstarsdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public final class OrderListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<OrderInfo2> orders;
	private Context context;

	/**
	 * Stores the list itself rather than a copy, so getCount, getItem and getView always reflect
	 * its current contents.
	 */
	public OrderListAdapter(Context context, List<OrderInfo2> orders) {
		// 傳入 inflater 參數創建各自的 view
		inflater = LayoutInflater.from(context);
		// 記住傳入的資料
		this.orders = orders;

		this.context = context;
	}

	@Override
	public int getCount() {
		// 資料筆數
		return orders.size();
	}

	@Override
	public Object getItem(int position) {
		// 取得指定選項的 Item
		return orders.get(position);
	}

	/**
	 * indexOf returns the first element equal to the one at position. Duplicate orders (by equals)
	 * therefore share an ID, and for distinct entries the ID is just the position.
	 */
	@Override
	public long getItemId(int position) {
		// 取得指定選項的 ID 號碼
		return orders.indexOf(getItem(position));
	}

	// 這個函式是 listview 核心函式
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// if條件成立表示listview可再利用
		OrderViewHolder holder;
		// Only a new row pays for the name lookups and findViewById calls. getIdentifier returns 0
		// for a name missing from the app's resources, so the layout and all eight ids must exist
		// for the setText and styling calls below to succeed.
		if (convertView == null) {
			// 避免重覆呼叫layout，這樣layout只會在getView為null時才進入呼叫
			int layout = context.getResources().getIdentifier("list_item",
					"layout", context.getPackageName());
			convertView = inflater.inflate(layout, null); // 呼叫layout
			// 呼叫layout中顯示文字用的id
			int orderNumber = context.getResources().getIdentifier(
					"orderNumber", "id", context.getPackageName());
			int orderDate = context.getResources().getIdentifier("orderDate",
					"id", context.getPackageName());
			int orderAmount = context.getResources().getIdentifier(
					"orderAmount", "id", context.getPackageName());
			int orderServername = context.getResources().getIdentifier(
					"orderServername", "id", context.getPackageName());
			int textView1 = context.getResources().getIdentifier("textView1",
					"id", context.getPackageName());
			int textView2 = context.getResources().getIdentifier("textView2",
					"id", context.getPackageName());
			int textView3 = context.getResources().getIdentifier("textView3",
					"id", context.getPackageName());
			int textView4 = context.getResources().getIdentifier("textView4",
					"id", context.getPackageName());

			holder = new OrderViewHolder(
					(TextView) convertView.findViewById(orderNumber),
					(TextView) convertView.findViewById(orderDate),
					(TextView) convertView.findViewById(orderAmount),
					(TextView) convertView.findViewById(orderServername),
					(TextView) convertView.findViewById(textView1),
					(TextView) convertView.findViewById(textView2),
					(TextView) convertView.findViewById(textView3),
					(TextView) convertView.findViewById(textView4));

			// 每個convertView都會有一個tag，我們可以自行定義這個tag
			// 我們在這裡定義成ViewHolder
			convertView.setTag(holder);
		} else {
			// 呼叫既有的holder
			holder = (OrderViewHolder) convertView.getTag();
		}

		// 顯示清單中的文字
		holder.orderNumberView.setText(orders.get(position).orderNumber);
		// Text is forced to black for every row, whatever colour the layout or theme would give.
		holder.orderNumberView.setTextColor(Color.BLACK);
		holder.orderDateView.setText(orders.get(position).orderDate);
		holder.orderDateView.setTextColor(Color.BLACK);
		holder.orderAmountView.setText(orders.get(position).orderAmount);
		holder.orderAmountView.setTextColor(Color.BLACK);
		holder.orderServernameView.setText(orders.get(position).orderServername);
		holder.orderServernameView.setTextColor(Color.BLACK);

		// textView1 to textView4 only get black bold styling here and no text, so what they
		// display comes from the row layout itself.
		holder.textView1.setTextColor(Color.BLACK);
		holder.textView1.setTypeface(null, Typeface.BOLD);
		holder.textView2.setTextColor(Color.BLACK);
		holder.textView2.setTypeface(null, Typeface.BOLD);
		holder.textView3.setTextColor(Color.BLACK);
		holder.textView3.setTypeface(null, Typeface.BOLD);
		holder.textView4.setTextColor(Color.BLACK);
		holder.textView4.setTypeface(null, Typeface.BOLD);
		
		// 傳回目前的converView
		return convertView;
	}

	// 自定義holder，由於我們在上面只用一次，所以宣告成private就夠了
	// 如果還需要用到，就宣告一個獨立的class
	private final class OrderViewHolder {
		/**
		 * References for one inflated row: the first four receive per-order text on each bind, and
		 * the last four are only styled.
		 */
		TextView orderNumberView;
		TextView orderDateView;
		TextView orderAmountView;
		TextView orderServernameView;

		TextView textView1;
		TextView textView2;
		TextView textView3;
		TextView textView4;

		public OrderViewHolder(TextView orderNumberView,
				TextView orderDateView, TextView orderAmountView,
				TextView orderServernameView, TextView textView1,
				TextView textView2, TextView textView3, TextView textView4) {
			this.orderNumberView = orderNumberView;
			this.orderDateView = orderDateView;
			this.orderAmountView = orderAmountView;
			this.orderServernameView = orderServernameView;

			this.textView1 = textView1;
			this.textView2 = textView2;
			this.textView3 = textView3;
			this.textView4 = textView4;
		}
	}
}
