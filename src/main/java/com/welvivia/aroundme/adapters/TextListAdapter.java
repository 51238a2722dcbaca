/*
 * Lists plain strings in single_text_edit_any_text rows, where a long-press records the row in the
 * static selectedPosition and opens the edit_any_text context menu.
 */
package com.welvivia.aroundme.adapters;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvivia.aroundme.R;

import java.util.ArrayList;

public class TextListAdapter extends RecyclerView.Adapter<TextListAdapter.TextViewHolder> implements View.OnCreateContextMenuListener
{
    public ArrayList<String> items;
    /**
     * Static, so shared across instances; set on each long-press before the menu opens, and -1
     * until then.
     */
    public static int selectedPosition=-1;

    Context context;

    public TextListAdapter(Context context, ArrayList<String> items)
    {
        this.context=context;
        this.items=items;
    }

    public static class TextViewHolder extends RecyclerView.ViewHolder
    {
        public TextView textView;

        public TextViewHolder(View v)
        {
            super(v);
            this.textView=v.findViewById(R.id.textContent);
        }
    }

    @Override
    public void onBindViewHolder(final TextViewHolder holder, final int position)
    {
        // The adapter itself builds the context menu; the long-press listener captures the
        // bind-time position.
        holder.itemView.setOnCreateContextMenuListener(this);
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                selectedPosition=position;
                v.showContextMenu();
                return true;
            }
        });
        holder.textView.setText(items.get(position));
    }

    @Override
    public int getItemCount()
    {
        if(items!=null)
            return items.size();
        return 0;
    }

    @Override
    public TextViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
    {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.single_text_edit_any_text, viewGroup, false);
        return new TextViewHolder(view);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Clearing before inflating leaves only the edit_any_text items in the menu.
        menu.clear();
        MenuInflater menuInflater = new MenuInflater(context);
        menuInflater.inflate(R.menu.edit_any_text, menu);
    }
}
