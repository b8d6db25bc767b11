/*
 * Reads and writes one string in an app-private file whose name is fixed at construction. Each
 * method opens, uses and closes its own stream per call, so an instance holds no open state
 * between calls.
 */
package prireto.google.nexus4;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class Settings {
    private String fileName = "";

    public Settings(String fileName)
    {
        this.fileName = fileName;
    }


    /**
     * Returns the whole file as a string. A missing file or any read failure gives an empty
     * string. Bytes are decoded with the platform default charset.
     */
    public String ReadSettings(Context context)
    {
        FileInputStream fIn = null;

        String data = "";
        try
        {
            fIn = context.openFileInput(fileName);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int bytesRead = 0;
            // Copies in 1024-byte chunks until read returns -1, so a file of any length is read
            // whole.
            while ((bytesRead = fIn.read(b)) != -1) {
                bos.write(b, 0, bytesRead);
            }
            byte[] inputBuffer = bos.toByteArray();

            data = new String(inputBuffer);
        }
        catch (FileNotFoundException e) {
            // no settings saved yet
        }
        catch (Exception e) {
            e.printStackTrace();
            data = "";
        }
        finally
        {
            try
            {
                if (fIn != null) fIn.close();
            }catch (IOException e) { e.printStackTrace(); }
        }
        return data;
    }


    public void WriteSettings(Context context, String data)
    {
        FileOutputStream fOut = null;
        OutputStreamWriter osw = null;
        try
        {
            // MODE_PRIVATE replaces any earlier contents rather than appending. Errors are only
            // printed, so callers get no failure signal.
            fOut = context.openFileOutput(fileName, context.MODE_PRIVATE);
            osw = new OutputStreamWriter(fOut, "utf8");

            osw.write(data);
            osw.flush();
        }
        catch (Exception e) {e.printStackTrace();}
        finally
        {
            try
            {
                if(osw != null) osw.close();
                if(fOut != null) fOut.close();
            }
            catch (IOException e) {e.printStackTrace();}
        }
    }
}
