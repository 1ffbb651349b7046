package my.com.jallevo.pcartv2;

import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;
import java.util.Map;

/**
 * Rows of the export column list in export_layout_edit. Each item is (running index, field code);
 * a row shows the field code in R.id.text and its label from column_name in R.id.text_name. The
 * list given is kept as the adapter's list, so dragging reorders the caller's list itself.
 */
public class ItemAdapter extends DragItemAdapter<Pair<Long, String>, ItemAdapter.ViewHolder> {

    private int mLayoutId;
    private int mGrabHandleId;
    private boolean mDragOnLongPress;
    private Map<String, String> column_name;

    public ItemAdapter(ArrayList<Pair<Long, String>> list, int layoutId, int grabHandleId, boolean dragOnLongPress, Map<String, String> column_name) {
        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        mDragOnLongPress = dragOnLongPress;
        this.column_name = column_name;
        setItemList(list);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        String field_code = mItemList.get(position).second;
        holder.mText.setText(field_code);
        // grid_item rows may carry the code only
        if (holder.mTextName != null) {
            holder.mTextName.setText(column_name.get(field_code));
        }
    }

    @Override
    public long getUniqueItemId(int position) {
        return mItemList.get(position).first;
    }

    class ViewHolder extends DragItemAdapter.ViewHolder {
        TextView mText;
        TextView mTextName;

        ViewHolder(final View itemView) {
            super(itemView, mGrabHandleId, mDragOnLongPress);
            mText = (TextView) itemView.findViewById(R.id.text);
            mTextName = (TextView) itemView.findViewById(R.id.text_name);
        }
    }
}
