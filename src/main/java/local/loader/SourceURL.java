package local.loader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SourceURL {
    final String[] urls;
    final String file, path;
    int index = 0;
    int wraps = 0;

    /**
     * When loader.only-https is "true", non-https URLs are dropped before use, and the list may
     * end up empty; an empty list still allows one retry, because advanceIndex wraps on every
     * call.
     */
    public SourceURL(String[] url, Channel channel, String file) {
        if ("true".equalsIgnoreCase(AppDataLocator.getSystemProperty("loader.only-https"))) {
            final List<String> https = new ArrayList<>(url.length);
            for (String s : url) if (s.startsWith("https://")) https.add(s);
            url = https.toArray(new String[0]);
        }
        this.urls = url;
        this.file = file;
        this.path = channel==null?"":channel.path;
    }

    @Override
    public String toString() {
        return "SourceURL{" +
                "urls=" + Arrays.toString(urls) +
                ", file=" + file +
                ", idx=" + index +
                '}';
    }

    /** The URL at the current index followed by the channel's path. */
    String getURL() {
        return urls[index] + path;
    }

    String getFile() {
        return file;
    }

    /** Moves to the next url, wrapping to the first one; returns how often the list has wrapped. */
    private int advanceIndex(){
        int index = this.index+1;
        // The index<0 check also catches int overflow of this.index+1.
        if (index<0||index>=urls.length){
            index = this.index = 0;
            wraps++;
        }
        this.index = index;
        return wraps;
    }


    /**
     * Each URL gets two passes before this returns false: with 3 URLs the sequence is
     * 1,2,wrap,0,1,2,wrap. The index and wraps fields are never reset, so the budget is shared by
     * every download using this instance.
     */
    boolean hasAttemptsLeft() {
        return advanceIndex()<2;
    }
}
