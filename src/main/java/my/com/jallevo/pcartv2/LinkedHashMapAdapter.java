/*
 * Spinner adapter that shows the values of a LinkedHashMap in the map's iteration order, while the
 * caller reads back the whole entry, key included, for the chosen row. The entries are taken once
 * in the constructor. getView and getDropDownView both go through createViewFromResource and
 * differ only in the layout they inflate.
 */
package my.com.jallevo.pcartv2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Spinner adapter over a LinkedHashMap. Each item is a Map.Entry in the map's order: the value is
 * the text shown, the key is kept for the caller (read through getItem / getSelectedItem).
 */
public class LinkedHashMapAdapter<K, V> extends BaseAdapter {

    private LayoutInflater mInflater;
    private int mResource;
    private int mDropDownResource;
    private ArrayList<Map.Entry<K, V>> mData;

    public LinkedHashMapAdapter(Context context, int textViewResourceId, LinkedHashMap<K, V> mapData) {
        mInflater = LayoutInflater.from(context);
        mResource = textViewResourceId;
        // The drop-down uses the item layout until setDropDownViewResource replaces it.
        mDropDownResource = textViewResourceId;
        // The entry set is copied into a list here, so keys added to or removed from the map later
        // do not appear in this adapter.
        mData = new ArrayList<Map.Entry<K, V>>(mapData.entrySet());
    }

    public void setDropDownViewResource(int resource) {
        mDropDownResource = resource;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Map.Entry<K, V> getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id; the list never changes after construction, so ids stay
        // consistent.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, mResource);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, mDropDownResource);
    }

    private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(resource, parent, false);
        }
        // android.R.layout.simple_spinner_item and simple_spinner_dropdown_item are a bare TextView.
        TextView text = (TextView) view;
        // String.valueOf turns a null value into the text "null" instead of throwing.
        text.setText(String.valueOf(getItem(position).getValue()));
        return view;
    }
}
