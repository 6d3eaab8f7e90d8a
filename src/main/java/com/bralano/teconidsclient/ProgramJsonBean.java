/*
 * Holds the parsed program list. It is a list of media entries, each with a view id, a pixel
 * position and size, and the text, video file name or image list that the entry shows.
 */
package com.bralano.teconidsclient;

import java.util.List;

/**
 * playersettings.json 节目单
 */
public class ProgramJsonBean {

    private List<MediaBean> media;

    public List<MediaBean> getMedia() {
        return media;
    }

    /**
     * The field names match the keys in playersettings.json, such as video_name and image_list, so
     * renaming a field changes which key it is filled from.
     */
    public static class MediaBean {
        private String id;
        private String text;
        private int x;
        private int y;
        private int width;
        private int height;
        private String video_name;
        private List<String> image_list;

        public String getId() {
            return id;
        }

        public String getText() {
            return text;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public String getVideo_name() {
            return video_name;
        }

        public List<String> getImage_list() {
            return image_list;
        }
    }
}
