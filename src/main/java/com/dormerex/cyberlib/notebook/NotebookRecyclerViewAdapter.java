/*
 * Feeds note rows to a RecyclerView and narrows them with a text filter. It keeps the full list it
 * was built with, which it only reads, and a filtered copy that the RecyclerView binds from. The
 * filter computes matches from the full list, then refills the copy and redraws every row. Each
 * row shows category colors, a photo marker, note text, modified time and person name, and reports
 * clicks to the supplied listener.
 */
package com.dormerex.cyberlib.notebook;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dormerex.cyberlib.R;
import com.dormerex.cyberlib.models.Notebook;

import java.util.ArrayList;
import java.util.List;

public class NotebookRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    private final OnItemClickListener listener;
    /**
     * Holds the caller's list object itself, so the caller's later changes to it affect the next
     * filter run but not the rows shown until then.
     */
    private final ArrayList<Notebook> notebooksAll;
    /**
     * Every position the RecyclerView asks about indexes this list, so it must change only
     * together with a notify call.
     */
    private final ArrayList<Notebook> notebooksFiltered;

    public NotebookRecyclerViewAdapter(ArrayList<Notebook> items, OnItemClickListener listener) {
        notebooksAll = items;
        notebooksFiltered = new ArrayList<>(items);
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_notes_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ViewHolder vh = (ViewHolder) holder;
        Notebook item = notebooksFiltered.get(position);
        vh.bind(item, listener);
    }

    @Override
    public int getItemCount() {
        return notebooksFiltered.size();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    private final Filter filter = new Filter() {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            List<Notebook> filteredList = new ArrayList<>();

            if (charSequence == null || charSequence.length() == 0) {
                filteredList.addAll(notebooksAll);
            } else {
                // Lowercased and trimmed only after the emptiness check: a query of three spaces
                // becomes "" here, and because every string contains "", all items match.
                String filterPattern = charSequence.toString().toLowerCase().trim();

                for (Notebook notebook : notebooksAll) {
                    boolean filterMatch = false;

                    // A note matches if the pattern is a substring of its note text, person name
                    // or category name, checked in that order; for example "PAINT " becomes
                    // "paint" and matches a note reading "Buy Paint".
                    if (notebook.getNote().toLowerCase().contains(filterPattern))
                        filterMatch = true;
                    else if (notebook.getPersonName().toLowerCase().contains(filterPattern))
                        filterMatch = true;
                    else if (notebook.getCategoryName().toLowerCase().contains(filterPattern))
                        filterMatch = true;

                    if (filterMatch)
                        filteredList.add(notebook);
                }
            }

            FilterResults results = new FilterResults();
            results.values = filteredList;
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            notebooksFiltered.clear();
            notebooksFiltered.addAll((List) filterResults.values);
            notifyDataSetChanged();
        }

    };

    public interface OnItemClickListener {
        void onItemClick(Notebook item);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final LinearLayout layoutCategory;
        public final TextView textCategory;
        public final ImageView imageHasPhoto;
        public final TextView textNote;
        public final TextView textModified;
        public final TextView textPersonName;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            layoutCategory = view.findViewById(R.id.layout_category);
            textCategory = view.findViewById(R.id.text_category);
            imageHasPhoto = view.findViewById(R.id.image_has_photo);
            textNote = view.findViewById(R.id.text_note);
            textModified = view.findViewById(R.id.text_modified);
            textPersonName = view.findViewById(R.id.text_person_name);
        }

        /**
         * Each view is set on every bind, both color branches included, because holders are reused
         * and a view left unset would keep the previous note's values.
         */
        public void bind(final Notebook notebook, final OnItemClickListener listener) {
            textCategory.setText(notebook.getCategoryName());
            String bgColor = notebook.getCategoryBgColor();
            // An empty color gives the row's default: no background, and the text color of the
            // note text. Color.parseColor throws IllegalArgumentException on a malformed value.
            if (!bgColor.equals(""))
                layoutCategory.setBackgroundColor(Color.parseColor(bgColor));
            else
                layoutCategory.setBackground(null);
            String textColor = notebook.getCategoryTextColor();
            if (!textColor.equals(""))
                textCategory.setTextColor(Color.parseColor(textColor));
            else
                textCategory.setTextColor(textNote.getTextColors());
            imageHasPhoto.setVisibility(notebook.hasPicture() ? View.VISIBLE : View.GONE);
            textNote.setText(notebook.getNote());
            textModified.setText(notebook.getModified());
            textPersonName.setText(notebook.getPersonName());

            // Replaced on every bind and capturing this notebook, so a recycled row reports the
            // note it now shows.
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(notebook);
                }
            });
        }
    }
}
