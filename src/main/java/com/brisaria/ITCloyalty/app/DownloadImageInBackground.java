/*
 * Scans configured tables for image columns whose local path is still empty, and either fills the
 * path in when the file already exists in the target directory or queues a DownloadJob to fetch it
 * by blob key. The input maps each table name to a list of column suffixes; for suffix X the table
 * must hold fileNameX, blobKeyX and filePathX. Rows are read with Database.executeRawQuery, local
 * hits are written back with Database.update, and misses go to the shared DownloadQueue.
 */
package com.brisaria.ITCloyalty.app;

import com.brisaria.ITCloyalty.db.Database;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadImageInBackground implements Runnable {
	private Object jsonData;

	/**
	 * jsonData holds what the page gives the DOWNLOAD_IMAGE_IN_BACKGROUND action: dirName,
	 * downloadImgConfig and, optionally, filterCond.
	 */
	public DownloadImageInBackground(Object jsonData) {
		this.jsonData = jsonData;
	}

	@Override
	public void run() {
		try {
			JSONObject downLoadImgConfig = (JSONObject) jsonData;
			String dirNameprefix = downLoadImgConfig.getString("dirName");
			String dirName = downLoadImgConfig.getString("dirName");
			if ( dirName.contains("file://") ){
				dirName = dirName.replace("file://", "");
			}
			downLoadImgConfig = downLoadImgConfig.getJSONObject("downloadImgConfig");
			// filterCond is appended raw right after the closing bracket, so it must carry its own
			// leading space and connective, e.g. " AND status = 1".
			String filterCond = "";
			if ( ((JSONObject) jsonData).has("filterCond") ){
				filterCond = ((JSONObject) jsonData).getString("filterCond");
			}
			for (Iterator<String> iter = downLoadImgConfig.keys(); iter
					.hasNext();) {
				String tableName = iter.next();
				JSONArray imageColumnNames = downLoadImgConfig
						.getJSONArray(tableName);
				String attrFetch = "", whereCond = "";
				for (int i = 0; i < imageColumnNames.length(); i++) {
					String currAttr = imageColumnNames.getString(i);
					// For suffix "Img" each pass adds "fileNameImg,blobKeyImg,filePathImg," to the
					// column list and "filePathImg = '' OR " to the condition.
					attrFetch += "fileName" + currAttr + ",";
					attrFetch += "blobKey" + currAttr + ",";
					attrFetch += "filePath" + currAttr + ",";
					if (i == 0) {
						whereCond = whereCond + " WHERE (";
					}
					whereCond += "filePath" + currAttr + " = ''" + " OR ";
				}
				// Drops the trailing " OR " and closes the bracket, so filterCond applies to every
				// column. With columns ["Img","Logo"] this gives " WHERE (filePathImg = '' OR
				// filePathLogo = '')". With an empty column array the substring throws, and the outer
				// catch ends the whole run.
				whereCond = whereCond.substring(0, whereCond.length() - 4)
						+ ")" + filterCond;
				// Drops the trailing comma from the column list.
				attrFetch = attrFetch.substring(0, attrFetch.length() - 1);
				// Tables that do not exist in the database are skipped.
				if ( Database.checkExistingTables(tableName)){
					String sqlQuery = "SELECT DISTINCT " + attrFetch + " FROM "
							+ tableName + whereCond;
					JSONArray queryResults = (JSONArray) Database
							.executeRawQuery(sqlQuery);
                    // The WHERE clause already limits rows to those with at least one empty path;
                    // the check per column below picks which of them need work.
                    for (int j = 0; j < queryResults.length(); j++) {
                        JSONObject eachRow = queryResults.getJSONObject(j);

                        for (int i = 0; i < imageColumnNames.length(); i++) {
                            String currAttr = imageColumnNames.getString(i);

                            if (eachRow.optString("filePath" + currAttr, "")
                                    .equals("")) {
                                String fileName = eachRow.optString("fileName"
                                        + currAttr, "");
                                String blobKey = eachRow.optString("blobKey"
                                        + currAttr, "");
                                // A column missing either its file name or its blob key is left as
                                // it is.
                                if (!fileName.equals("") && !blobKey.equals("")) {
                                    // Plain concatenation, so dirName needs a trailing separator
                                    // for the file to land inside it: "/data/img/" + "a.png" gives
                                    // "/data/img/a.png".
                                    String filePath = dirName + fileName;
                                    // Names that resolve outside the directory, such as
                                    // "../x.png", are skipped.
                                    if (!isInsideDir(dirName, filePath)) {
                                        continue;
                                    }
                                    File precheck = new File(filePath);
                                    if (!precheck.exists()) {
                                        // Single quotes are doubled for the SQL literal, so
                                        // "it's.png" becomes 'it''s.png'.
                                        String whereCondition = "where fileName"
                                                + currAttr + " = '" + fileName.replace("'", "''")
                                                + "'";
                                        JSONObject data = new JSONObject();
                                        data.put("filePath" + currAttr, filePath);
                                        DownloadJob task = new DownloadJob();
                                        task.setFileName(fileName);
                                        task.setDirName(dirNameprefix);
                                        task.setBlobKey(blobKey);
                                        task.setWhereClause(whereCondition);
                                        task.setUpdateValues(data);
                                        task.setNewEntry(true);
                                        task.setTableName(tableName);
                                        // Queues the job only when DownloadQueue does not already
                                        // report an equal one, so a rescan does not queue the same
                                        // file twice.
                                        if (!DownloadQueue.contains(task)) {
                                            DownloadQueue.add(task);
                                        }
                                    } else {
                                        // If File Exists in Path Update directly
                                        JSONObject data = new JSONObject();
                                        data.put("filePath" + currAttr, filePath);
                                        String whereCondition = "where fileName"
                                                + currAttr + " = '" + fileName.replace("'", "''")
                                                + "'";
                                        try {
                                            // An update failure is printed, and the scan goes on
                                            // with the next column.
                                            Database.update(tableName, data,
                                                    whereCondition);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }
                            }

                        }
                    }
				}
			}
		} catch (Exception e) {
			// Any other exception, such as input that is not a JSONObject or a missing dirName or
			// downloadImgConfig key, ends the whole run.
			e.printStackTrace();
		}
	}

	private static boolean isInsideDir(String dirName, String filePath) throws IOException {
		// Appending "_" and taking the parent gives "/data/img" for "/data/img/" but "/data" for
		// "/data/img", which matches where the plain concatenation in run puts the file.
		File base = new File(dirName + "_").getAbsoluteFile().getParentFile();
		if (base == null) {
			return false;
		}
		String basePath = base.getCanonicalPath();
		// The trailing separator keeps a base of "/data/img" from accepting "/data/img2/x".
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		// Canonical paths resolve ".." and symbolic links before the prefix test.
		return new File(filePath).getCanonicalPath().startsWith(basePath);
	}

}
