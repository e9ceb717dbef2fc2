// Stand-in for the Facebook SDK's AppEventsLogger: keeps the purchases it logs.
package com.facebook.appevents;

import android.content.Context;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {
    private static final List<String> logged = new ArrayList<String>();

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /**
     * Only appends to the shared static list; nothing is sent, unlike the SDK.
     */
    public void logPurchase(BigDecimal amount, Currency currency) {
        logged.add("purchase " + amount.toPlainString() + " " + currency.getCurrencyCode());
    }

    // What all loggers have logged, oldest first, e.g. "purchase 30.0 TWD".
    public static List<String> getLogged() {
        return logged;
    }
}
