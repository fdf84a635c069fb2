/*
 * Holds the fetched configuration properties and the errors collected while fetching them.
 */
package local.loader;

import java.util.List;
import java.util.Map;

public final class UpdateResult {
    final Map properties;
    final List errors;

    public UpdateResult(Map properties, List errors) {
        this.properties = properties;
        this.errors = errors;
    }
}
