package com.pririrex.diabetes.mymedtronicconnect.models;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One comment of a blog story as sent by the server. Parent 0 marks a top-level comment, any
 * other value is the id of the comment replied to.
 */
public class BlogComment {
    /** The format of story and comment dates sent by the server. */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    protected final int id;
    protected final String name;
    protected final String date;
    protected final String content;
    protected final int parent;

    public BlogComment(int id, String name, String date, String content, int parent) {
        this.id = id;
        this.name = name;
        this.date = date;
        this.content = content;
        this.parent = parent;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Date getDatetime() {
        return parseDate(date);
    }

    public String getContent() {
        return content;
    }

    public int getParent() {
        return parent;
    }

    /**
     * Parses a server date in DATE_FORMAT. Never throws: null, empty or unparseable text gives
     * null.
     */
    public static Date parseDate(String text) {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            format.setLenient(false);
            return format.parse(text.trim(), new ParsePosition(0));
        } catch (Exception e) {
            return null;
        }
    }
}
