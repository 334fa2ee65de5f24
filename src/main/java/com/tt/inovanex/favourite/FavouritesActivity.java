/*
 * Reads every stored Favourite once in onCreate and gives them to AdapterFavourite with this
 * activity as the listener; the delete callback here only shows a short toast.
 */
package com.tt.inovanex.favourite;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.Toast;

import com.orm.SugarRecord;
import com.tt.inovanex.R;

/**
 * Lists the saved favourites; each row deletes itself or searches its song in another app.
 */
public class FavouritesActivity extends AppCompatActivity implements AdapterFavourite.FavoriteListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourites);
        ListView list = findViewById(R.id.favourites_list);
        // The list is read only here, so rows added elsewhere appear on the next visit.
        list.setAdapter(new AdapterFavourite(this, SugarRecord.listAll(Favourite.class), this));
    }

    @Override
    public void onFavouriteDelete(Favourite favourite) {
        Toast.makeText(this, getString(R.string.favourite_deleted), Toast.LENGTH_SHORT).show();
    }
}
