/*
 * Reads, writes and deletes one named text file in the app's files folder on external storage, and
 * parses it as an m3u playlist. Every method builds the same path from the external storage root,
 * "/Android/data/", the package name and "/files/", then appends the stored name. writeLine adds
 * one CRLF-terminated line per call, either truncating or appending. readFirstLine returns that
 * file's first line, and readPlaylist splits its lines into titles and entries. No call order is
 * required, but the readers return null when the file is missing or unreadable.
 */
package tv.dyndns.piet5211.rempotatoclient.playlist;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;

import tv.dyndns.piet5211.rempotatoclient.R;

public class PlaylistFile implements Serializable
{
    /**
     * Name of the file, resolved against the app's files folder by every method.
     */
    private String fileName;

    public PlaylistFile(String fileName)
    {
        this.fileName=fileName;
    }
    //read m3u playlist
    private PlaylistData parsePlaylist(Activity c,File playlistfile)
    {
        String data;
        ArrayList<String>result=new ArrayList<String>();
        ArrayList<String>titles=new ArrayList<String>();
        if (playlistfile == null)
        {
            return null;
        }
        // Proceeds only when the file exists and is readable; otherwise control reaches the final
        // return null.
        if (!(!playlistfile.exists() || !playlistfile.canRead()))
        {
            try
            {
                InputStream instream = new FileInputStream(playlistfile);
                BufferedReader buffreader=new BufferedReader(new InputStreamReader(instream));
                while ((data=buffreader.readLine())!=null)
                {
                    Log.i("play",data);
                    // Any line not starting with "#EXTINF:" goes to entries, including blank lines
                    // and other tags. For "#EXTM3U", "#EXTINF:5,A", "a.mp3" the entries are
                    // ["#EXTM3U", "a.mp3"] and the titles are ["A"].
                    if (data.startsWith("#EXTINF:"))
                    {
                        // The title is what follows the comma after the duration: for
                        // "#EXTINF:-1,Song" and "#EXTINF:2,Song" it is "Song". A line without a
                        // comma is taken whole.
                        String title=data.substring(data.indexOf(',')+1);
                        titles.add(title);
                    }
                    else
                    {
                        result.add(data);
                    }
                }
                buffreader.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // If reading fails partway, the lines gathered so far are still returned.
            PlaylistData playlistData=new PlaylistData();
            playlistData.entries=result;
            playlistData.titles=titles;
            return playlistData;
        }
        return null;
    }

    /**
     * With allowSDFailure true, only a read-write mount counts as available. With false, a
     * read-only mount is accepted too.
     */
    public static boolean isStorageAvailable(boolean allowSDFailure)
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) ||
                (!allowSDFailure && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    public PlaylistData readPlaylist(Activity c)
    {
        String path=Environment.getExternalStorageDirectory().toString()+"/Android/data/"+c.getPackageName()+"/files/";
        File dir=new File(path);
        File f=new File(dir,fileName);
        return parsePlaylist(c,f);
    }

    public void deleteFile(boolean showfeedback,Context c)
    {
        String path=Environment.getExternalStorageDirectory().toString()+"/Android/data/"+c.getPackageName()+"/files/";
        File dir=new File(path);
        File f=new File(dir,fileName);
        // delete returns false when the file is absent, so the "not deleted" message also covers a
        // missing playlist.
        if (f.delete())
        {
            if (showfeedback)
            {
                Toast.makeText(c,R.string.playlistdeleted, Toast.LENGTH_LONG).show();
            }

        }
        else
        {
            if (showfeedback)
            {
                Toast.makeText(c,R.string.playlistnotdeleted,Toast.LENGTH_LONG).show();
            }
        }
    }

    public void writeLine(boolean creatednew,boolean reset, Context c,String data)
    {
        FileOutputStream f=null;
        String path=Environment.getExternalStorageDirectory().toString()+"/Android/data/"+c.getPackageName()+"/files/";
        File dir=new File(path);
        // Creates the folder chain before the file is opened, so the first write succeeds on a
        // fresh install.
        dir.mkdirs();
        File file=new File(dir,fileName);
        // The old file is removed before the storage check, so a reset can delete it even when
        // nothing is then written.
        if (reset)
            file.delete();
        // Passing true demands a writable mount, since a read-only card cannot take the write.
        if (!isStorageAvailable(true))
        {
            Toast.makeText(c,R.string.SDcardnotmounted, Toast.LENGTH_LONG).show();
            return;
        }
        try
        {
            // reset truncates the file, otherwise bytes are appended to the end.
            if (reset)
                f=new FileOutputStream(file);
            else
                f=new FileOutputStream(file,true);
            // A null data still writes the terminator, which leaves an empty line.
            if (data!=null)
            {
                f.write(data.getBytes());
            }
            // Each call ends its line with CRLF. For example, writeLine with reset and "x", then
            // without reset and "y", gives "x\r\ny\r\n".
            f.write(("\r\n").getBytes());
            f.flush();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(c,R.string.datanotsaved, Toast.LENGTH_LONG).show();
        }
        finally
        {
            if (f!=null)
            {
                try{f.close();}catch(IOException e1){}
            }
        }
    }

    public String readFirstLine(boolean creatednew,Context c)
    {
        String s=null;
        String path=Environment.getExternalStorageDirectory().toString()+"/Android/data/"+c.getPackageName()+"/files/"+fileName;
        File f=new File(path);
        if (!(f==null || !f.exists() || !f.canRead()))
        {
            try
            {
                // An empty file makes readLine return null. The empty string survives only if
                // opening the file throws.
                s="";
                InputStream instream = new FileInputStream(f);
                BufferedReader buffreader=new BufferedReader(new InputStreamReader(instream));
                s=buffreader.readLine();
                buffreader.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return s;
    }
}
