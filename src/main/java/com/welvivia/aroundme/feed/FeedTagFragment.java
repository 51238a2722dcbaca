/*
 * Shows a closable window of tag chips in a RecyclerView laid out by a chips layout manager. The
 * chips come from three parallel resource arrays: names, border colours and icons. Tapping a chip
 * sends its position, as a decimal string, to the listener given to the constructor. The close
 * button removes the fragment with a fragment transaction. The adapter keeps an icon TypedArray
 * obtained when the view is built, and onDestroyView recycles it, so each recreated view gets a
 * fresh adapter and array.
 */
package com.welvivia.aroundme.feed;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;
import com.welvivia.aroundme.OtherClasses.DataTypes.ChatListData;
import com.welvivia.aroundme.OtherClasses.callbacks.StringListener;
import com.welvivia.aroundme.OtherClasses.holders.ContactViewHolder;
import com.welvivia.aroundme.R;

import java.util.ArrayList;

public class FeedTagFragment extends Fragment implements LoaderManager.LoaderCallbacks<ArrayList<ChatListData>> {

    RecyclerView tagList;
    ImageButton closeButton;

    /**
     * Handed to the adapter in onCreateView. It stays null when the no-argument constructor is
     * used.
     */
    StringListener listener;
    TagAdapter adapter;

    /**
     * The framework calls this constructor when it recreates the fragment, so a restored instance
     * starts with a null listener.
     */
    public FeedTagFragment() {
    }

    public FeedTagFragment(StringListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View view = inflater.inflate(R.layout.feed_tag_selection_window_fragment, container, false);

        tagList = view.findViewById(R.id.tag_listview);
        closeButton = view.findViewById(R.id.close_button);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing the fragment tears down its view, which runs onDestroyView and recycles
                // the icon array.
                getFragmentManager().beginTransaction().remove(FeedTagFragment.this).commit();
            }
        });

        /** layout manager **/
        ChipsLayoutManager.Builder builder = ChipsLayoutManager.newBuilder(getActivity());
        builder.setChildGravity(Gravity.TOP);
        builder.setScrollingEnabled(true);
        // Every chip gets CENTER gravity, whatever its position.
        builder.setGravityResolver(new IChildGravityResolver() {
            @Override
            public int getItemGravity(int position) {
                return Gravity.CENTER;
            }
        });
        builder.setOrientation(1);
        ChipsLayoutManager.StrategyBuilder c = builder.setRowStrategy(5);
        c.withLastRow(true);
        ChipsLayoutManager chipLayoutManager = c.build();

        tagList.setLayoutManager(chipLayoutManager);
        tagList.setNestedScrollingEnabled(false);
        // The same dimension sets both the horizontal and the vertical gap between chips.
        tagList.addItemDecoration(new com.beloo.widget.chipslayoutmanager.SpacingItemDecoration(
                getResources().getDimensionPixelOffset(R.dimen.chip_item_space),
                getResources().getDimensionPixelOffset(R.dimen.chip_item_space)
        ));

        // All three arrays are read at the same adapter position, so their order must match. The
        // item count comes from the names array alone, so a shorter colour array would throw
        // ArrayIndexOutOfBoundsException when a chip is bound.
        adapter = new TagAdapter(getActivity(), getActivity().getResources()
                .getStringArray(R.array.feed_tag_list), getActivity().getResources()
                .getIntArray(R.array.feed_tag_color), listener);
        tagList.setAdapter(adapter);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A recycled TypedArray must not be read again, and recycling it twice throws. Clearing
        // the adapter reference and checking for null keeps a repeat onDestroyView from touching
        // it.
        if (adapter != null) {
            adapter.icons.recycle();
            adapter = null;
        }
    }

    @Override
    public Loader<ArrayList<ChatListData>> onCreateLoader(int id, Bundle args) {
        return null;
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<ChatListData>> loader, ArrayList<ChatListData> data) {

    }

    @Override
    public void onLoaderReset(Loader<ArrayList<ChatListData>> loader) {

    }

    /**
     * Binds chip i to tag name i, icon i and border colour i, and hides the dismiss view. Being a
     * static class, it holds no hidden reference to the fragment.
     */
    private static class TagAdapter extends RecyclerView.Adapter<ContactViewHolder> {

        Context context;
        String[] tags;
        int[] colors;
        TypedArray icons;
        StringListener listener;

        public TagAdapter(Context context, String[] tags, int[] colors, StringListener listener) {
            this.context = context;
            this.tags = tags;
            this.colors = colors;
            // The array stays open for the adapter's whole life so that each bind can read
            // resource ids. The fragment recycles it in onDestroyView.
            this.icons = context.getResources().obtainTypedArray(R.array.feed_tag_icon);
            this.listener = listener;
        }

        @Override
        public void onBindViewHolder(ContactViewHolder holder, final int position) {
            holder.nameView.setText(tags[position]);
            holder.dismissView.setVisibility(View.GONE);

            // getResourceId falls back to -1 when the entry at this position is not a resource
            // reference.
            holder.avatarView.setImageResource(icons.getResourceId(position, -1));
            holder.avatarView.setBorderColor(colors[position]);
            holder.resize(context, false);
            // The position is captured when the chip is bound, which holds because the arrays
            // never change. Tapping the third chip reports "2".
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A fragment restored by the system has no listener.
                    if (listener != null)
                        listener.onStringSelected(String.valueOf(position));
                }
            });
        }

        @Override
        public int getItemCount() {
            // Only the names array decides how many chips there are.
            return tags.length;
        }

        @Override
        public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View contactView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.single_chip_contact_view, parent, false);
            return new ContactViewHolder(contactView);
        }
    }
}
