package com.pririrex.diabetes.mymedtronicconnect.models;

import java.util.Date;

/**
 * One story of the blog feed, as received from the server or restored from the blogs table. All
 * values are kept as the strings that were stored.
 */
public class BlogStory {
    protected final String blogId;
    protected final String name;
    protected final String datetime;
    protected final String body;
    protected final String url;
    protected final String image;
    protected final String padImage;
    protected final String video;
    protected final String comments;

    public BlogStory(String blogId, String name, String datetime, String body, String url,
            String image, String padImage, String video, String comments) {
        this.blogId = blogId;
        this.name = name;
        this.datetime = datetime;
        this.body = body;
        this.url = url;
        this.image = image;
        this.padImage = padImage;
        this.video = video;
        this.comments = comments;
    }

    public String getId() {
        return blogId;
    }

    public String getName() {
        return name != null ? name : "";
    }

    /**
     * Parsed with the same parser as comment dates; null when the stored text is not a date.
     */
    public Date getDatetime() {
        return BlogComment.parseDate(datetime);
    }

    public String getBody() {
        return body != null ? body : "";
    }

    public String getUrl() {
        return url;
    }

    public String getImage() {
        return image;
    }

    public String getPadImage() {
        return padImage;
    }

    public String getVideo() {
        return video;
    }

    public String getComments() {
        return comments;
    }
}
