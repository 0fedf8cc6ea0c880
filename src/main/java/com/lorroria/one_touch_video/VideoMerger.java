/*
 * Joins MP4 clips into one file off the main thread using mp4parser: each input is parsed into a
 * Movie, all audio tracks and all video tracks are each appended into one track, and the result is
 * written to newFile. Callers set files, newFile, showDialog and callback before execute.
 * onPreExecute shows a blocking progress dialog when showDialog is set, and onPostExecute
 * dismisses it and calls back on the main thread with the path if writing succeeded.
 */
package com.lorroria.one_touch_video;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VideoMerger extends AsyncTask<String, Integer, String> {

    private Context context;
    public Callback callback;
    public List<String> files = new ArrayList<>();
    public String newFile = "";
    /**
     * MainActivity sets this per merge: true when sharing, false for silent merges.
     */
    public boolean showDialog = true;
    private ProgressDialog progressDialog;

    public VideoMerger(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        if (showDialog) {
            progressDialog = ProgressDialog.show(context, "Preparing for sharing", "Please wait...", true);
        }
    }

    @Override
    protected String doInBackground(String... params) {
        // Clips are appended in list order, the recording order that FilesManager gives.
        int count = this.files.size();
        try {
            List<Movie> inMovies = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                try {
                    // A clip that fails to parse is logged and skipped, so the rest still merge.
                    inMovies.add(MovieCreator.build(this.files.get(i)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            List<Track> videoTracks = new LinkedList<>();
            List<Track> audioTracks = new LinkedList<>();
            for (Movie m : inMovies) {
                for (Track t : m.getTracks()) {
                    // "soun" and "vide" are the MP4 handler types for sound and video; other
                    // tracks are dropped.
                    if (t.getHandler().equals("soun")) {
                        audioTracks.add(t);
                    }
                    if (t.getHandler().equals("vide")) {
                        videoTracks.add(t);
                    }
                }
            }
            Movie result = new Movie();
            if (audioTracks.size() > 0) {
                // AppendTrack joins tracks end to end in list order, e.g. clips of 3 s and 5 s
                // give an 8 s audio track.
                result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
            }
            if (videoTracks.size() > 0) {
                result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
            }

            Container out = new DefaultMp4Builder().build(result);
            // "rw" creates the file if it is missing and writes over the empty one made by
            // createExternalVideoFileAndGetPath.
            FileChannel fc = new RandomAccessFile(this.newFile, "rw").getChannel();
            try {
                out.writeContainer(fc);
            } finally {
                // The channel is closed even if writing fails.
                fc.close();
            }


        } catch (Exception e) {
            // E.g. storage full, or no clip could be read so the movie has no track. No path is
            // returned, so the callback doesn't run and the clips stay.
            e.printStackTrace();
            return null;
        }
        return this.newFile;
    }

    @Override
    protected void onPostExecute(String file) {
        super.onPostExecute(file);
        if (showDialog) {
            // The dialog exists because showDialog was already true in onPreExecute.
            progressDialog.dismiss();
        }
        if (callback != null && file != null) {
            callback.onCompleted(file);
        }
    }

    public interface Callback {
        void onCompleted(String path);
    }
}
