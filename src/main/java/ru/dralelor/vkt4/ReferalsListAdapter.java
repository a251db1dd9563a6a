/*
 * Binds a list of ReferalsItem objects to rows of the referals_item layout, showing each
 * referral's name and income. The constructor requires the Context to be an Activity whose layout
 * contains the little progress bar views, which it looks up and tints. getView uses the same
 * Activity cast to measure the screen, and it recomputes each row's name-column width from the
 * display width on every bind.
 */
package ru.dralelor.vkt4;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;

public class ReferalsListAdapter extends BaseAdapter {

    Context ctx;
    LayoutInflater lInflater;
    ArrayList<ReferalsItem> objects;
    HashMap<String, String> user;
    VktSessionManager VktSession;
    ProgressBar littleProgressBar;
    RelativeLayout littleProgressBarSuccess;
    RelativeLayout littleProgressBarError;

    int clickedPosition;

    String formattedDate;

    ReferalsListAdapter(Context context, ArrayList<ReferalsItem> items) {

        ctx = context;

        // A non-Activity context makes this cast throw ClassCastException, and a layout without
        // little_progressbar makes the next line throw NullPointerException.
        littleProgressBar = ((Activity) ctx).findViewById(R.id.little_progressbar);
        // MULTIPLY blends the spinner drawable with the colour instead of replacing its pixels
        // outright.
        littleProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this.ctx, R.color.vkt_progressbar_circle_color), PorterDuff.Mode.MULTIPLY);

        littleProgressBarSuccess = ((Activity) ctx).findViewById(R.id.little_progressbar_success);
        littleProgressBarError = ((Activity) ctx).findViewById(R.id.little_progressbar_error);

        objects = items;
        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // Ids are list positions, not ReferalsItem.itemId, so an item's id changes when items are
        // inserted or removed before it.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Создаем ячейку списка - "использующуюся" или новую
        View view = (convertView == null) ? lInflater.inflate(R.layout.referals_item, parent, false) : convertView;

        ReferalsItem item = getReferalsItem(position);

        // A keyed tag needs a resource id as its key, and a string resource id serves here; the
        // value stored on the row is the item's own itemId.
        view.setTag(R.string.login_restore_password, item.itemId);


        TextView referalsName = view.findViewById(R.id.referals_email);
        referalsName.setText(item.ref_name);

        TextView referalsIncome = view.findViewById(R.id.referals_income);
        referalsIncome.setText(item.income);

        Activity activity = (Activity) ctx;
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        float density  = activity.getResources().getDisplayMetrics().density;
        // Converts the physical pixel width to density-independent pixels; for example, 1080 px at
        // density 3.0 gives 360 dp.
        float dpWidth  = outMetrics.widthPixels / density;

        // Name column takes the screen width minus the space reserved for the income column
        ViewGroup.LayoutParams referalsNameParam =referalsName.getLayoutParams();
        // Subtracts 135 dp (25+25+25+60) and converts the rest back to pixels: with 360 dp at
        // density 3.0, (360-135)*3.0 = 675 px.
        referalsNameParam.width = (int) ((dpWidth-25.0f-25.0f-25.0f-60.0f)*density);


        return view;
    }

    ReferalsItem getReferalsItem(int position) {
        // The list is built only from ReferalsItem objects, so the cast of the stored element
        // matches.
        return ((ReferalsItem) getItem(position));
    }
}
