/*
 * Update channels, each pairing a display label with the path suffix that SourceURL appends to
 * every base URL.
 */
package local.loader;

public enum Channel {
    LIVE("","/"),
    UNSTABLE("Unstable","/beta/unstable"),
    BETA("Beta","/beta"),
    ;
    public final String path;
    public final String label;

    Channel(String label, String path){
        this.label=label;
        this.path=path;
    }
}
