package com.ralsalin.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsalin.R;
import com.ralsalin.utils.SharedPreferencesManager;
import com.ralsalin.webservice.model.CollectionDAO;

/**
 * Adapter that is used to handle collection details.
 */
public class CollectionDetailsAdapter extends BaseAdapter {

    /**
     * Replaced by updateCollection and read on every getView.
     */
    private CollectionDAO collectionDAO;

    private LayoutInflater inflater;

    private ActionCollection actionCollection;

    /**
     * Constructor for CollectionDetailsAdapter
     * @param context
     * @param collectionDAO
     * @param actionCollection
     */
    public CollectionDetailsAdapter(Context context,CollectionDAO collectionDAO, ActionCollection actionCollection) {
        inflater = LayoutInflater.from(context);
        this.collectionDAO = collectionDAO;
        this.actionCollection = actionCollection;
    }

    /**
     * Returns the count of items displayed in the list; the details are shown in a single item
     * @return the list count
     */
    @Override
    public int getCount() {
        return 1;
    }

    /**
     * Used to get the item for a particular position.
     * @param position
     * @return always null
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    /**
     * Swaps the collection and redraws the single row with the new data.
     */
    public void updateCollection(CollectionDAO collectionDAO) {
        this.collectionDAO = collectionDAO;
        notifyDataSetChanged();
    }

    /**
     * Returns the id for a particular position
     * @param position
     * @return the position
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Populates the view for a particular position
     * @param position
     * @param convertView points an already created view that could be reused
     * @param parent
     * @return a view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // The holder caches all child lookups on first inflate so a reused row skips findViewById.
        if(convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.collection_detail_item, parent, false);

            holder.text = (TextView) convertView.findViewById(R.id.description);
            holder.actionCollection = (Button) convertView.findViewById(R.id.actionLibrary);

            holder.link1 = (ImageButton) convertView.findViewById(R.id.link1);
            holder.link2 = (ImageButton) convertView.findViewById(R.id.link2);

            holder.get =(TextView) convertView.findViewById(R.id.get);
            holder.countR =(TextView) convertView.findViewById(R.id.countR);
            holder.countS =(TextView) convertView.findViewById(R.id.countS);
            holder.secret =(TextView) convertView.findViewById(R.id.secret);
            holder.registered =(TextView) convertView.findViewById(R.id.registered);
            holder.countA =(TextView) convertView.findViewById(R.id.countA);
            holder.anonymous =(TextView) convertView.findViewById(R.id.anonymous);

            holder.opt1 = (LinearLayout) convertView.findViewById(R.id.opt1);
            holder.opt2 = (LinearLayout) convertView.findViewById(R.id.opt2);
            holder.opt3 = (LinearLayout) convertView.findViewById(R.id.opt3);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Stays empty if the conversion throws, including when the description is null.
        String description = "";
        try {
            // Reinterprets the text: each char is taken back as one ISO-8859-1 byte and the bytes
            // are decoded as UTF-8. Example: the two chars "Ã©" become "é".
            description = new String(collectionDAO.getDescription().getBytes("ISO-8859-1"),"UTF-8");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        holder.text.setText(description);

        if(collectionDAO.isFav()) {
            holder.actionCollection.setText(R.string.remove_collection);
        }
        else {
            holder.actionCollection.setText(R.string.add_collection);
        }
        // Listeners are set on every bind, so a reused row always calls the current
        // ActionCollection.
        holder.actionCollection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionCollection.onButtonPressed();
            }
        });
        holder.link1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionCollection.onLink1();
            }
        });
        holder.link2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionCollection.onLink2();
            }
        });
        holder.opt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionCollection.onOption1();
            }
        });
        holder.opt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionCollection.onOption2();
            }
        });
        holder.opt3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionCollection.onOption3();
            }
        });
        // An empty audible link hides the second link button and frees its space; a reused row
        // shows it again for a collection that has one.
        if(collectionDAO.getAudibleLink().length()==0){
            holder.link2.setVisibility(View.GONE);
        } else {
            holder.link2.setVisibility(View.VISIBLE);
        }
        // The three counts are refreshed on every bind; their colours change only under the
        // conditions below.
        holder.countA.setText(String.valueOf(collectionDAO.getAnonymousNuggetsCount()));
        holder.countR.setText(String.valueOf(collectionDAO.getRegisteredNuggetsCount()));
        holder.countS.setText(String.valueOf(collectionDAO.getSecretNuggetsCount()));
        // A user collection status of 3 highlights the secret count and its label in orange; any
        // other status gives them back the layout's dark gray.
        int darkGray = inflater.getContext().getResources().getColor(R.color.dark_gray);
        if(collectionDAO.getUserCollectionStatus()==3) {
            holder.countS.setTextColor(Color.parseColor("#ff7e00"));
            holder.secret.setTextColor(Color.parseColor("#ff7e00"));
        } else {
            holder.countS.setTextColor(darkGray);
            holder.secret.setTextColor(darkGray);
        }

        // Any stored Facebook, Twitter or LinkedIn id highlights the registered count and its
        // label; with none they are dark gray again.
        if(SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("facebook.id")!=null ||
            SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("twitter.id")!=null ||
                SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("linkedin.id")!=null) {
            holder.countR.setTextColor(Color.parseColor("#ff7e00"));
            holder.registered.setTextColor(Color.parseColor("#ff7e00"));
        } else {
            holder.countR.setTextColor(darkGray);
            holder.registered.setTextColor(darkGray);
        }

        return convertView;
    }

    /**
     * Host callbacks for the row's controls: the main button, the two link buttons and the three
     * option areas.
     */
    public interface ActionCollection {
        public void onButtonPressed();

        public void onLink1();

        public void onLink2();

        public void onOption1();

        public void onOption2();

        public void onOption3();
    }

    class ViewHolder {

        TextView text;
        Button actionCollection;
        TextView get;
        TextView countR;
        TextView countS;
        TextView secret;
        TextView registered;
        TextView countA;
        TextView anonymous;

        ImageButton link1;
        ImageButton link2;
        LinearLayout opt1;
        LinearLayout opt2;
        LinearLayout opt3;
    }
}
