/*
 * Lists the files in the recordings directory and lets the user play or delete them. The directory
 * comes from the same RECORD_DIRECTORY preference and default that RecordService writes to.
 * loadRecordings reads it on every onStart, so files recorded in the meantime show up. A tap opens
 * the file in the player chosen by the DEFAULT_PLAYER preference, and a long press asks for
 * confirmation, deletes the file and reloads the list.
 */
package com.torrolia.videoplayertannan;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

public class RecordingsActivity extends AppCompatActivity {

    private RecyclerView recordingsView;
    private Toolbar toolbar;
    /**
     * Snapshot of the directory listing; it stays null until a listing succeeds, and getItemCount
     * treats null as no rows.
     */
    private File[] recordingFiles;
    private RecordingsAdapter adapter;

    /**
     * Builds a new adapter on each call instead of notifying the old one, so the list matches the
     * directory at that moment; if the directory is missing, the current adapter stays as it was.
     */
    private void loadRecordings() {
        String outPath;//main output path

        SharedPreferences sharedPreferences = getSharedPreferences("pref",MODE_APPEND);
        String defaultPath = Environment.getExternalStorageDirectory()+File.separator+"IPTV_Rec";
        outPath = sharedPreferences.getString("RECORD_DIRECTORY",defaultPath);
        // list recordings only when the directory exists
        File outParent = new File(outPath);
        if (outParent.exists()) {
            // listFiles returns null when the path cannot be listed, which the adapter counts as
            // zero items.
            recordingFiles = outParent.listFiles();
            adapter = new RecordingsAdapter();
            recordingsView.setAdapter(adapter);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recordings);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Recordings List");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);


        // No adapter is set here; onStart, which follows onCreate, sets it through loadRecordings.
        recordingsView = findViewById(R.id.rv_recordings);
        recordingsView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // close on the Up button
        if (id == android.R.id.home) {
            finish();
        }

        // The home item still reaches the superclass after finish().
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        loadRecordings();
    }

    private class RecordingsAdapter extends RecyclerView.Adapter<RecordingViewHolder> {

        @Override
        public RecordingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createRecordingViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecordingViewHolder holder, int position) {
            bindRecordingViewHolder(holder, position);
        }

        public void bindRecordingViewHolder(RecordingViewHolder holder, int position) {
            // Binds by index into the array captured at load time.
            holder.bind(recordingFiles[position]);
        }

        public RecordingViewHolder createRecordingViewHolder(ViewGroup parent, int viewType) {
            // inflate the item layout
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.recordings_list_item, parent, false);
            RecordingViewHolder viewHolder = new RecordingViewHolder(view);
            return viewHolder;
        }

        @Override
        public int getItemCount() {
            if (recordingFiles != null) {
                return recordingFiles.length;
            }
            return 0;
        }
    }

    private class RecordingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nameView;
        private LinearLayout root;
        private File file;

        public RecordingViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.txt_record_name);
            root = itemView.findViewById(R.id.root);
            root.setOnClickListener(this);
            // Returning true consumes the long press, so the normal click does not also fire.
            root.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AppUtils.showConfirm(RecordingsActivity.this, "Delete", "Are you sure you want to delete this recording?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // After the delete, the list is rebuilt 100 ms later by reading the
                            // directory again.
                            file.delete();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadRecordings();
                                }
                            },100);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    return true;
                }
            });
        }

        private void bind(File f) {
            nameView.setText(f.getName());
            this.file = f;
        }

        @Override
        public void onClick(View v) {
            if (v == root) {
                // Exo player is the fallback: a DEFAULT_PLAYER value other than 0 or 1 leaves this
                // intent in place.
                Intent intent = new Intent(getApplicationContext(), MovieExoVideoActivity.class);


                SharedPreferences sharedPreferences = getSharedPreferences("diptv",MODE_APPEND);
                // Read from the "diptv" preferences; 0 selects MovieExoVideoActivity, and 1, the
                // value used when the key is unset, selects VlcVideoActivity.
                int defaultPlayer = sharedPreferences.getInt("DEFAULT_PLAYER",1);
                switch (defaultPlayer) {
                    case 0:{
                        intent = new Intent(getApplicationContext(), MovieExoVideoActivity.class);
                        break;
                    }
                    case 1:{
                        intent = new Intent(getApplicationContext(), VlcVideoActivity.class);
                        break;
                    }
                }
                // The local file path goes in MOVIE_URL, and IS_RECORDING is 1 for either player.
                intent.putExtra("MOVIE_URL", file.getPath());
                intent.putExtra("IS_RECORDING",1);
                startActivity(intent);
            }
        }
    }
}
