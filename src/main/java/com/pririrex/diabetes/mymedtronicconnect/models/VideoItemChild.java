/*
 * Holds the display data of one video listed under a group: the owning group's id, a title, a
 * download status, a video id and a URL. All fields are set once in the constructor and only read
 * afterwards.
 */
package com.pririrex.diabetes.mymedtronicconnect.models;

/**
 * Immutable entry shown under a VideoItemGroup.
 */
public class VideoItemChild {
  /**
   * Refers to the id of the owning VideoItemGroup. The constructor does not check that such a
   * group exists.
   */
  private int    parentId;
  private String title;
  private int    status;
  private String videoId;
  private String url;
  
  public VideoItemChild(int parentId, String title, int status, String videoId, String url) {
    this.parentId = parentId;
    this.title    = title;
    this.status   = status;
    this.videoId  = videoId;
    this.url      = url;
  }
  
  public int    getParentId() {return parentId;}
  public String getTitle()   {return title;}
  public int    getStatus()  {return status;}
  public String getVideoId() {return videoId;}
  public String getUrl()     {return url;}
}
