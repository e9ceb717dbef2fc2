/*
 * Immutable holder for one order row. The constructor's order id, pay date, point and server name
 * become the number, date, amount and server name fields, in that order.
 */
package com.dordetor.softstarsdk;

// One order row of OrderRecords, shown by OrderListAdapter.
public final class OrderInfo2 {

	final String orderNumber;
	final String orderDate;
	final String orderAmount;
	final String orderServername;

	public OrderInfo2(String orderId, String payDate, String point, String serverName) {
		this.orderNumber = orderId;
		this.orderDate = payDate;
		this.orderAmount = point;
		this.orderServername = serverName;
	}
}
