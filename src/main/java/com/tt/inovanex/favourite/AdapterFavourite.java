/*
 * Binds each saved favourite to a favorite_row view showing its artist and song, with a delete
 * button and two buttons that hand an "artist - song" or song-only search to other apps through
 * intents. Deletion runs through the row's click handler: it notifies the owner's
 * FavoriteListener, deletes the favourite, removes it from the list the adapter was built on and
 * refreshes the view.
 */
package com.tt.inovanex.favourite;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tt.inovanex.R;

import java.util.List;

public class AdapterFavourite extends ArrayAdapter<Favourite> {

    private final FavoriteListener callback;
    /**
     * This is the same list passed to super, so removing from it changes what the adapter shows
     * and counts.
     */
    private List<Favourite> favourites;

    public AdapterFavourite(Context context, List<Favourite> favourites, FavoriteListener favListener) {
        // Resource id 0 is never inflated, because getView inflates favorite_row itself.
        super(context, 0, favourites);
        this.favourites = favourites;
        callback = favListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        // Check if an existing view is being reused, otherwise inflate the view
        final Favourite favourite = getItem(position);
        // A recycled row keeps its old views, so every listener below is set again to capture this
        // position's favourite.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.favorite_row, parent, false);
        }
        // Lookup view for data population

        TextView tvArtist = convertView.findViewById(R.id.artist);
        TextView tvSong = convertView.findViewById(R.id.song);

        ImageView delete = convertView.findViewById(R.id.delete);

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is told first, while the favourite is still in the list;
                // notifyDataSetChanged then redraws the list without it.
                callback.onFavouriteDelete(favourite);
                favourite.delete();
                favourites.remove(favourite);
                notifyDataSetChanged();
            }
        });
        // Populate the data into the template view using the data object
        tvArtist.setText(favourite.getArtist());

        tvSong.setText(favourite.getSong());

        convertView.findViewById(R.id.iv_spotify).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

// Start an activity with a new intent
                Intent intent = new Intent(Intent.ACTION_MAIN);
                // Replaces the ACTION_MAIN given to the constructor; for artist "A" and song "B"
                // the query is "A - B".
                intent.setAction(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH);
                String query = favourite.getArtist()+" - "+favourite.getSong();
                intent.putExtra(SearchManager.QUERY, query);

                ComponentName spotifyComponent = new ComponentName("com.spotify.music","com.spotify.music.MainActivity");
                intent.setComponent(spotifyComponent);

                // If the named component is not installed, startActivity throws and a toast is
                // shown instead.
                try {
                    getContext().startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getContext(), "No se encontro la aplicación.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        convertView.findViewById(R.id.iv_youtube).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

// Start an activity with a new intent
                Intent intent = new Intent(Intent.ACTION_SEARCH);
                intent.setPackage("com.google.android.youtube");
                // Only the song title is searched here, unlike the artist-and-song query above.
                String query = favourite.getSong();
                intent.putExtra(SearchManager.QUERY, query);
                // Lets startActivity run even when getContext() is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );

                try {
                    getContext().startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getContext(), "No se encontro la aplicación.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Return the completed view to render on screen
        return convertView;
    }

    @Override
    public int getPosition(Favourite item) {
        return super.getPosition(item);
    }


    interface FavoriteListener {
        void onFavouriteDelete(Favourite favourite);
    }
}
