/*
 * A plain holder for one referral row, set once through the package-private constructor;
 * ReferalsListAdapter reads its fields directly to show ref_name and income.
 */
package ru.dralelor.vkt4;

public class ReferalsItem {
    int itemId;
    String from;
    String income;
    String last_login;
    String ref_name;
    String ref_uid;
    String reg_date;

    ReferalsItem(int itemId, String from, String income, String last_login, String ref_name, String ref_uid, String reg_date){
        this.itemId = itemId;
        this.from = from;
        this.income = income;
        this.last_login = last_login;
        this.ref_name = ref_name;
        this.ref_uid = ref_uid;
        this.reg_date = reg_date;
    }
}
