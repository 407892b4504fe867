package com.lanrovo.adham.nabelsi;

/**
 * One track of a playlist: its source URL, title, description and MIME type.
 */
public class AudioItem {
    final String source;
    final String title;
    final String description;
    final String type;

    AudioItem(String source, String title, String description, String type) {
        this.source = source;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
