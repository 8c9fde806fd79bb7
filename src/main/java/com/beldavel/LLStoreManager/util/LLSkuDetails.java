/*
 * Holds the store's product details parsed from one JSON string into fixed fields. Missing keys
 * become empty strings or zero. For "subs" items it also keeps the subscription and free-trial
 * periods as strings. Each getter call converts its period to milliseconds by advancing a Calendar
 * from the current time. Periods are never read for other item types and stay empty, so they
 * convert to 0.
 */
package com.beldavel.LLStoreManager.util;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class LLSkuDetails {
    private String _subscriptionPeriod = "",
            _freeTrialPeriod = "";
    private final String _itemType,
            _json,
            _sku,
            _type,
            _price;
    private final long _priceAmountMicros;
    private final String _priceCurrencyCode,
            _title,
            _description;

    /**
     * Throws JSONException when json is not a parseable object. Only the period fields depend on
     * itemType.
     */
    public LLSkuDetails(String itemType, String json) throws JSONException {
        _itemType = itemType;
        _json = json;

        JSONObject jsonObject = new JSONObject(_json);
        _sku = jsonObject.optString("productId");
        _type = jsonObject.optString("type");
        _price = jsonObject.optString("price");
        _priceAmountMicros = jsonObject.optLong("price_amount_micros");
        _priceCurrencyCode = jsonObject.optString("price_currency_code");
        _title = jsonObject.optString("title");
        _description = jsonObject.optString("description");

        if (_itemType.equals("subs")) {
            _subscriptionPeriod = jsonObject.optString("subscriptionPeriod");
            _freeTrialPeriod = jsonObject.optString("freeTrialPeriod");
        }
    }

    /**
     * Units must appear in Y, M, W, D order, with only digits before each one. Example "P1W3D":
     * after dropping P the string is "1W3D". Y and M are absent and add 0. W gives 1 week, leaving
     * "3D", and D gives 3 days, so the result is 10 days, or 864000000 ms. Months and years depend
     * on today's date, so "P1M" yields 28 to 31 days.
     */
    private long convertPeriodToMillis(String period) {
        long millis = 0;

        if (!period.isEmpty()) {
            int offset = 1, chunk;
            int[] parsInfo;
            Calendar cal = Calendar.getInstance();
            long curTime = cal.getTimeInMillis();

            // remove 'P' in beginning
            period = period.substring(offset);
            // Determines next chuck and move calendar for parsed number
            for (int i = 0; i < 4; i++) {
                switch (i) {
                    case 0:
                        // years
                        chunk = Calendar.YEAR;
                        offset = (int) 'Y';
                        break;
                    case 1:
                        // months
                        chunk = Calendar.MONTH;
                        offset = (int) 'M';
                        break;
                    case 2:
                        // weeks
                        chunk = Calendar.WEEK_OF_MONTH;
                        offset = (int) 'W';
                        break;
                    default:
                        // days
                        chunk = Calendar.DAY_OF_WEEK;
                        offset = (int) 'D';
                }
                parsInfo = findNextIndexAndParseNumber(period, (char) offset);

                // A missing unit adds 0 and keeps the remaining string unchanged for the next
                // unit.
                cal.add(chunk, parsInfo[1]);
                if (parsInfo[0] != -1) {
                    period = period.substring(parsInfo[0]);
                }
            }
            // calculate final millis
            millis = cal.getTimeInMillis() - curTime;
        }

        return millis;
    }

    /**
     * Returns {index just past the unit, parsed number}. If the unit is absent it returns {-1, 0}.
     * Example: "3D" with 'D' gives {2, 3}.
     */
    private int[] findNextIndexAndParseNumber(String period, char dateFormatUnit) {
        // 'index' - index of dateFormatUnit char (useful for next step)
        int[] result = new int[] {period.indexOf(dateFormatUnit), 0};

        if (result[0] != -1) {
            result[1] = Integer.parseInt(period.substring(0, result[0]));
            result[0] += 1;
        }
        return result;
    }

    public String getDescription() {
        return _description;
    }

    /**
     * Recomputed on each call from the current date.
     */
    public long getFreeTrialPeriodInMillis() {
        return convertPeriodToMillis(_freeTrialPeriod);
    }

    public String getOriginalJson() {
        return _json;
    }

    public String getPrice() {
        return _price;
    }

    public long getPriceAmountMicros() {
        return _priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return _priceCurrencyCode;
    }

    public String getSku() {
        return _sku;
    }

    public long getSubscriptionPeriodInMillis() {
        return convertPeriodToMillis(_subscriptionPeriod);
    }

    public String getTitle() {
        return _title;
    }

    public String getType() {
        return _type;
    }

    @Override
    public String toString() {
        return "LLSkuDetails:" + _json;
    }
}
