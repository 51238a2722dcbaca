/*
 * Builds and shows a dialog for one sticker with its pack's title, author and optional privacy and
 * website links, and offers to add the sticker to or remove it from the favourites. It first looks
 * for the pack in the local database by authority and authority sticker id. If the pack is found,
 * it looks up the stored sticker to learn its favourite state; if not, the favourite button adds
 * the pack and the sticker to the database before marking the sticker. The lookup results live in
 * the static fields, which the button's listener reads when it is pressed.
 */
package com.welvivia.sticker_view.sticker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.sticker.ui.R;

import com.bumptech.glide.Glide;
import com.welvivia.sticker_view.sticker.database.StickerPackLoader;

public class StickerDialog
{
    /**
     * Static and reset on every showStickerDialog call, so a listener from an older dialog reads
     * whatever the latest call stored.
     */
    static StickerItem selectedSticker;
    /**
     * Null means no favourite button is offered; 0 labels the button as add, and any other value
     * labels it as remove.
     */
    static Integer lastFavourite;

    static void openUrl(Context context, String url)
    {
        context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
    }

    static void setStickerFavourite(Context context, long id, int favourite)
    {
        StickerManager.getInstance(context).setFavourite(context, id, favourite);
    }

    public static void showStickerDialog(Context context, StickerPack selectedPack, StickerItem selectedSticker, FileUriFactory fileUriFactory)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.sticker_dialog, null);
        TextView title =  dialogView.findViewById(R.id.title);
        TextView author =  dialogView.findViewById(R.id.author);
        TextView privacy = dialogView.findViewById(R.id.privacy);
        TextView website = dialogView.findViewById(R.id.website);
        ImageView icon =  dialogView.findViewById(R.id.icon);
        Glide.with(icon)
                .load(selectedSticker.filePath)
                .into(icon);
        title.setText(context.getString(R.string.pack_title, selectedPack.title));
        author.setText(context.getString(R.string.pack_author, selectedPack.author));
        final StickerPack pack;
        final boolean exist;
        Cursor c2 = StickerManager.getInstance(context).queryStickerPack(selectedPack.authority, String.valueOf(selectedPack.authorityStickerId));
        {
            if (c2.moveToNext()){
                pack = StickerPackLoader.readPack(c2);
            }else {
                pack = null;
            }
            // When the count is above zero, moveToNext has already succeeded, so pack is non-null
            // whenever exist is true.
            exist = c2.getCount() > 0;
            c2.close();
        }
        if (exist) {  // sticker pack installed
            privacy.setVisibility(View.GONE);
        }else {
            // A link is made clickable only when its URL contains https; otherwise its row is
            // hidden.
            if (selectedPack.privacyUrl != null && selectedPack.privacyUrl.contains("https"))
                privacy.setOnClickListener(v-> openUrl(context, selectedPack.privacyUrl));
            else privacy.setVisibility(View.GONE);
        }
        if (selectedPack.websiteUrl != null && selectedPack.websiteUrl.contains("https"))
            website.setOnClickListener(v-> openUrl(context, selectedPack.websiteUrl));
        else website.setVisibility(View.GONE);

        lastFavourite = null;
        StickerDialog.selectedSticker = null;
        // An installed pack whose stored sticker is not found by name leaves lastFavourite null,
        // so the dialog shows only the cancel button.
        if (exist)
        {
            Cursor c1 = StickerManager.getInstance(context).queryStickerByPackAndName(pack.localId, selectedSticker.name);
            try(StickerManager.StickerCursor $o =new StickerManager.StickerCursor(c1)){
                StickerDialog.selectedSticker = $o.readNextSticker();
                if (StickerDialog.selectedSticker != null){
                    StickerDialog.lastFavourite = StickerDialog.selectedSticker.favourite;
                    int i = StickerDialog.selectedSticker.favourite;
                }
            }
        }else {
            // A pack that is not installed always offers the add action.
            lastFavourite = 0;
        }
        builder.setView(dialogView);
        if (StickerDialog.lastFavourite != null)
            builder.setPositiveButton(StickerDialog.lastFavourite == 0 ? R.string.add_favourite : R.string.remove_favourite, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // For an unknown pack, the pack row is inserted first and then the sticker
                    // row. The sticker is pointed at the new pack id with a file path from
                    // fileUriFactory, and its favourite flag is set to 1, because lastFavourite is
                    // 0 on this path.
                    if (!exist)
                    {
                        long packId = StickerManager.getInstance(context).insertStickerPack(selectedPack, false, false);
                        selectedSticker.packId = packId;
                        selectedSticker.authorityStickerId = 1;
                        selectedSticker.filePath = fileUriFactory.create(selectedPack.authority, packId, selectedSticker.name).toString();
                        long stickerId = StickerManager.getInstance(context).insertSticker(selectedSticker, false);
                        setStickerFavourite(context, stickerId, lastFavourite == 0 ? 1 : 0);
                    }
                    else
                    {
                        // Toggles the stored row: 0 becomes 1, and any other value becomes 0.
                        setStickerFavourite(context, StickerDialog.selectedSticker.id, StickerDialog.lastFavourite == 0 ? 1 : 0);
                    }
                    dialog.dismiss();
                }
            });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    public interface FileUriFactory
    {
        Uri create(String authority, long packId, String name);
    }
}
