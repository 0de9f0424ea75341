/*
 * Represents one row of the videos table in the app database and provides static helpers that read
 * and update that table and clear the local video folder. Each query goes through the shared
 * App.self.db handle and closes its cursor after reading. Status moves between online, downloading
 * and offline: autoDownloadVideo marks rows as downloading without touching offline ones, and
 * getActiveVideos returns the rows that are downloading or offline.
 */
package com.pririrex.diabetes.mymedtronicconnect.models;

import android.database.Cursor;

import com.pririrex.diabetes.mymedtronicconnect.App;
import com.pririrex.diabetes.mymedtronicconnect.database.DbHelper;
import com.pririrex.diabetes.mymedtronicconnect.utils.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Video {
  /**
   * These integers are stored in the status column and compared in SQL as strings built with
   * String.valueOf.
   */
  public static final int STATUS_ONLINE = 0;
  public static final int STATUS_OFFLINE = 1;
  public static final int STATUS_DOWNLOADING = 2;

  private int groupId;
  private int positionId;
  private String videoId;
  private String parent;
  private String title;
  private String url;
  private int status;

  public Video(int groupId, int positionId, String videoId, String parent, String title, String url, int status) {
    this.groupId = groupId;
    this.positionId = positionId;
    this.videoId = videoId;
    this.parent = parent;
    this.title = title;
    this.url = url;
    this.status = status;
  }

  public int   getGroupId() {return groupId;}
  public int   getPositionId() {return positionId;}
  public String getVideoId() {return videoId;}
  public String getParent() {return parent;}
  public String getTitle() {return title;}
  public String getUrl() {return url;}
  public int   getStatus() {return status;}
  public void  setStatus(int status) {this.status = status;}

  /**
   * Throws IllegalArgumentException both when the query returns no cursor and when no row matches.
   * Callers therefore cannot tell "not found" apart from a query failure.
   */
  public static Video findById(String videoId) throws IllegalArgumentException {
    Cursor cursor = App.self.db.rawQuery("SELECT group_id,position_id,video_id,parent,title,url,status FROM videos WHERE video_id=?",
                                         new String[] {videoId});
    if (cursor == null) throw new IllegalArgumentException();
    if (!cursor.moveToFirst()) {
      cursor.close();
      throw new IllegalArgumentException();
    }

    // Column indexes follow the SELECT order exactly, so changing the query's column list requires
    // changing these indexes as well.
    Video video = new Video(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3),
                            cursor.getString(4), cursor.getString(5), cursor.getInt(6));
    cursor.close();
    return video;
  }
  
  /**
   * Sets every listed video to downloading unless it is already offline. An id with no matching
   * row changes nothing. Any exception is logged and ends the loop, so the ids after the failing
   * one are not updated.
   */
  public static void autoDownloadVideo(String[] videoIds) {
    try {
      for (String videoId : videoIds) {
        // if the status is currently "STATUS_OFFLINE", don't change it
        DbHelper.exec(App.self.db, "UPDATE videos SET status=? WHERE video_id=? AND status<>?",
                      new String[] {String.valueOf(STATUS_DOWNLOADING), videoId, String.valueOf(STATUS_OFFLINE)});
      }
    } catch (Exception e) {
      Helper.log("Video.autoDownloadVideo: " + e);
    }
  }

  public static List<Video> getVideoList() {
    List<Video> videoList = new ArrayList<Video>();
    videoList.clear();

    // _id is selected only for ordering, so the Video fields start at column 1. Each index is
    // therefore one higher than the matching index in findById.
    Cursor cursor = App.self.db.rawQuery("SELECT _id,group_id,position_id,video_id,parent,title,url,status FROM videos ORDER BY _id",
                                         null);
    // Returns an empty list rather than null when the query yields no cursor or no rows.
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          videoList.add(new Video(cursor.getInt(1), cursor.getInt(2), cursor.getString(3), cursor.getString(4),
                                  cursor.getString(5), cursor.getString(6), cursor.getInt(7)));
        } while (cursor.moveToNext());
      }
      cursor.close();
    }
    return videoList;
  }

  /**
   * Maps video_id to status for rows that are offline (1) or downloading (2). If two rows share a
   * video_id, the later row read replaces the earlier one.
   */
  public static HashMap<String,Integer> getActiveVideos() {
    HashMap<String,Integer> videoIds = new HashMap<String,Integer>();

    Cursor cursor = App.self.db.rawQuery("SELECT video_id,status FROM videos WHERE status=? OR status=?",
                                         new String[] {String.valueOf(STATUS_OFFLINE), String.valueOf(STATUS_DOWNLOADING)});
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          videoIds.put(cursor.getString(0), cursor.getInt(1));
        } while (cursor.moveToNext());
      }
      cursor.close();
    }

    return videoIds;
  }
  
  /**
   * Deletes only the direct entries of the app's private "videos" folder. The folder itself is
   * kept, and File.delete does not remove a subfolder that still has contents. Failures of
   * individual deletes are ignored, and any exception is only logged.
   */
  public static void clearVideoDirectory() {
    try {
      File videoPathFile = new File(App.self.getFilesDir(), "videos");
      
      if ((videoPathFile != null) && videoPathFile.isDirectory()) {
        // remove all of the files in the directory itself
        File[] videoFileList = videoPathFile.listFiles();
        
        if (videoFileList != null) {
          for (File videoFile : videoFileList) {
            videoFile.delete();
          }
        }
      }
    } catch (Exception e) {
      Helper.log("Video.deleteVideoFiles: " + e);
    }
  }
}
