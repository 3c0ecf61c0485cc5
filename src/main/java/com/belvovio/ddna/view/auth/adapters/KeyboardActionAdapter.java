/*
 * Shows one button per profile in a RecyclerView, labelled with a string resource followed by the
 * profile name, and passes the tapped button's profile to a registered listener. The list comes in
 * through setProfiles, which triggers a full rebind. Until then the adapter reports zero rows.
 */
package com.belvovio.ddna.view.auth.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.belvovio.ddna.R;
import com.belvovio.ddna.model.Profile;

import java.util.List;

public class KeyboardActionAdapter extends RecyclerView.Adapter<KeyboardActionAdapter.KeyboardActionViewHolder> {

    private Context context;
    /**
     * Held by reference, not copied, so edits made to the list outside the adapter reach the view
     * only after setProfiles or another notify call.
     */
    private List<Profile> profiles;
    private OnProfileClickedListener listener;

    public KeyboardActionAdapter(Context context) {
        this.context = context;
    }

    public void setListener(OnProfileClickedListener listener) {
        this.listener = listener;
    }

    public void setProfiles(List<Profile> profiles) {
        this.profiles = profiles;
        notifyDataSetChanged();
    }

    @Override
    public KeyboardActionAdapter.KeyboardActionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.keyboard_action_list_item, parent, false);

        return new KeyboardActionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(KeyboardActionAdapter.KeyboardActionViewHolder holder, final int position) {
        final Profile profile = profiles.get(position);

        // The prefix and the name are joined with no separator, so any spacing must come from the
        // resource. For a profile named Work, the label is the prefix followed directly by Work.
        String txt = context.getString(R.string.touch_id_pin_for) + profile.getName();
        holder.button.setText(txt);

        // With no listener, the button's existing click handler is left as it is. Otherwise the
        // handler reads the listener field at click time, so a later setListener call redirects
        // clicks on rows already bound.
        if(listener != null){
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onProfileClicked(profile);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Returning 0 for a null list keeps onBindViewHolder from being called before setProfiles.
        return (profiles==null) ? 0 : profiles.size();
    }

    class KeyboardActionViewHolder extends RecyclerView.ViewHolder {

        protected Button button;

        KeyboardActionViewHolder(View itemView) {
            super(itemView);
            button = (Button)itemView.findViewById(R.id.buttonAction);
        }

    }

    public interface OnProfileClickedListener{
        void onProfileClicked(Profile p);
    }

}
