/*
 * Backs a list or dropdown of uid strings, one row per entry with a name label and a delete icon.
 * Taps are not handled here. Each row's label and icon forward that row's uid to the Handler
 * supplied by the owner, as a Message whose what field is 2 for the label and 3 for the icon. The
 * list is held by reference, so the owner changes rows through setLists or by changing the list,
 * then has the view refresh.
 */
package red.asd.lmsc.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import red.asd.lmsc.R;

public class UidListAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private Handler handler;

    /**
     * Shared with the caller, not copied. It may be null, which shows as an empty list.
     */
    private ArrayList<String> lists;

    public ArrayList<String> getLists() {
        return lists;
    }

    /**
     * Only swaps the reference, so the caller must notify a data set change for the view to
     * redraw.
     */
    public void setLists(ArrayList<String> lists) {
        this.lists = lists;
    }

    public UidListAdapter(Context context, Handler handler, ArrayList<String> lists) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        this.handler = handler;
        this.lists = lists;
    }

    @Override
    public int getCount() {
        // A null list and an empty list both give zero rows, so the widget asks for no items.
        if (lists != null && lists.size() != 0) {
            return lists.size();
        } else {
            return 0;
        }
    }

    @Override
    public String getItem(int position) {
        // Assumes position is below getCount, with no bounds or null check of its own.
        return lists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // A recycled row carries its ViewHolder as its tag, so findViewById runs once per inflated
        // row.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(
                    R.layout.uid_item_layout, null);
            holder.tvUid = convertView.findViewById(R.id.tv_uid_name);
            holder.ivClose = convertView.findViewById(R.id.iv_uid_delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Listeners are set again on every bind so a recycled row reports its current uid rather
        // than the one it showed before. The final local lets the anonymous listeners capture it.
        final String uid = getItem(position);
        holder.tvUid.setText(uid);
        holder.tvUid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeUser(uid);
            }
        });
        holder.ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteUser(uid);
            }
        });
        return convertView;
    }

    public void changeUser(String uid) {
        // The message is only queued here, and the handler's thread reacts to it later.
        Message message = new Message();
        message.what = 2;
        message.obj = uid;
        handler.sendMessage(message);
    }

    public void deleteUser(String suid) {
        Message message = new Message();
        message.what = 3;
        message.obj = suid;
        handler.sendMessage(message);
    }

    // Get the dropdown view
    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(
                    R.layout.uid_item_layout, null);
            holder.tvUid = convertView.findViewById(R.id.tv_uid_name);
            holder.ivClose = convertView.findViewById(R.id.iv_uid_delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // getView does the actual binding and reuses the view prepared above.
        return getView(position, convertView, parent);
    }

    /**
     * Caches the child views of one row and is stored in that row's tag.
     */
    public final class ViewHolder {
        public TextView tvUid;
        public ImageView ivClose;
    }

}
