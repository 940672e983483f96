/*
 * Adapts a list of chat rows to the chat list: each ItemModel supplies a view type and a ChatModel
 * payload. Every row inflates the same item_chat layout, and type 1002 turns it right-to-left so
 * the user's messages mirror the agent's. Binding loads the avatar with Picasso and shows either
 * the text or, for contentType "image", the picture at the content URL. The rows change only
 * through addAll and replaceAll, and both redraw the whole list.
 */
package muse.linghuakoudai.Kefu.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import muse.linghuakoudai.Kefu.model.ChatModel;
import muse.linghuakoudai.Kefu.model.ItemModel;
import muse.linghuakoudai.R;

/** The chat list: view type 1001 draws a message on the agent's side, 1002 on the user's (mirrored). */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.Holder> {
    private final List<ItemModel> items = new ArrayList<>();

    public void addAll(List<ItemModel> data) {
        items.addAll(data);
        notifyDataSetChanged();
    }

    public void replaceAll(List<ItemModel> data) {
        items.clear();
        addAll(data);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat, parent, false);
        // Any type other than 1002 keeps left-to-right, so an unknown type is drawn on the agent's
        // side.
        view.setLayoutDirection(viewType == 1002 ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // A payload that is not a ChatModel throws ClassCastException here.
        ChatModel model = (ChatModel) items.get(position).data;
        Picasso picasso = Picasso.with(holder.itemView.getContext());
        picasso.load(model.getIcon()).placeholder(R.drawable.ic_avatar).into(holder.icon);
        boolean image = "image".equals(model.getContentType());
        // Both visibilities are set on every bind, so a holder reused for another message never
        // keeps the other mode; a null or any other contentType counts as text.
        holder.content.setVisibility(image ? View.GONE : View.VISIBLE);
        holder.image.setVisibility(image ? View.VISIBLE : View.GONE);
        if (image) {
            picasso.load(model.getContent()).placeholder(R.drawable.ic_picture).into(holder.image);
        } else {
            holder.content.setText(model.getContent());
        }
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon, image;
        final TextView content;

        Holder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
            image = view.findViewById(R.id.image);
            content = view.findViewById(R.id.content);
        }
    }
}
