package unnamed;

/**
 * Fetches the text behind a URL (RuleManager uses it to download its rule updates).
 */
public interface Transformer {
    /** The body of the URL, or null when it cannot be fetched. */
    String fetch(String url);
}
