/*
 * Feeds a list view with Product rows taken from the given list. It inflates camp_item only when
 * no recycled row is offered, then fills in the name, type, URL and two icons. Positions serve as
 * item ids, and each row is tagged with its task id.
 */
package ru.dralelor.vkt4;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CampsListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<Product> objects;

    /**
     * The list is kept by reference, so changes the owner makes to it show up once the view is
     * notified.
     */
    CampsListAdapter(Context context, ArrayList<Product> products) {
        ctx = context;
        objects = products;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.camp_item, parent, false);
        }

        Product p = getProduct(position);
        // Tags the row with its task id under this resource key. A recycled row has its old tag
        // overwritten here.
        view.setTag(R.string.login_restore_password, p.task_id);

        ((TextView) view.findViewById(R.id.task_name)).setText(p.task_name);
        ((TextView) view.findViewById(R.id.task_type)).setText(p.task_type+"");
        ((TextView) view.findViewById(R.id.task_url)).setText(p.task_url+"");
        ((ImageView) view.findViewById(R.id.statusImage)).setImageResource(p.image);
        ((ImageView) view.findViewById(R.id.wtypeImage)).setImageResource(p.wtype_image);

        return view;
    }

    // товар по позиции
    Product getProduct(int position) {
        return ((Product) getItem(position));
    }
}
