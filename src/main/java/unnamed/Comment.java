/*
 * Holds one review read from a JSON entry. parseBrief fills every field and reports whether the
 * entry is usable. The getters return what it stored, and getSummary picks between the title and
 * the text. Fields start as empty strings and zeros, so no getter returns null before a parse.
 */
package unnamed;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A reader's review of a book as listed on the intro page: an id (opens the review page), a
 * title, the text, and its like and reply counts.
 */
public class Comment implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final int SUMMARY_LENGTH = 20;

    private int id;
    private String title = "";
    private String content = "";
    private int likes;
    private int replyNum;
    private String userName = "";

    /**
     * Reads one entry of a review list: {id, title, content, likes, replies, name}. Returns false
     * for an entry without an id or without any text.
     */
    public boolean parseBrief(JSONObject json) {
        if (json == null) {
            return false;
        }
        id = json.optInt("id", 0);
        title = json.optString("title", "").trim();
        content = json.optString("content", "").trim();
        likes = json.optInt("likes", 0);
        replyNum = json.optInt("replies", 0);
        userName = json.optString("name", "");
        // Fields are overwritten before this check, so a rejected entry still replaces the old
        // values. Example: id 7 with a blank title and content "nice" passes; id 0, or both texts
        // blank, fails.
        return id > 0 && (!StringUtils.isBlank(title) || !StringUtils.isBlank(content));
    }

    /** The title, or the start of the text when the review has no title. */
    public String getSummary() {
        if (!StringUtils.isBlank(title)) {
            return title;
        }
        // Example: a 25-character text with no title gives its first 20 characters plus "...", 23
        // in all; a text of 20 characters or fewer is returned whole.
        if (content.length() <= SUMMARY_LENGTH) {
            return content;
        }
        return content.substring(0, SUMMARY_LENGTH) + "...";
    }

    public String getContent() {
        return content;
    }

    public int getLikes() {
        return likes;
    }

    public int getReplyNum() {
        return replyNum;
    }

    public int getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }
}
