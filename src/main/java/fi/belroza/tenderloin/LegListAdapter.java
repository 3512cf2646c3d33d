/*
 * Renders a list of Leg objects as RecyclerView rows, one row per list element. onBindViewHolder
 * picks a row variant from the leg's validation state. Unvalidated and validated legs show one
 * mode icon, while invalidated legs show the discovered mode beside the corrected one. In every
 * case the row background takes the colour of the leg's label. Icons, colours, distance and
 * duration text come from ModeUtils. The list is stored by reference, so changes made to it appear
 * only after the usual notify calls.
 */
package fi.belroza.tenderloin;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.constraint.Group;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fi.belroza.app.tartu.R;
import fi.belroza.tenderloin.model.Leg;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LegListAdapter extends RecyclerView.Adapter<LegListAdapter.LegViewHolder> {

    private static final String TAG = LegListAdapter.class.getSimpleName();

    /**
     * Receives the adapter position passed to the bind that set up the row, together with that
     * row's Leg.
     */
    public interface OnLegClickListener {
        public void onLegClick(int position, Leg leg);
    }

    private final List<Leg> legs;
    private final OnLegClickListener listener;

    /**
     * Static and lazily built on the first bind, then shared by every adapter instance in the
     * process. Later changes to the format resource, such as a locale switch, are not picked up.
     */
    private static SimpleDateFormat dateFormat;

    LegListAdapter(List<Leg> legs, OnLegClickListener listener) {
        this.legs = legs;
        this.listener = listener;
    }

    /**
     * Unknown labels resolve to the unknown-mode icon through ModeUtils' default branch.
     */
    private static Drawable getModeIcon(Context context, String mode) {
        return ContextCompat.getDrawable(context, ModeUtils.getModeIconRes(mode));
    }

    /**
     * Rows are recycled, so this binder must undo what bindCorrected set: it hides the correction
     * group and clears both of its drawables.
     */
    private void bindValid(LegViewHolder holder, Leg leg) {
        holder.activityIcon.setVisibility(View.VISIBLE);

        holder.correctedGroup.setVisibility(View.GONE);
        holder.beforeCorrectionIcon.setVisibility(View.GONE);
        holder.beforeCorrectionIcon.setImageDrawable(null);
        holder.correctedIcon.setVisibility(View.GONE);
        holder.correctedIcon.setImageDrawable(null);

        Context context = holder.rootView.getContext();
        holder.activityIcon.setImageDrawable(getModeIcon(context, leg.getLabel()));
        holder.rootView.setBackgroundColor(getModeColor(context, leg.getLabel()));
    }

    private static int getModeColor(Context context, String mode) {
        return ContextCompat.getColor(context, ModeUtils.getModeColorRes(mode));
    }

    // Shows the discovered mode next to the mode it was corrected to
    private void bindCorrected(LegViewHolder holder, Leg leg) {
        // Mirror of bindValid: it hides the single icon and clears its drawable so a recycled
        // valid row does not leak its icon.
        holder.activityIcon.setVisibility(View.GONE);

        holder.correctedGroup.setVisibility(View.VISIBLE);
        holder.beforeCorrectionIcon.setVisibility(View.VISIBLE);
        holder.correctedIcon.setVisibility(View.VISIBLE);

        holder.activityIcon.setImageDrawable(null);
        Context context = holder.rootView.getContext();
        // The background follows getLabel, while the two icons use the discovered and corrected
        // labels.
        holder.rootView.setBackgroundColor(getModeColor(context, leg.getLabel()));
        holder.beforeCorrectionIcon.setImageDrawable(getModeIcon(context, leg.getDiscoveredLabel()));
        if (leg.getCorrectedLabel() == null) {
            Log.d(TAG, leg.toString());
        }
        holder.correctedIcon.setImageDrawable(getModeIcon(context, leg.getCorrectedLabel()));
    }

    @NonNull
    @Override
    public LegViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.leg_list_item, parent, false);
        return new LegViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LegViewHolder holder, int position) {
        final Leg leg = legs.get(position);
        // UNKNOWN and VALID share bindValid and differ only in the validation icon. INVALID alone
        // switches to the correction layout.
        switch (leg.getValidation()) {
            case UNKNOWN:
                holder.validationIcon.setImageDrawable(ContextCompat.getDrawable(holder.rootView.getContext(), R.drawable.ic_leg_not_yet_validated));
                bindValid(holder, leg);
                break;
            case INVALID:
                holder.validationIcon.setImageDrawable(ContextCompat.getDrawable(holder.rootView.getContext(), R.drawable.ic_leg_invalidated));
                bindCorrected(holder, leg);
                break;
            case VALID:
                holder.validationIcon.setImageDrawable(ContextCompat.getDrawable(holder.rootView.getContext(), R.drawable.ic_leg_validated));
                bindValid(holder, leg);
                break;
        }

        // Needs a Context for the pattern resource, which is why creation waits for the first
        // bind.
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat(holder.getContainer().getContext().getString(R.string.leg_time_format), Locale.ENGLISH);
        }

        Date date = leg.getDate();
        holder.distanceText.setText(ModeUtils.formatDistance(leg.getDistance()));
        holder.dateText.setText(dateFormat.format(date));
        holder.durationText.setText(ModeUtils.toDisplayDuration(leg.getDuration()));
        // The CO2 value is shown in grams with one decimal, for example 12.345 becomes "12.3g".
        holder.co2Text.setText(String.format(Locale.ENGLISH, "%.1fg", leg.getCo2()));

        // The listener is fixed per adapter, so either every row gets a click handler or none
        // does.
        if (listener != null) {
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the position captured when this row was bound.
                    listener.onLegClick(position, leg);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return legs.size();
    }

    /**
     * Looks up each subview once per inflated row, so binding does not repeat findViewById calls.
     */
    static class LegViewHolder extends RecyclerView.ViewHolder {

        View rootView;

        ImageView activityIcon;
        ImageView beforeCorrectionIcon;
        ImageView correctedIcon;
        Group correctedGroup;
        ImageView validationIcon;

        TextView dateText;
        TextView distanceText;
        TextView durationText;
        TextView co2Text;

        LegViewHolder(@NonNull View rootView) {
            super(rootView);
            this.rootView = rootView;

            activityIcon = rootView.findViewById(R.id.activity_icon);
            beforeCorrectionIcon = rootView.findViewById(R.id.discovered_activity_before_correction_icon);
            correctedIcon = rootView.findViewById(R.id.corrected_activity_icon);
            correctedGroup = rootView.findViewById(R.id.corrected_activity_group);
            validationIcon = rootView.findViewById(R.id.validation_icon);
            dateText = rootView.findViewById(R.id.date_text_view);
            distanceText = rootView.findViewById(R.id.distance_text_view);
            durationText = rootView.findViewById(R.id.duration_text_view);
            co2Text = rootView.findViewById(R.id.co2_text_view);
        }

        /**
         * Returns the same root view stored in rootView.
         */
        View getContainer() {
            return rootView;
        }
    }
}
