/*
 * Downloads a URL into the cache's thumbnails directory and writes a ".data" file beside it
 * holding the URL. A later call with the same file name and URL then skips the download. Bodies
 * are buffered in memory and capped at 2,000,000 bytes. deleteThumbnailsKeepLast trims a directory
 * to its 400 most recently modified files.
 */
package prireto.google.nexus4;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Comparator;

import org.acra.ErrorReporter;
import org.apache.http.util.ByteArrayBuffer;

public class downloadMan {

	public void DownloadFromUrl(String URL, String fileName, Context ctx) {

		// Ends with a slash; every file path is path plus name.
		String path = ctx.getCacheDir() + "/thumbnails/";
		
		// An existing file is re-downloaded only when its sidecar is missing, unreadable or holds
		// a different URL.
		if (is_file(fileName, path))
		{
			if (!isUpdateNeeded(fileName, URL, path))
				return;
			//else - we need update
		}

		InputStream is = null;
		try {
			// Records the URL in the crash reporter before any network work.
			ErrorReporter.getInstance().putCustomData("BITMAP URL:", URL);
			
			File dir = new File(path);
			dir.mkdirs();

			URL url = new URL(URL);
			File file = new File(fileName);

			URLConnection ucon = url.openConnection();
			is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is, 8000);

			ByteArrayBuffer baf = new ByteArrayBuffer(50);
			int current = 0;
			int size = 0;
			while((current = bis.read())!= -1){
				baf.append((byte)current);
				size++;
				// The 2,000,001st byte aborts. The sidecar is written but the image is not, so the
				// image is still absent on the next call.
				if(size > 2000000)
				{
					// fileName needs a '.'; without one, substring throws an unchecked exception
					// that escapes the IOException catch. "a.b.png" gives "a.b.data".
					FileOutputStream fos = new FileOutputStream(path + fileName.substring(0, fileName.lastIndexOf('.')) + ".data");
					PrintStream ps = new PrintStream(fos);
					ps.println(URL);
					fos.close();
					throw new IOException("File is over 2 MB");
				}
			}

			FileOutputStream fos = new FileOutputStream(path + file);
			fos.write(baf.toByteArray());
			fos.close();

			FileOutputStream fos2 = new FileOutputStream(path + fileName.substring(0, fileName.lastIndexOf('.')) + ".data");
			PrintStream ps2 = new PrintStream(fos2);
			ps2.println(URL);
			fos2.close();

		} catch (IOException e) {
			// Failures are logged and swallowed, so callers get no signal.
			e.printStackTrace();
			Log.d("Thumbnail Download Error", "Error: " + e);
		} finally {
			try { if (is != null) is.close(); } catch (IOException e) {}
		}
	}
	
	private boolean isUpdateNeeded(String fileName, String URL, String path)
	{
		try{
			String dataPath = path + fileName.substring(0, fileName.lastIndexOf('.')) + ".data";
			FileInputStream fis = new FileInputStream(dataPath);
			DataInputStream in = new DataInputStream(fis);
			// Reads the line println wrote, without its terminator, so an unchanged URL compares
			// equal.
			String oldURL = in.readLine();
			fis.close();
			if (URL.equals(oldURL))
				return false;
		} catch(Exception e) {}
		//a changed URL or an unreadable data file - we should re-download anyway
		return true;
	}
	
	public boolean is_file(String fileName, String path)
	{
		File Fpath = new File(path + fileName);
		return Fpath.exists();
	}

	
	public static void deleteThumbnailsKeepLast(String path)
	{
		File thumnailsPathFile = new File(path);
		File[] thumbnailsFiles = thumnailsPathFile.listFiles();
		if(thumbnailsFiles != null)
		{
			Arrays.sort(thumbnailsFiles, new Comparator<File>(){
			    @Override
				public int compare(File f1, File f2)
			    {
			        // Newer modification times sort first.
			        return f1.lastModified()>f2.lastModified() ? -1 : f1.lastModified()<f2.lastModified() ? 1 : 0;
			    } 
			});
			// Descending order, so index 0 is the newest. The first 400 files are kept and the rest
			// deleted.
			for(int i=400; i<thumbnailsFiles.length; i++)
				thumbnailsFiles[i].delete(); // delete file
		}
	}
	
    
}
