/*
 * Builds a sectioned settings list for a sticky-header ListView from label strings, where a row's
 * position decides its layout. Row 0 uses the version layout, rows 1 to 6 the link layout with a
 * fixed icon each, and later rows the action layout. getItemViewType uses the same boundaries, so
 * a recycled convertView always carries the holder class the matching branch expects. getHeaderId
 * and getHeaderView split rows into sections by position, and the sticky-header library draws one
 * header per run of equal ids.
 */
package com.ralsalin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralsalin.R;
import com.ralsalin.utils.Constants;
import com.ralsalin.utils.NuggetTypeface;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class SettingsAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private LayoutInflater inflater;
    private List<String> info;
    private boolean showLogout;
    private boolean showReset;

    /**
     * The label list is stored as given, not copied, and its order must match the position rules
     * in getView and the header methods.
     */
    public SettingsAdapter(boolean showReset, boolean showLogout, Context context, List<String> info) {
        inflater = LayoutInflater.from(context);
        this.info = info;
        this.showLogout = showLogout;
        this.showReset = showReset;
    }

    @Override
    public int getCount() {
        return info.size();
    }

    @Override
    public Object getItem(int position) {
        return info.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow row order, not the labels.
        return position;
    }

    // One view type per row layout, so a scrolled-in row never gets another kind's view.
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // For example, position 0 gives 0, 4 gives 1 and 9 gives 2; the cut-offs match the
        // branches in getView.
        return position == 0 ? 0 : position <= 6 ? 1 : 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderVersion holderVersion;
        ViewHolderLinks holderLinks;
        ViewHolderAction holderAction;

        // Each branch inflates its layout and sets the typeface only when convertView is null. A
        // recycled view already has both, and its holder is read back from the tag.
        if (position == 0) {
            if (convertView == null) {
                holderVersion = new ViewHolderVersion();
                convertView = inflater.inflate(R.layout.settings_row_type_1, parent, false);
                holderVersion.text = (TextView) convertView.findViewById(R.id.text1);
                holderVersion.text.setTypeface(NuggetTypeface.getInstance(Constants.getContext()).getTypeFace());
                holderVersion.description = (TextView) convertView.findViewById(R.id.text2);
                holderVersion.description.setTypeface(NuggetTypeface.getInstance(Constants.getContext()).getTypeFace());
                convertView.setTag(holderVersion);
            } else {
                holderVersion = (ViewHolderVersion) convertView.getTag();
            }
            holderVersion.text.setText(info.get(position));
        } else if (position <= 6) {
            if (convertView == null) {
                holderLinks = new ViewHolderLinks();
                convertView = inflater.inflate(R.layout.settings_row_type_2, parent, false);
                holderLinks.text = (TextView) convertView.findViewById(R.id.text1);
                holderLinks.text.setTypeface(NuggetTypeface.getInstance(Constants.getContext()).getTypeFace());
                convertView.setTag(holderLinks);
            } else {
                holderLinks = (ViewHolderLinks) convertView.getTag();
            }
            holderLinks.text.setText(info.get(position));
            // Each position from 1 to 6 sets its own left icon, so a recycled link row never keeps
            // the previous row's icon.
            if (position == 1) {
                holderLinks.text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_settings_feedback, 0, 0, 0);
            } else if (position == 2) {
                holderLinks.text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_settings_mail, 0, 0, 0);
            } else if (position == 3) {
                holderLinks.text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_settings_facebook, 0, 0, 0);
            } else if (position == 4) {
                holderLinks.text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_settings_twitter, 0, 0, 0);
            } else if (position == 5) {
                holderLinks.text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_settings_pinterest, 0, 0, 0);
            } else if (position == 6) {
                holderLinks.text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_settings_slideshare, 0, 0, 0);
            }
        } else if (showLogout) {
            if (convertView == null) {
                holderAction = new ViewHolderAction();
                convertView = inflater.inflate(R.layout.settings_row_type_3, parent, false);
                holderAction.text = (TextView) convertView.findViewById(R.id.text1);
                holderAction.text.setTypeface(NuggetTypeface.getInstance(Constants.getContext()).getTypeFace());
                convertView.setTag(holderAction);
            } else {
                holderAction = (ViewHolderAction) convertView.getTag();
            }
            holderAction.text.setText(info.get(position));
        }

        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.settings_list_header, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.text.setTypeface(NuggetTypeface.getInstance(Constants.getContext()).getTypeFace());
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // Row 0 has no visible header. Rows 1–2 and rows 3–6 get their own titles, matching the
        // groups in getHeaderId, and the action rows an empty one.
        holder.text.setVisibility(View.VISIBLE);
        // Visibility is reset to VISIBLE just above so that a header view hidden for row 0 shows
        // again when it is reused for another section.
        if (position == 0) {
            holder.text.setVisibility(View.GONE);
        } else if (position == 1 || position == 2) {
            holder.text.setText("DON'T BE A STRANGER");
        } else if (position > 2 && position <= 6) {
            holder.text.setText("LET'S GET SOCIAL");
        } else {
            holder.text.setText("");
        }
        return convertView;
    }

    // Groups rows: version, contact, social links, actions
    @Override
    public long getHeaderId(int position) {
        // For example, position 2 returns 1 and position 3 returns 2, so rows 1–2 share one header
        // and rows 3–6 the next.
        if (position == 0)
            return 0;
        else if (position == 1 || position == 2)
            return 1;
        else if (position <= 6)
            return 2;
        else
            return 3;
    }

    /**
     * Holds the header's title view so reused header views skip the findViewById lookup.
     */
    class HeaderViewHolder {
        TextView text;
    }

    /**
     * Holder for the two text views of the row 0 layout.
     */
    class ViewHolderVersion {
        TextView text;
        TextView description;
    }

    /**
     * Holder for the link rows at positions 1 to 6, whose single text view also carries the icon.
     */
    class ViewHolderLinks {
        TextView text;
    }

    /**
     * Holder for action rows, the ones after position 6.
     */
    class ViewHolderAction {
        TextView text;

    }

}
