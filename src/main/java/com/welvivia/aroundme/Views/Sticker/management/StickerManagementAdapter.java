/*
 * Binds sticker packs to list rows. Each row shows the title, author and cover of one pack. Row
 * and button taps are passed to OnStickerActionListener with the pack's localId. The adapter only
 * forwards these taps, and the host implementing the listener decides what a delete or share does.
 * A row's delete and share buttons are wired only when the pack's count is 1.
 */
package com.welvivia.aroundme.Views.Sticker.management;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.welvivia.aroundme.R;
import com.welvivia.sticker_view.sticker.StickerPack;
import com.vanniktech.emoji.EmojiTextView;

import java.util.ArrayList;
import java.util.List;

final class StickerManagementAdapter extends RecyclerView.Adapter<StickerManagementAdapter.StickerViewHolder> {

    /**
     * Holds the rows in display order; setStickers replaces it whole, and it is never edited
     * piecemeal.
     */
    private final List<StickerPack> stickers = new ArrayList<>();
    private OnStickerActionListener listener;
    private Context context;

    StickerManagementAdapter(Context context, OnStickerActionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Copies the references into the adapter's own list, so later changes to the caller's list are
     * not seen; a null argument throws in addAll. notifyDataSetChanged then rebinds every visible
     * row, since no finer change is known.
     */
    void setStickers(List<StickerPack> stickers) {
        this.stickers.clear();
        this.stickers.addAll(stickers);
        notifyDataSetChanged();
    }

    protected StickerManagementAdapter.StickerViewHolder createViewHolder(ViewGroup parent) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the layout's params resolve against it.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sticker_management_sticker_item, parent, false);
        return new StickerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(StickerManagementAdapter.StickerViewHolder holder, int position) {
        // isInStickerPacks is always false here, so every row shows its divider.
        holder.bind(context, listener, stickers.get(position), false);
    }

    @Override
    public StickerManagementAdapter.StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createViewHolder(parent);
    }

    @Override
    public int getItemCount() {
        return stickers.size();
    }

    /**
     * Looks up the row's child views once, so binding a recycled row only updates contents and
     * listeners.
     */
    static class StickerViewHolder extends RecyclerView.ViewHolder {

        private final ImageView coverImage;
        private final EmojiTextView titleView;
        private final TextView authorView;
        private final View divider;
        private final View actionButton;
        private final ImageView actionButtonImage;
        private final View shareButton;
        private final ImageView shareButtonImage;

        StickerViewHolder(View view) {
            super(view);
            coverImage = view.findViewById(R.id.sticker_management_cover);
            titleView = view.findViewById(R.id.sticker_management_title);
            authorView = view.findViewById(R.id.sticker_management_author);
            divider = view.findViewById(R.id.sticker_management_divider);
            actionButton = view.findViewById(R.id.sticker_management_action_button);
            actionButtonImage = view.findViewById(R.id.sticker_management_action_button_image);
            shareButton = view.findViewById(R.id.sticker_management_share_button);
            shareButtonImage = view.findViewById(R.id.sticker_management_share_button_image);
        }

        public void bind(Context context, final OnStickerActionListener listener,
                         final StickerPack sticker,
                         boolean isInStickerPacks) {
            // A missing title or author falls back to fixed text instead of leaving the field
            // blank.
            titleView.setText(sticker.title == null ? "Untitled" : sticker.title);
            authorView.setText(sticker.author == null ? "Unknown" : sticker.author);
            divider.setVisibility(isInStickerPacks ? View.GONE : View.VISIBLE);

            // Glide loads the cover in the background and cross-fades it in, tied to the given
            // context's lifecycle.
            Glide.with(context)
                    .load(sticker.iconUri)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(coverImage);
            if (sticker.count == 1) {
                actionButtonImage.setImageResource(R.drawable.ic_delete_white_fg);
                // identifier is always passed as null here, so listeners have to act on localId.
                actionButton.setOnClickListener(v -> listener.onDeleteClick(sticker.localId, null));
                shareButton.setVisibility(View.VISIBLE);
                shareButtonImage.setVisibility(View.VISIBLE);
                shareButton.setOnClickListener(v -> listener.onShareClick(sticker.localId, null));
            } else {
                // Holders are recycled, so listeners left over from a pack previously bound to
                // this holder are cleared; otherwise a tap here would act on that other pack.
                actionButton.setOnClickListener(null);
                shareButton.setOnClickListener(null);
            }
            shareButton.setVisibility(View.GONE);
            // Reset on every bind so a tap reports the pack now shown, not the one first bound to
            // this holder.
            itemView.setOnClickListener(v -> listener.onItemClick(sticker.localId, null));
        }
    }

    /**
     * Each callback gets the pack's localId and, from this adapter, a null identifier.
     */
    public interface OnStickerActionListener {

        /**
         * Called when the item is clicked.
         *
         * @param localId     the local id of the sticker pack.
         * @param identifier  the identifier of the sticker pack.
         */
        void onItemClick(long localId, String identifier);

        /**
         * Called when the share button is pressed.
         *
         * @param localId     the local id of the sticker pack.
         * @param identifier  the identifier of the sticker pack.
         */
        void onShareClick(long localId, String identifier);

        /**
         * Called when the delete button is pressed.
         *
         * @param localId     the local id of the sticker pack.
         * @param identifier  the identifier of the sticker pack.
         */
        void onDeleteClick(long localId, String identifier);
    }
}
