package ae.pelnomex.maringan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.json.JSONArray;

/**
 * Chat messages for a ListView; each row is an ItemListChatViewHolder kept in the row's tag.
 */
public class ChatItemAdapter extends BaseAdapter {

    Context context;
    /**
     * The messages; ChatFragment appends the one just sent, and the list shows it on its next layout.
     */
    public JSONArray dataSet;

    public ChatItemAdapter(Context context, JSONArray dataSet) {
        this.context = context;
        this.dataSet = dataSet;
    }

    @Override
    public int getCount() {
        return dataSet.length();
    }

    @Override
    public Object getItem(int position) {
        return dataSet.opt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemListChatViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_chat, parent, false);
            holder = new ItemListChatViewHolder(convertView, null);
            convertView.setTag(holder);
        } else {
            holder = (ItemListChatViewHolder) convertView.getTag();
        }
        holder.setBinding(getItem(position), position);
        return convertView;
    }
}
