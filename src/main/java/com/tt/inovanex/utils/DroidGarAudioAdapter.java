/*
 * Lists recorded audio files, one row per AudioFile showing its name and time, with delete, share
 * and play buttons. Delete removes the file from storage and then from the list. Share and play
 * hand the file's path to other apps through intents, and play also tells OnPlayListener that
 * playback began. stop releases a MediaPlayer if the adapter holds one.
 */
package com.tt.inovanex.utils;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.tt.inovanex.AudioFile;
import com.tt.inovanex.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class DroidGarAudioAdapter extends ArrayAdapter<AudioFile> {
    private String TAG = getClass().getSimpleName();

    private Context context;
    private List<AudioFile> audioFiles;

    private OnPlayListener onPlayListener;

    public interface OnPlayListener{
        void isPlaying(boolean isPlaying);
    }
    private MediaPlayer mPlayer;


    public DroidGarAudioAdapter(Context context, List<AudioFile> audioFiles, OnPlayListener onPlayListener) {
        super(context, android.R.layout.simple_list_item_1, audioFiles);
        this.context = context;
        this.audioFiles = audioFiles;
        this.onPlayListener = onPlayListener;
    }

    /**
     * Does nothing when no player is held; otherwise it stops, releases and drops the player, so a
     * second call returns early.
     */
    public void stop(){
        if (mPlayer==null) return;
        mPlayer.stop();
        mPlayer.release();
        mPlayer=null;
    }

    @Override
    public int getCount() {
        // The same list object was given to the superclass, so removals through remove() shrink it
        // and this count follows.
        return audioFiles.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on each call rather than reusing convertView, so the listeners
        // below always bind to this position's item.
        View rowView = inflater.inflate(R.layout.row_droidgar_audio_file, parent, false);
        // Final so the click listeners below capture this row's item.
        final AudioFile audioFile = audioFiles.get(position);

        ((TextView) rowView.findViewById(R.id.name)).setText(audioFile.getName());
        ((TextView) rowView.findViewById(R.id.time)).setText(audioFile.getTime());

        rowView.findViewById(R.id.action_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete(audioFile);
            }
        });

        rowView.findViewById(R.id.action_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(audioFile.getPath());
            }
        });

        rowView.findViewById(R.id.action_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    play(audioFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        return rowView;
    }

    private void  play(AudioFile audioFile) throws IOException {
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(audioFile.getPath())), "audio/*");
        context.startActivity(intent);
        onPlayListener.isPlaying(true);
    }

    /**
     * The path becomes a file URI through Uri.fromFile, as in play.
     */
    private void share(String path) {
        Uri uri = Uri.fromFile(new File(path));
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("audio/*");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        context.startActivity(Intent.createChooser(share, "Share Sound File"));
    }

    private void delete(AudioFile item) {
        File file = new File(item.getPath());
        // The row leaves the list only when the file was really deleted; otherwise a longer toast
        // reports the failure and the list is unchanged.
        if (file.delete()) {
            Toast.makeText(context, context.getString(R.string.audioborrado), Toast.LENGTH_SHORT).show();
            remove(item);
            notifyDataSetChanged();
        } else {
            Toast.makeText(context, context.getString(R.string.audionoborrado), Toast.LENGTH_LONG).show();
        }
    }
}
