/*
 * storeList writes the ids and replaces the whole file each time.
 */
package prireto.google.nexus4;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Keeps a list of post ids in a file of the app's files folder, one id a line.
 */
public class PostIdList {

	public static void storeList(Context context, ArrayList<Integer> postIds, String fileName) {
		StringBuilder sb = new StringBuilder();
		// [12, 7] is written as "12\n7\n", and an empty list leaves an empty file.
		for (Integer id : postIds) sb.append(id).append('\n');
		try {
			FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			fos.write(sb.toString().getBytes("UTF-8"));
			fos.close();
		} catch (IOException e) {
			// A write failure is only printed, so the caller is not told of it.
			e.printStackTrace();
		}
	}
}
