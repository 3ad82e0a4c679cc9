/*
 * Shows one card per Module in a RecyclerView, with a nested sub-card for the module's attached
 * key when it has one. onCreateViewHolder inflates the card_modules layout into a
 * ModulesViewHolder, and its constructor looks up every child view once. onBindViewHolder takes
 * the module at the requested position and hands it to the holder's bind. bind then fills in the
 * title, image, detail lines, tag chips and click handler, and shows or hides the key sub-card.
 * The adapter keeps the caller's list itself, so items the caller adds or removes change
 * getItemCount and what gets bound.
 */
package com.dormerex.flexassist.singleview;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.lujun.androidtagview.TagContainerLayout;

import com.dormerex.flexassist.R;
import com.dormerex.flexassist.common.FlexAssistUtilities;
import com.dormerex.flexassist.common.data.models.CyberKey;
import com.dormerex.flexassist.common.data.models.Module;

import java.util.ArrayList;
import java.util.List;

public class ModulesViewAdapter extends RecyclerView.Adapter<ModulesViewAdapter.ModulesViewHolder> {
    /**
     * Modules data.
     */
    private final ArrayList<Module> data;

    /**
     * On item click listener, and context.
     */
    private final OnItemClickListener mListener;
    /**
     * Passed unchanged into every bind call together with the listener.
     */
    private final Context context;

    /**
     * Constructor.
     *
     * @param data     Data for the recycler view.
     * @param listener On item click listener.
     * @param context  Context.
     */
    public ModulesViewAdapter(ArrayList<Module> data, OnItemClickListener listener, Context context) {
        // The list object is stored, not copied, so it must stay non-null for as long as the
        // adapter is attached.
        this.data = data;
        this.mListener = listener;
        this.context = context;
    }

    @Override
    public ModulesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself; passing the
        // parent still lets the layout's params be resolved against it.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.card_modules, parent, false);

        return new ModulesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ModulesViewHolder holder, int position) {
        // RecyclerView only asks for positions from 0 to getItemCount() - 1, so the lookup stays
        // within the list.
        Module item = data.get(position);

        holder.bind(item, mListener, context);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Interface for recycler view item clicks.
     */
    public interface OnItemClickListener {
        /**
         * Receives the Module bound to the tapped card, not its position.
         */
        void onItemClick(Module module);
    }

    /**
     * Class for each Modules card item.
     */
    public static class ModulesViewHolder extends RecyclerView.ViewHolder {
        /**
         * Card view.
         */
        private final View cardView;

        /**
         * Image of the card.
         */
        private final ImageView imageView;

        /**
         * Title of the card.
         */
        private final TextView titleView;

        /**
         * Detail text view.
         */
        private final TextView detailsView;

        /**
         * View for the tags container.
         */
        private final TagContainerLayout tagContainerDetails;

        /**
         * CyberKey
         **/

        private final RelativeLayout cyberKeyCardView;
        /**
         * These key sub-card views live inside the same card_modules layout as the module views.
         */
        private final ImageView cyberKeyImageView;
        private final TextView cyberKeyTitleView;
        private final TextView cyberKeyDetailsView;
        private final TagContainerLayout cyberKeyTagContainerDetails;

        /**
         * Constructor.
         *
         * @param itemView Card view.
         */
        public ModulesViewHolder(View itemView) {
            super(itemView);

            // The whole inflated item is the click target, so a tap anywhere on the card reaches
            // the listener.
            cardView = itemView;

            imageView = itemView.findViewById(R.id.image_modules);
            titleView = itemView.findViewById(R.id.title_modules);
            detailsView = itemView.findViewById(R.id.details_modules);
            tagContainerDetails = itemView.findViewById(R.id.tag_container_details);

            /**
             * CyberKey
             **/
            cyberKeyCardView = itemView.findViewById(R.id.card_cyberkey);
            // Looked up once here, so each rebind of a recycled holder does not search the view
            // tree again.
            cyberKeyImageView = itemView.findViewById(R.id.image_cyberkey);
            cyberKeyTitleView = itemView.findViewById(R.id.title_cyberkey);
            cyberKeyDetailsView = itemView.findViewById(R.id.details_cyberkey);
            cyberKeyTagContainerDetails = itemView.findViewById(R.id.tag_container_details_cyberkey);
        }

        /**
         * Binds all data to card view.
         *
         * @param module   Module.
         * @param listener Recycler view on item click listener.
         * @param context  Context.
         */
        public void bind(final Module module, final OnItemClickListener listener, Context context) {
            String titleText = module.getModuleName();
            // Computed once and used twice: for the title substitution below and for the Address
            // detail line.
            String addressHex = FlexAssistUtilities.intToHex(module.getAddress(), 2);
            // All three conditions must hold. A system module named INVALID_SERIAL at address 020F
            // gets the replacement title, while the same module at 0110 keeps its raw name.
            if (titleText.equals("INVALID_SERIAL") && module.isSystemModule() && (addressHex.equals("010F") || addressHex.equals("020F"))) {
                titleText = "Built-in Door Group";
            }
            titleView.setText(titleText);

            imageView.setImageResource(module.getImageId());

            // The detail lines are shown in the order they are added to this list.
            List<CharSequence> details = new ArrayList<>();
            CharSequence composedDetails = "";

            // The Serial line is left out when the serial is the empty string.
            if (!module.getSerial().equals("")) {
                details.add(FlexAssistUtilities.createDetailsText("Serial: ", module.getSerial()));
            }

            if (!addressHex.equals("")) {
                details.add(FlexAssistUtilities.createDetailsText("Address: ", addressHex));
            }

            // PID is the only detail added unconditionally, so the list always has at least one
            // entry.
            details.add(FlexAssistUtilities.createDetailsText("PID: ", module.getPid()));

            // hasVersion() is checked first, and && short-circuits, so getVersion() is only read
            // when the module reports a version.
            if (module.hasVersion() && !module.getVersion().equals("")) {
                details.add(FlexAssistUtilities.createDetailsText("Version: ", module.getVersion()));
            }

            // A last-contact value of 0 means no Last Contact line is shown.
            if (module.getLastContact() != 0) {
                details.add(FlexAssistUtilities.createDetailsText("Last Contact: ", FlexAssistUtilities.getTimeAgo(module.getLastContact())));
            }

            // Folds the lines into one CharSequence starting from "". For example, serial "A1", no
            // version and no contact give Serial + Address + PID.
            for (int i = 0; i < details.size(); i++) {
                composedDetails = TextUtils.concat(composedDetails, details.get(i));
            }

            detailsView.setText(composedDetails);

            FlexAssistUtilities.setupModuleTagContainerDetails(module, tagContainerDetails);

            // The listener is replaced on every bind, so a recycled holder reports the module it
            // currently shows rather than the one it showed before.
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(module);
                }
            });

            /**
             * CyberKey
             **/

            if (module.getKey() != null) {
                // The sub-card is only filled when the module carries a key.
                CyberKey cyberKey = module.getKey();
                cyberKeyImageView.setImageResource(R.drawable.cyberkey);
                String cyberKeyName;
                // PIDs 114 to 119 each pick a fixed display name.
                switch (cyberKey.getPid()) {
                    case 118:
                        cyberKeyName = "CyberKey Flash";
                        break;

                    case 116:
                        cyberKeyName = "CyberKey 2019 USB";
                        break;

                    case 117:
                        cyberKeyName = "CyberKey Blue 2";
                        break;

                    case 119:
                        cyberKeyName = "CyberKey WiFi 2";
                        break;

                    case 115:
                        cyberKeyName = "CyberKey Plus";
                        break;

                    case 114:
                        cyberKeyName = "CyberKey Air";
                        break;

                    // Any other PID falls back to the generic name.
                    default:
                        cyberKeyName = "CyberKey";
                        break;
                }

                cyberKeyTitleView.setText(cyberKeyName);
                // All seven lines are always shown in this fixed order, and "%" is appended to the
                // volt percent.
                cyberKeyDetailsView.setText(TextUtils.concat(
                        FlexAssistUtilities.createDetailsText("Serial: ", cyberKey.getSerial()),
                        FlexAssistUtilities.createDetailsText("PID: ", cyberKey.getPid()),
                        FlexAssistUtilities.createDetailsText("SWV: ", cyberKey.getSwv()),
                        FlexAssistUtilities.createDetailsText("Build: ", cyberKey.getBuild()),
                        FlexAssistUtilities.createDetailsText("Volt Percent: ", String.valueOf(cyberKey.getVoltPercent()) + "%"),
                        FlexAssistUtilities.createDetailsText("Voltage: ", cyberKey.getVoltage()),
                        FlexAssistUtilities.createDetailsText("Script Version: ", cyberKey.getScriptVersion())
                ));

                FlexAssistUtilities.setupCyberKeyTagContainerDetails(cyberKey, cyberKeyTagContainerDetails);

                // Visibility is set in both branches because holders are reused.
                cyberKeyCardView.setVisibility(View.VISIBLE);
            } else {
                // Without this, a holder that showed a key earlier would keep its stale sub-card
                // when bound to a keyless module.
                cyberKeyCardView.setVisibility(View.GONE);
            }
        }
    }
}
