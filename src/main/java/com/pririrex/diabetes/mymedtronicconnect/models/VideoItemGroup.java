/*
 * Holds the display data of one top-level video group: its own video fields, a mutable status and
 * an optional list of children. The list is kept by reference, so children added here are visible
 * to anyone else holding the same list.
 */
package com.pririrex.diabetes.mymedtronicconnect.models;

import java.util.LinkedList;

public class VideoItemGroup {
  private int                  id;
  private String               title;
  private int                  status;
  private String               videoId;
  private String               url;
  /**
   * May be null, in which case addChild does nothing and getChilds returns null.
   */
  private LinkedList<VideoItemChild> childs;
  /**
   * Set only by the constructor and never recomputed, so it can disagree with whether childs
   * actually contains entries.
   */
  private boolean              hasChilds;

  public VideoItemGroup(int id, String title, int status, String videoId, String url, LinkedList<VideoItemChild> childs, boolean hasChilds) {
    this.id        = id;
    this.title     = title;
    this.status    = status;
    this.videoId   = videoId;
    this.url       = url;
    this.childs    = childs;
    this.hasChilds = hasChilds;
  }

  public int                  getId()        {return id;}
  public String               getTitle()     {return title;}
  public int                  getStatus()    {return status;}
  public String               getVideoId()   {return videoId;}
  public String               getUrl()       {return url;}
  public LinkedList<VideoItemChild> getChilds()    {return childs;}
  public boolean              hasChilds()    {return hasChilds;}
  /**
   * Status is the one field that can change after construction.
   */
  public void                 setStatus(int status) {
    this.status = status;
  }
  /**
   * A child is dropped without any signal when the group was built with a null list.
   */
  public void                 addChild(VideoItemChild child) {
    if (childs != null)
      childs.add(child);
  }
}
