// Stand-in for com.rain.library.bean.Album of the photo-picker library (not served by any registry
// the build uses): one album (a media bucket) with its photos. Two albums are equal when their
// ids are.
package com.rain.library.bean;

import java.util.ArrayList;
import java.util.List;

public class Album {
    private String id;
    private String name;
    private String coverPath;
    private long dateAdded;
    private final List<Integer> photoIds = new ArrayList<Integer>();
    private final List<String> photoPaths = new ArrayList<String>();
    private final List<Long> photoSizes = new ArrayList<Long>();

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    /** Adds a photo whose size is not known. */
    public void addPhoto(int photoId, String path) {
        addPhotoWithSize(photoId, path, 0L);
    }

    public void addPhotoWithSize(int photoId, String path, long size) {
        photoIds.add(photoId);
        photoPaths.add(path);
        photoSizes.add(size);
    }

    /** Paths of the photos, in the order they were added. */
    public List<String> getPhotoPaths() {
        return photoPaths;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Album)) {
            return false;
        }
        Album other = (Album) o;
        return id == null ? other.id == null : id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
