/*
 * Holds one history row: an id, an icon resource, and the status, sum, date and method texts, all
 * set once by the constructor.
 */
package ru.dralelor.vkt4;

public class HistoryItem {

    int itemId;
    int itemIcon;
    String statusText;
    String itemSum;
    String itemDate;
    String methodName;

    HistoryItem (int id, int icon, String status, String sum, String date, String method) {
        itemId = id;
        itemIcon = icon;
        statusText = status;
        itemSum = sum;
        itemDate = date;
        methodName = method;
    }
}
