package com.dormerex.flexassist.singleview;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dormerex.cyberlib.hid.UsbInterfaceException;
import com.dormerex.cyberlib.hid.UsbPermissionsException;
import com.dormerex.flexassist.R;
import com.dormerex.flexassist.common.FlexAssistUtilities;
import com.dormerex.flexassist.common.data.models.Input;
import com.dormerex.flexassist.common.helpers.SupportLog;

import java.util.ArrayList;

/**
 * Shows one card per Input. The list is held by reference, so the caller's later changes to it
 * only appear after the matching notify call.
 */
public class InputsViewAdapter extends RecyclerView.Adapter<InputsViewAdapter.InputsViewHolder> {
    /**
     * Input data.
     */
    private final ArrayList<Input> data;

    /**
     * On item click listener.
     */
    private final OnItemClickListener mListener;

    /**
     * Constructor.
     *
     * @param data     Data for the recycler view.
     * @param listener On item click listener.
     * @param rootView Parent view.
     */
    public InputsViewAdapter(ArrayList<Input> data, OnItemClickListener listener, View rootView) {
        this.data = data;
        this.mListener = listener;
    }

    @Override
    public InputsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        View view = mInflater.inflate(R.layout.card_inputs, parent, false);

        return new InputsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(InputsViewHolder holder, int position) {
        // Relies on getItemCount matching the list size; a position past the end throws.
        Input item = data.get(position);

        holder.bind(item, mListener, position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Interface for recycler view item clicks.
     */
    public interface OnItemClickListener {
        void onItemClick(Input input, int position) throws UsbPermissionsException, UsbInterfaceException;
    }

    /**
     * Class for each Inputs card item.
     */
    public static class InputsViewHolder extends RecyclerView.ViewHolder {
        /**
         * Card view.
         */
        private final View cardView;

        /**
         * Title of the input.
         */
        private final TextView titlesTextView;

        /**
         * Detail text view.
         */
        private final TextView detailsTextView;

        /**
         * Constructor.
         *
         * @param itemView Card view.
         */
        public InputsViewHolder(View itemView) {
            super(itemView);

            cardView = itemView;

            titlesTextView = itemView.findViewById(R.id.title_text_inputs);

            // Detail text
            detailsTextView = itemView.findViewById(R.id.details_text_inputs);
        }

        /**
         * Binds all data to card view.
         *
         * @param input    Input.
         * @param listener Recycler view on item click listener.
         * @param position Position in the recycler view.
         */
        public void bind(final Input input, final OnItemClickListener listener, final int position) {

            titlesTextView.setText(input.getTitle());

            // An input number of 0 means no number line is shown; 3 gives "Input 3".
            String inputNum = input.getInputNum() != 0 ? "Input " + input.getInputNum() : "";

            detailsTextView.setText(TextUtils.concat(
                    FlexAssistUtilities.createDetailsText(inputNum, "")
            ));

            // The listener is set again on every bind because holders are recycled. It captures
            // the position passed at bind time, not the holder's current one.
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // onClick cannot throw checked exceptions, so USB permission or interface
                    // failures are only logged and the click is otherwise dropped.
                    try {
                        listener.onItemClick(input, position);
                    } catch (UsbPermissionsException | UsbInterfaceException e) {
                        SupportLog.log(e);
                    }
                }
            });
        }
    }
}
