/*
 * Shows a grid of named sound buttons: a short tap passes the cell index to MainActivity, and a
 * long press opens a menu to share the sound or set it as a system tone. Both menu paths copy the
 * raw resource into a fixed folder on external storage through savefile. The field position
 * carries the long-pressed index from the grid listener to savefile and to setTone, which runs
 * later from a second dialog. Sharing uses a file with an ".mp3" suffix, while setting a tone uses
 * an extensionless file in the same folder. The items and soundfiles arrays are parallel, so entry
 * i of one belongs to entry i of the other.
 */
package com.ixdelia.solidsoundboard.tabs;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.ixdelia.solidsoundboard.MainActivity;
import com.ixdelia.solidsoundboard.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Tab1 extends Fragment {

    /**
     * Anchor view for the write-settings Snackbar in requestPermissions; it is assigned in
     * onCreateView, so requestPermissions must not run before the view exists.
     */
    View layout;

    /**
     * Raw audio resources aligned index for index with items: cell i shows items[i] and saves
     * soundfiles[i], so any insertion, removal or reorder must be made in both arrays at the same
     * spot.
     */
    public static int[] soundfiles = {
            R.raw.hey, R.raw.how_doing, R.raw.hows_goin, R.raw.goin_2, R.raw.goin_on, R.raw.sup, R.raw.hear_me,
            R.raw.you_there, R.raw.where_are_you, R.raw.nearby, R.raw.who_are_you, R.raw.who_are_you_2,
            R.raw.doing_here, R.raw.place, R.raw.happened, R.raw.military, R.raw.hate, R.raw.still_ok,
            R.raw.favor, R.raw.need_help, R.raw.captured, R.raw.locked, R.raw.torture, R.raw.holes, R.raw.door,
            R.raw.door_2, R.raw.codec_call, R.raw.transmission, R.raw.deepthroat, R.raw.deepthroat_2,
            R.raw.fox, R.raw.hacker, R.raw.password, R.raw.work, R.raw.work_2, R.raw.diversion,
            R.raw.diversion_2, R.raw.report, R.raw.my_names, R.raw.snake, R.raw.this_is_snake,
            R.raw.its_snake, R.raw.liquid_snake, R.raw.ninja, R.raw.call_me, R.raw.not_imp, R.raw.col,
            R.raw.baker, R.raw.frank, R.raw.roy, R.raw.ocelot, R.raw.otacon, R.raw.gray_fox,
            R.raw.mei_ling, R.raw.naomi, R.raw.meryl, R.raw.deepthroat, R.raw.informant, R.raw.enigma,
            R.raw.disposal, R.raw.dry, R.raw.roof, R.raw.slowly, R.raw.strange, R.raw.nobody_here,
            R.raw.no_guards, R.raw.too_quiet, R.raw.tank_hangar, R.raw.zanzibar, R.raw.part_japanese,
            R.raw.japanese, R.raw.yes, R.raw.yeah, R.raw.ok, R.raw.i_see, R.raw.got_it, R.raw.afraid_so,
            R.raw.serious, R.raw.no_problem, R.raw.glad_to_hear, R.raw.say_again, R.raw.no, R.raw.no_way,
            R.raw.impossible, R.raw.no_idea, R.raw.no_time, R.raw.great, R.raw.what, R.raw.what_say,
            R.raw.point, R.raw.mean, R.raw.say, R.raw.talkin_about, R.raw.a_do, R.raw.why, R.raw.why_should,
            R.raw.that_so, R.raw.right, R.raw.you_know, R.raw.how_about};

    /**
     * Labels double as saved file names and media titles; the two "Deepthroat" entries therefore
     * write the same file, and whichever is saved last replaces the other.
     */
    public String [] items = { "Hey", "How doing?", "How’s goin?", "Goin? 2", "Goin on?", "Sup?", "Hear me?",
            "You there?", "Where are you?", "Nearby?", "Who are you?", "Who are you? 2",
            "Doing here?", "Place?", "Happened?", "Military?", "Hate?", "Still ok?", "Favor", "Need help",
            "Captured", "Locked", "Torture", "Holes?", "Door", "Door 2", "Codec call", "Transmission?",
            "Deepthroat", "Deepthroat 2", "Fox?", "Hacker", "Password?", "Work?", "Work? 2", "Diversion?",
            "Diversion? 2", "Report", "My name’s", "Snake", "This is Snake", "It’s Snake", "Liquid Snake", "Ninja",
            "Call me", "Not imp", "Col.",  "Baker", "Frank", "Roy", "Ocelot", "Otacon", "Gray Fox",
            "Mei Ling", "Naomi", "Meryl", "Deepthroat", "Informant?",  "Enigma", "Disposal",
            "Dry", "Roof", "Slowly",  "Strange", "Nobody here", "No guards", "Too quiet", "Tank Hangar", "Zanzibar", "Part Japanese",
            "Japanese", "Yes",  "Yeah", "ok", "I see",  "Got it",  "Afraid so", "Serious",  "No problem",
            "Glad to hear",  "Say again",  "No", "No way", "Impossible",  "No Idea",  "No time",  "Great",   "What?",
            "What say?",   "Point?",   "Mean?",  "Say?",  "Talkin about?",   "Do?",  "Why?",   "Why should?",   "That so?",
            "Right?",   "You know?",   "How about?" };

    GridView myGridView;

    /**
     * Index of the last long-pressed cell; savefile and setTone build the file name from it, so it
     * has to be set before either runs.
     */
    int position;

    /**
     * Folder that setTone resolves tone files against; it must name the same path that savefile
     * writes into, or the registered tone points at a missing file.
     */
    File directory;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View tab1 = inflater.inflate(R.layout.tab1_layout, container, false);

        layout = tab1.findViewById(R.id.tab1);

        File path = Environment.getExternalStorageDirectory();

        // Same folder string as savefile and the share intent use; changing it in one place alone
        // breaks the other two.
        directory = new File(path.getAbsolutePath() + "/2131689542/");

        myGridView = tab1.findViewById(R.id.tabOneGridView);
        // The activity is passed as the adapter context so short taps can be forwarded to
        // MainActivity.
        myGridView.setAdapter(new CustomGridAdapter(getActivity(), items));
        myGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int index, long id) {
                // Saved for the dialog callbacks and for setTone, which takes no index argument
                // and reads this field instead.
                position = index;
                AlertDialog.Builder longPressMenu = new AlertDialog.Builder(getContext(),android.R.style.Theme_Material_Light_Dialog_Alert);
                // The order of these entries fixes the which values handled below: 0 shares, 1
                // sets a tone.
                CharSequence[] choose = new CharSequence[]{getText(R.string.share_sound_title), getText(R.string.set_tone_as_title)};

                longPressMenu.setItems(choose, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:

                                // Without the storage grant only the request is sent; nothing here
                                // retries the share after the user answers, so the user has to
                                // long-press again.
                                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    // Permission is not granted, request it
                                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            0);
                                } else {
                                // Permission has already been granted

                                savefile(index,true);

                                Intent sendaudio = new Intent(Intent.ACTION_SEND);
                                // The file was written synchronously just above, so it exists when
                                // the chooser target reads it; the path repeats savefile's ".mp3"
                                // name, and the authority must equal packageName + ".fileprovider"
                                // as FileProvider requires.
                                sendaudio.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", new File(Environment.getExternalStorageDirectory().toString() + "/2131689542/" + items[position] + ".mp3")));
                                sendaudio.setType("audio/mp3");
                                startActivity(Intent.createChooser(sendaudio, getText(R.string.share_sound_via)));
                                }
                             break;
                            case 1:

                                // Both requests it may start are asynchronous, so the checks below
                                // see the state from before the user answers and, on a first
                                // attempt, usually do nothing.
                                requestPermissions();

                                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                    // From Marshmallow on, changing default tones also needs the
                                    // separate write-settings grant checked by canWrite; older
                                    // versions need only the storage permission.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        if (Settings.System.canWrite(getContext())) {
                                            // The dialog is only queued for display here, so
                                            // savefile below finishes writing the extensionless
                                            // file before the user can pick a tone type and
                                            // trigger setTone.
                                            buildalertdielog_withpermissions();
                                            savefile(index, false);
                                        }
                                    } else {
                                        //below Marshmallow
                                        buildalertdielog_withpermissions();
                                        savefile(index,false);
                                    }
                                }
                                break;

                        }
                    }

                 });
                longPressMenu.create();
                // create() only builds a dialog that is discarded; show() builds and displays
                // another.
                longPressMenu.show();
                return true;
            }
        });

        return tab1;

    }

    /**
     * Acts only on Marshmallow and above, where the runtime storage permission and the
     * write-settings grant exist; below that the method does nothing.
     */
    private void requestPermissions(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                0);
                }

            // An indefinite Snackbar stays until the user taps OK, which opens this package's
            // write-settings page; the user must come back and long-press again.
            if(!Settings.System.canWrite(getContext())) {
                // Ask the user to allow changing system settings, needed to set tones

                Snackbar.make(layout, getText(R.string.notice_that_app_needs_access_to_settings), Snackbar.LENGTH_INDEFINITE)
                        .setAction("OK", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Context context = view.getContext();
                                Intent ringtone_settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" URI makes the settings screen open on this app's
                                // own switch rather than a list of apps.
                                ringtone_settings.setData(Uri.parse("package:" + context.getPackageName()));
                                ringtone_settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(ringtone_settings);
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Menu positions 0, 1 and 2 map to setTone types 1, 2 and 3, that is ringtone, notification
     * and alarm.
     */
    public void buildalertdielog_withpermissions()
    {
        AlertDialog.Builder longPressMenu;
        // The Material theme needs Lollipop, so older versions fall back to the Holo light dialog
        // theme.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            longPressMenu = new AlertDialog.Builder(getContext(),android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            longPressMenu = new AlertDialog.Builder(getContext(),AlertDialog.THEME_HOLO_LIGHT);
        }
        CharSequence[] choose = new CharSequence[]{getText(R.string.ringtone_title), getText(R.string.notification_title), getText(R.string.alarm_title)};

        longPressMenu.setItems(choose, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: // ringtone
                        Toast.makeText(getContext(), getText(R.string.ringtone_title), Toast.LENGTH_SHORT).show();
                        setTone(1);
                        break;
                    case 1: // notification
                        Toast.makeText(getContext(), getText(R.string.notification_title), Toast.LENGTH_SHORT).show();
                        setTone(2);
                        break;
                    case 2: // alarm
                        Toast.makeText(getContext(), getText(R.string.alarm_title), Toast.LENGTH_SHORT).show();
                        setTone(3);
                        break;

                }

            }

        });


        longPressMenu.create();
        longPressMenu.show();
    }

    /**
     * Copies soundfiles[index] into the folder under the name items[position], e.g. "Hey.mp3" when
     * isMp3 is true and "Hey" when false. The name comes from position but the audio from index,
     * so callers keep them equal. An existing file with the same name is overwritten.
     */
    public void savefile(int index, boolean isMp3)
    {
         // Create new file
        File soundDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/2131689542/");
        // The result is not checked; if the folder cannot be created, the FileOutputStream below
        // throws and the failure ends in the log.
        soundDirectory.mkdirs();

        File soundFile;
        if (isMp3){soundFile = new File(soundDirectory, items[position] + ".mp3");}
        else {soundFile = new File(soundDirectory, items[position]);}

        InputStream inputStream = getResources().openRawResource(soundfiles[index]);
        OutputStream outputStream = null;

        // Copy the raw resource into the file
        try {
            outputStream = new FileOutputStream(soundFile);

            // Copies in 1024-byte chunks until read returns -1; the last chunk may be shorter,
            // e.g. a 2500-byte sound is written as 1024, 1024 and 452 bytes.
            byte[] buff = new byte[1024];
            int len;
            while ((len = inputStream.read(buff, 0, buff.length)) != -1) {
                outputStream.write(buff, 0, len);
            }

        } catch (IOException e) {

            // Callers are not told of the failure, so they go on to share or register the file
            // regardless.
            Log.e("Failed to save file: ", "###");

        } finally {
            // Both streams are closed whether or not the copy failed.
            try {
                if (outputStream != null) outputStream.close();
                inputStream.close();
            } catch (IOException e) {
                Log.e("Failed to save file: ", "###");
            }
        }

    }


    /**
     * Inner class, so each instance is tied to this fragment; it keeps its own reference to the
     * label array passed in.
     */
    public class CustomGridAdapter extends BaseAdapter {
        private Context context;
        private String[] items;

        LayoutInflater inflater;

        public CustomGridAdapter(Context context, String[] items) {
            this.context = context;
            this.items = items;

            // The inflater is fetched once here and reused for every cell that needs a new view.
            this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Recycled cells are reused; the label and listener are set again on every call so a
            // reused button never keeps another cell's text or index.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.single_item, null);
            }

            Button button = convertView.findViewById(R.id.button);

            button.setText(items[position]);

            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    // Clicks are forwarded only when the adapter context is MainActivity;
                    // otherwise they are ignored.
                    if (context instanceof MainActivity) {
                        ((MainActivity) context).TabOneItemClicked(position);
                    }
                }
            });

                return convertView;

         }
    }

    /**
     * Registers the extensionless file in MediaStore and makes it the default for type 1 ringtone,
     * 2 notification or 3 alarm; any other value still inserts a row but sets no flags and no
     * default.
     */
    public void setTone(int type)
    {
        File toneFile = new File(directory, items[position]);

        try {

            ContentValues ringtoneData = new ContentValues();

            ringtoneData.put(MediaStore.MediaColumns.DATA, toneFile.getAbsolutePath());
            ringtoneData.put(MediaStore.MediaColumns.TITLE, items[position]);
            // The wildcard MIME type is used because the stored file has no extension to infer a
            // format from.
            ringtoneData.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            switch(type){
                case 1: ringtoneData.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                        ringtoneData.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                        ringtoneData.put(MediaStore.Audio.Media.IS_ALARM, false);
                    break;
                case 2: ringtoneData.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                        ringtoneData.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                        ringtoneData.put(MediaStore.Audio.Media.IS_ALARM, false);
                    break;
                case 3:
                    ringtoneData.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                    ringtoneData.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                    ringtoneData.put(MediaStore.Audio.Media.IS_ALARM, true); break;
            }
            ringtoneData.put(MediaStore.Audio.Media.IS_MUSIC, false);

            // Chooses the internal or external audio table based on where the path lies.
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(toneFile.getAbsolutePath());

            // Deleting any row with the same file path first keeps repeated picks of one sound
            // from piling up duplicate MediaStore entries.
            getContext().getContentResolver().delete(contentUri, "_data=?", new String[]{toneFile.getAbsolutePath()});

            // The row's URI is what RingtoneManager stores as the new default, so it must come
            // from this insert.
            Uri toneUri = getContext().getContentResolver().insert(contentUri, ringtoneData);
            // Set each one appropriately
            switch (type) {
                case 1: RingtoneManager.setActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_RINGTONE, toneUri);
                    break;

                case 2: RingtoneManager.setActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_NOTIFICATION, toneUri);
                    break;

                case 3: RingtoneManager.setActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_ALARM, toneUri);
                    break;
            }

            } catch (Exception exception) {
                // Any failure here, including a missing write-settings grant, is logged and shown
                // to the user.
                Log.e("Failed to save: ", "######");
                // Failures from the content resolver or RingtoneManager end here, so the user sees
                // a short message instead of a crash.
                Toast.makeText(getContext(), getText(R.string.failed_to_set_tone), Toast.LENGTH_SHORT).show();
        }

    }


}
